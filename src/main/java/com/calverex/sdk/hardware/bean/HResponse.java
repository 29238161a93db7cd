/*
 * Holds one answered LAN frame, which HardwareManager builds in onLanData and hands to every
 * HardwareDevCallback. All fields are final and set once in the constructor. The payload array is
 * stored and returned as passed, without a copy, so every listener reads the same bytes.
 */
package com.calverex.sdk.hardware.bean;

/** A frame that a LAN device answered: the device, the frame's type, result code, the device's protocol version and payload. */
public class HResponse {
    private final String devId;
    private final int type;
    private final int code;
    private final String version;
    private final byte[] dataBinary;

    public HResponse(String devId, int type, int code, String version, byte[] dataBinary) {
        this.devId = devId;
        this.type = type;
        this.code = code;
        this.version = version;
        this.dataBinary = dataBinary;
    }

    public String getDevId() {
        return devId;
    }

    public int getType() {
        return type;
    }

    public int getCode() {
        return code;
    }

    public String getVersion() {
        return version;
    }

    public byte[] getDataBinary() {
        return dataBinary;
    }
}
