/*
 * Reports a device's online state changing, by devId and a flag.
 */
package com.calverex.smart.sdk.api;

public interface MatterOnlineListener {
    void onChange(String devId, boolean isOnline);
}
