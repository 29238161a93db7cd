/*
 * Constants only, with no fields; ordinals follow the declared order, SOFT_AP first.
 */
package com.calverex.smart.sdk.enums;

/** How a device in a setup code can be found. */
public enum DiscoveryCapability {
    SOFT_AP, BLE, ON_NETWORK
}
