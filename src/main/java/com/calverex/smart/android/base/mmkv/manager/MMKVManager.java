/*
 * Typed get and put for int, long and String over one SharedPreferences file, plus clear; every
 * write is applied asynchronously.
 */
package com.calverex.smart.android.base.mmkv.manager;

import android.content.Context;
import android.content.SharedPreferences;

/** A named, persistent key-value store, kept in the app's SharedPreferences of that name. */
public class MMKVManager {
    private final SharedPreferences preferences;

    @SuppressWarnings("deprecation")
    public MMKVManager(Context context, String name, boolean multiProcess) {
        // When multiProcess is true, the deprecated MODE_MULTI_PROCESS is used, which the
        // suppression above covers; otherwise the file is private to the app.
        preferences = context.getSharedPreferences(name, multiProcess ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        // apply() returns before the disk write, so a read in this process sees the value at once,
        // but a crash right after may lose it.
        preferences.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void clear() {
        preferences.edit().clear().apply();
    }
}
