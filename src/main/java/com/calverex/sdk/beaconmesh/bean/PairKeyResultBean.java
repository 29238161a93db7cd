/*
 * Mutable result holder for a pair-key request: the device MAC, the pair key returned, an error
 * code and a success flag. Nothing here ties the fields together, so success, pairKey and
 * errorCode hold whatever the producer set; success defaults to false and the others to null.
 */
package com.calverex.sdk.beaconmesh.bean;

import androidx.annotation.NonNull;

public class PairKeyResultBean {
    /**
     * 设备的MAC
     */
    private String mac;
    /**
     * 设备的PairKey
     */
    private String pairKey;

    private String errorCode;

    /**
     * 是否获取PairKey成功
     */
    private boolean success;


    @NonNull
    @Override
    public String toString() {
        return "PairKeyResultBean{" +
                "mac='" + mac + '\'' +
                ", pairKey='" + pairKey + '\'' +
                ", errorCode='" + errorCode + '\'' +
                ", success=" + success +
                '}';
    }
    public String getErrorCode() {
        return errorCode;
    }

    public String getMac() {
        return mac;
    }

    public String getPairKey() {
        return pairKey;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setPairKey(String pairKey) {
        this.pairKey = pairKey;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

}
