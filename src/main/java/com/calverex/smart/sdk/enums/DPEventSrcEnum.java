/*
 * Constants only; ordinals follow the declared order, with LAN at 0.
 */
package com.calverex.smart.sdk.enums;

/** Where a dp event was published from. */
public enum DPEventSrcEnum {
    LAN, MQTT, BLE, MATTER
}
