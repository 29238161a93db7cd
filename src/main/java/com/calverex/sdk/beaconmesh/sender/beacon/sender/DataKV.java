/*
 * Persists int, long and String values in an MMKV store named "beacon_business_data", shared
 * through the INSTANCE singleton. Each getter overload takes its value type from the type of the
 * default, which it returns when the key is absent.
 */
package com.calverex.sdk.beaconmesh.sender.beacon.sender;

import com.calverex.sdk.bluetooth.BluetoothContextHolder;
import com.calverex.smart.android.base.mmkv.manager.MMKVManager;

public enum DataKV {
    INSTANCE;

    private final MMKVManager mmkv;

    /**
     * Runs once, when the enum is first used, and reads the application context at that moment.
     */
    DataKV() {


        mmkv = new MMKVManager(BluetoothContextHolder.getAppContext(), "beacon_business_data", false);
    }

    public int getV(String k, int def) {
        return mmkv.getInt(k, def);
    }

    public void saveV(String k, int v) {
        mmkv.putInt(k, v);
    }

    public long getV(String k, long def) {
        return mmkv.getLong(k, def);
    }

    public void saveV(String k, long v) {
        mmkv.putLong(k, v);
    }

    public String getV(String k, String def) {
        return mmkv.getString(k, def);
    }

    public void saveV(String k, String v) {
        mmkv.putString(k, v);
    }

    public void clear() {
        mmkv.clear();
    }
}
