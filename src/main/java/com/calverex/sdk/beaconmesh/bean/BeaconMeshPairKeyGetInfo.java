/*
 * Mutable holder that carries one device's MAC together with the device random and encrypted value
 * used when getting its pair key. It has no logic beyond getters, setters and a toString that
 * prints all three fields.
 */
package com.calverex.sdk.beaconmesh.bean;

import androidx.annotation.NonNull;

public class BeaconMeshPairKeyGetInfo {

    private String mac;

    private String deviceRandom;
    private String encryptValue;

    /**
     * Stores the three values as given, with no null or format checks.
     */
    public BeaconMeshPairKeyGetInfo(String mac, String deviceRandom, String encryptValue) {
        this.mac = mac;
        this.deviceRandom = deviceRandom;
        this.encryptValue = encryptValue;
    }

    public String getDeviceRandom() {
        return deviceRandom;
    }

    public String getEncryptValue() {
        return encryptValue;
    }

    public String getMac() {
        return mac;
    }

    public void setDeviceRandom(String deviceRandom) {
        this.deviceRandom = deviceRandom;
    }

    public void setEncryptValue(String encryptValue) {
        this.encryptValue = encryptValue;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    @NonNull
    @Override
    public String toString() {
        return "BeaconMeshPairKeyGetInfo{" +
                "mac='" + mac + '\'' +
                ", deviceRandom='" + deviceRandom + '\'' +
                ", encryptValue='" + encryptValue + '\'' +
                '}';
    }
}
