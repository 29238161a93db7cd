/*
 * A plain bean of three strings, each with a getter and a setter, null until set and never
 * checked. BWAdvData extends it with an address.
 */
package com.calverex.smart.sdk.bean;

/** What a beacon Wi-Fi device advertises to prove itself: its MAC, a random and its signature. */
public class BWAuthData {
    private String mac;
    private String random;
    private String sign;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getRandom() {
        return random;
    }

    public void setRandom(String random) {
        this.random = random;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
