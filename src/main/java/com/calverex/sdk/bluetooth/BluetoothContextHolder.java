package com.calverex.sdk.bluetooth;

import android.content.Context;

/** The app context for the SDK's BLE parts, set at the SDK's start. */
public final class BluetoothContextHolder {
    private static Context appContext;

    private BluetoothContextHolder() {
    }

    public static void setAppContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
