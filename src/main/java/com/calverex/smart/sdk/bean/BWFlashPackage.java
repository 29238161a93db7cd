/*
 * Pairs one advertisement with one flash data. Each starts null, and the accessors store and
 * return the object itself, so changes made to it show through both.
 */
package com.calverex.smart.sdk.bean;

/** A beacon Wi-Fi device's latest advertisement and its flash data; either may be null. */
public class BWFlashPackage {
    private BWAdvData bwAdvData;
    private BWFlashData bwFlashData;

    public BWAdvData getBWAdvData() {
        return bwAdvData;
    }

    public void setBWAdvData(BWAdvData bwAdvData) {
        this.bwAdvData = bwAdvData;
    }

    public BWFlashData getBWFlashData() {
        return bwFlashData;
    }

    public void setBWFlashData(BWFlashData bwFlashData) {
        this.bwFlashData = bwFlashData;
    }
}
