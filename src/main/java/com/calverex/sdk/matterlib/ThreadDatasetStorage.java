/*
 * One shared instance owns a KeyValueStore named thread_dataset. The static helpers put, read and
 * remove its string values, so callers never need the instance.
 */
package com.calverex.sdk.matterlib;

/** The gateways' Thread networks on disk, by extended PAN id. */
public final class ThreadDatasetStorage {
    private static final ThreadDatasetStorage INSTANCE = new ThreadDatasetStorage();
    public final KeyValueStore mMMKV = new KeyValueStore("thread_dataset");

    public static ThreadDatasetStorage getInstance() {
        return INSTANCE;
    }

    public static void putString(String key, String value) {
        INSTANCE.mMMKV.putString(key, value);
    }

    public static String getString(String key, String defaultValue) {
        // defaultValue comes back when nothing is stored under the key.
        return INSTANCE.mMMKV.getString(key, defaultValue);
    }

    public static void remove(String key) {
        INSTANCE.mMMKV.remove(key);
    }
}
