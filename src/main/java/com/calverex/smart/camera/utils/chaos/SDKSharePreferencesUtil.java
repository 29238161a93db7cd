/*
 * Keeps camera SDK values in the app-private "thing_camera_sdk" preferences file. Each device's
 * camera info JSON sits under a key made of "config_" and the device id, and other int and string
 * values sit under the caller's own keys. Every write uses apply, so it is committed
 * asynchronously.
 */
package com.calverex.smart.camera.utils.chaos;

import android.content.Context;
import android.content.SharedPreferences;

import com.calverex.smart.sdk.ThingBaseSdk;

/** The camera SDK's saved values, in one preferences file of the app. */
public class SDKSharePreferencesUtil {
    /**
     * This is read when the object is built, so ThingBaseSdk must already hold its application at
     * that point.
     */
    private final SharedPreferences preferences =
            ThingBaseSdk.getApplication().getSharedPreferences("thing_camera_sdk", Context.MODE_PRIVATE);

    /** The device's camera info, as the cloud sent it (JSON). */
    public void setConfigInfoByDevice(String devId, String json) {
        preferences.edit().putString("config_" + devId, json).apply();
    }

    public String getConfigInfoByDevice(String devId) {
        // Returns null when no info was saved for the device.
        return preferences.getString("config_" + devId, null);
    }

    public void putIntValue(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void putStringValue(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
