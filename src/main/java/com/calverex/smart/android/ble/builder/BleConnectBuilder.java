/*
 * Fluent builder: each setter stores its value and returns this, so one device's settings chain
 * into a single expression and go in a list to IThingBleManager.connectBleDevice.
 */
package com.calverex.smart.android.ble.builder;

/** One device to connect over BLE: how hard to try, and whether to connect directly. */
public class BleConnectBuilder {
    public String devId;
    /**
     * Stays NORMAL when setLevel is never called; FORCE is the only other choice.
     */
    public Level level = Level.NORMAL;
    /** Direct: connect now; else connect when the device is seen. */
    public boolean directConnect;

    public BleConnectBuilder setDevId(String devId) {
        this.devId = devId;
        return this;
    }

    public BleConnectBuilder setLevel(Level level) {
        this.level = level;
        return this;
    }

    public BleConnectBuilder setDirectConnect(boolean directConnect) {
        this.directConnect = directConnect;
        return this;
    }

    public enum Level {
        NORMAL, FORCE
    }
}
