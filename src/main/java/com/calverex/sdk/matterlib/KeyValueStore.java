/*
 * Wraps one named SharedPreferences file of string values; the static get and put always use the
 * "thing_matter" file, while instances can name any other.
 */
package com.calverex.sdk.matterlib;

import android.content.Context;
import android.content.SharedPreferences;

import com.calverex.smart.sdk.ThingBaseSdk;

/** A persistent store of texts by key, in the app's preferences; get and put use the Matter store. */
public final class KeyValueStore {
    private static final KeyValueStore MATTER = new KeyValueStore("thing_matter");
    private final String name;

    public KeyValueStore(String name) {
        this.name = name;
    }

    public static String get(String key) {
        return MATTER.getString(key, null);
    }

    public static void put(String key, String value) {
        MATTER.putString(key, value);
    }

    private SharedPreferences preferences() {
        // Looked up from the SDK's application on every call, so the store is usable only once
        // that application is set.
        return ThingBaseSdk.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a get right after sees the value.
        preferences().edit().putString(key, value).apply();
    }

    public void remove(String key) {
        preferences().edit().remove(key).apply();
    }

    public String[] allKeys() {
        return preferences().getAll().keySet().toArray(new String[0]);
    }
}
