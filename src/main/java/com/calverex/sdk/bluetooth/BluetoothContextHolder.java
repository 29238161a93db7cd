/*
 * Each call reads the application from ThingBaseSdk afresh; nothing is cached here.
 */
package com.calverex.sdk.bluetooth;

import android.content.Context;

import com.calverex.smart.sdk.ThingBaseSdk;

/** The app context for the SDK's BLE parts: the one the SDK was started with. */
public final class BluetoothContextHolder {
    private BluetoothContextHolder() {
    }

    public static Context getAppContext() {
        return ThingBaseSdk.getApplication();
    }
}
