/*
 * Holds three public strings that are set and read directly; each stays null until the response
 * fills it.
 */
package com.calverex.smart.sdk.bean;

/** The cloud's answer to a Thread device's BLE activation: its id and the keys the device is given. */
public class ThreadBleActiveBean {
    public String devId;
    public String localKey;
    public String secKey;
}
