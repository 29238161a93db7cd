/*
 * Adds the BLE address to BWAuthData's fields; every field stays null until its setter runs.
 */
package com.calverex.smart.sdk.bean;

/** A beacon Wi-Fi advertisement, with the BLE address it came from. */
public class BWAdvData extends BWAuthData {
    private String address;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
