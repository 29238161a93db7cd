/*
 * Describes a virtual camera that CameraP2PImpl connects under devId and whose preview plays the
 * stored cloud video in place of a live stream.
 */
package com.calverex.smart.camera.ipccamerasdk.bean;

/** A virtual camera: the device it stands for and the cloud video that it plays, with its key. */
public class ConfigCameraBean {
    /**
     * Becomes the P2P id of the camera info that createDevice connects with, which has no
     * password.
     */
    private String devId;
    /**
     * Played from time 0, with the key beside it.
     */
    private String virtualCameraUrl;
    private String virtualCameraEncryptKey;

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public String getVirtualCameraUrl() {
        return virtualCameraUrl;
    }

    public void setVirtualCameraUrl(String virtualCameraUrl) {
        this.virtualCameraUrl = virtualCameraUrl;
    }

    public String getVirtualCameraEncryptKey() {
        return virtualCameraEncryptKey;
    }

    public void setVirtualCameraEncryptKey(String virtualCameraEncryptKey) {
        this.virtualCameraEncryptKey = virtualCameraEncryptKey;
    }
}
