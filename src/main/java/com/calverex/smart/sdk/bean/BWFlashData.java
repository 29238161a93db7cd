/*
 * A plain bean of three strings, each with a getter and a setter that store and return it as
 * given; each is null until set.
 */
package com.calverex.smart.sdk.bean;

/** The key and uuid that the cloud gives for a beacon Wi-Fi device's MAC. */
public class BWFlashData {
    private String mac;
    private String uuid;
    private String key;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
