/*
 * Has one public field that is set and read directly; it stays null until filled.
 */
package com.calverex.smart.sdk.bean;

/** The cloud's answer to a third-party Matter activation: the new device's id. */
public class ThirdMatterActiveBean {
    public String devId;
}
