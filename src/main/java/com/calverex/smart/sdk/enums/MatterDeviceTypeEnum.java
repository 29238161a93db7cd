/*
 * Constants only, with no fields; ordinals follow the declared order, WIFI first.
 */
package com.calverex.smart.sdk.enums;

/** The network a Matter device joins. */
public enum MatterDeviceTypeEnum {
    WIFI, THREAD, ON_NETWORK
}
