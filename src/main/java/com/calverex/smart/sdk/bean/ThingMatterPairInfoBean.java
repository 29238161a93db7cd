/*
 * Carries one device's id and its two Matter setup codes as public fields that are set and read
 * directly, with no checks.
 */
package com.calverex.smart.sdk.bean;

/** A device's Matter setup codes, as the cloud keeps them. */
public class ThingMatterPairInfoBean {
    public String devId;
    public String qrCode;
    public String manualCode;
}
