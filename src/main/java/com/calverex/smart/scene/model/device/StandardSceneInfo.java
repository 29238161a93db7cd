/*
 * A plain bean with a getter and a setter for each field and no checks. All three ids start null
 * and change only through the setters, so readers must allow for null.
 */
package com.calverex.smart.scene.model.device;

/** A scene stored on a Zigbee gateway: the gateway, and the scene's group and scene ids there. */
public class StandardSceneInfo {
    private String gid;
    private String sid;
    private String gwId;

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getGwId() {
        return gwId;
    }

    public void setGwId(String gwId) {
        this.gwId = gwId;
    }
}
