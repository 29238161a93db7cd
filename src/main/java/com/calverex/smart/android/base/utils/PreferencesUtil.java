/*
 * Static string get, set and remove on one private preferences file. The file is looked up from
 * the SDK's Application on every call, so ThingBaseSdk must hold its Application before first use.
 */
package com.calverex.smart.android.base.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.calverex.smart.sdk.ThingBaseSdk;

/** The SDK's key-value store, over the app's shared preferences. */
public final class PreferencesUtil {
    private static final String NAME = "thing_sdk_preferences";

    private PreferencesUtil() {
    }

    private static SharedPreferences preferences() {
        return ThingBaseSdk.getApplication().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** Null when nothing is stored under the key. */
    public static String getString(String key) {
        return getString(key, null);
    }

    public static String getString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static void set(String key, String value) {
        // apply() writes to disk in the background; a later get in this process sees the value at
        // once.
        preferences().edit().putString(key, value).apply();
    }

    public static void remove(String key) {
        preferences().edit().remove(key).apply();
    }
}
