/*
 * Bean with private fields and getter and setter pairs. The spelling macAdress runs through the
 * field and its accessors, so callers must use that spelling.
 */
package com.calverex.smart.android.blemesh.bean;

/** A mesh device found by a scan: its MAC and its mesh address (node id). */
public class SearchDeviceBean {
    private String macAdress;
    private int meshAddress;

    public String getMacAdress() {
        return macAdress;
    }

    public void setMacAdress(String macAdress) {
        this.macAdress = macAdress;
    }

    public int getMeshAddress() {
        return meshAddress;
    }

    public void setMeshAddress(int meshAddress) {
        this.meshAddress = meshAddress;
    }
}
