/*
 * meshId is public and also has a getter; SigMeshBean extends this class.
 */
package com.calverex.smart.sdk.bean;

/** A Bluetooth mesh network of a home. */
public class BlueMeshBean {
    public String meshId;
    public String name;

    public String getMeshId() {
        return meshId;
    }
}
