/*
 * Holds a device's camera info as the cloud sends it. The same fields are read back from the JSON
 * that BaseCameraP2P saves for each device. BaseCameraP2P checks its P2P type, and CameraP2PImpl
 * connects with its id, password and skill.
 */
package com.calverex.smart.camera.ipccamerasdk.bean;

/** A camera's info from the cloud: how to reach it over P2P and what it can do (skill, JSON). */
public class CameraInfoBean {
    /**
     * Used both as the native camera's id and as the id it connects to.
     */
    private String p2pId;
    private String password;
    /**
     * Must equal the camera's sdkProvider, or BaseCameraP2P refuses the connect with
     * ERROR_P2P_TYPE.
     */
    private int p2pType;
    /**
     * The clarity that startPreview uses when the caller gives none.
     */
    private int vedioClarity;
    private boolean isLowPower;
    /**
     * Handed to the native camera as its device features when CameraP2PImpl creates it.
     */
    private String skill;

    public String getP2pId() {
        return p2pId;
    }

    public void setP2pId(String p2pId) {
        this.p2pId = p2pId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getP2pType() {
        return p2pType;
    }

    public void setP2pType(int p2pType) {
        this.p2pType = p2pType;
    }

    public int getVedioClarity() {
        return vedioClarity;
    }

    public void setVedioClarity(int vedioClarity) {
        this.vedioClarity = vedioClarity;
    }

    public boolean isLowPower() {
        return isLowPower;
    }

    public void setLowPower(boolean isLowPower) {
        this.isLowPower = isLowPower;
    }

    public String getSkill() {
        return skill;
    }

    public void setSkill(String skill) {
        this.skill = skill;
    }
}
