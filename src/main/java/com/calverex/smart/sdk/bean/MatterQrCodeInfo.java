/*
 * One tag number paired with its value as a string.
 */
package com.calverex.smart.sdk.bean;

/** One optional element of a setup code: its tag and value. */
public class MatterQrCodeInfo {
    public int tag;
    public String data;
}
