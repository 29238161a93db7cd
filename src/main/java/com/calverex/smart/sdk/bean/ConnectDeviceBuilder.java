/*
 * Holds one public field and has no builder methods.
 */
package com.calverex.smart.sdk.bean;

/** What a Matter-support bridge needs to connect a device: its setup code. */
public class ConnectDeviceBuilder {
    public String setupCode;
}
