/*
 * Extends GroupBean with what the cloud's home listing adds: the share flag, the mesh id and the
 * group's address in that mesh, and its orders in the room and in the home.
 */
package com.calverex.smart.interior.device.bean;

import com.calverex.smart.sdk.bean.GroupBean;

/** A group as the cloud lists it for a home, with its mesh address and orders. */
public class GroupRespBean extends GroupBean {
    private boolean share;
    /**
     * Used with meshId below to find the group inside its mesh.
     */
    private String localId;
    private String meshId;
    private int displayOrder;
    private int homeDisplayOrder;

    /**
     * Returns the id inherited from GroupBean, which is a long.
     */
    public long getId() {
        return id;
    }

    public boolean isShare() {
        return share;
    }

    public void setShare(boolean share) {
        this.share = share;
    }

    /** The group's address within its mesh. */
    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public String getMeshId() {
        return meshId;
    }

    public void setMeshId(String meshId) {
        this.meshId = meshId;
    }

    /**
     * The order within its room, kept apart from the order within the home below.
     */
    public int getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    public int getHomeDisplayOrder() {
        return homeDisplayOrder;
    }

    public void setHomeDisplayOrder(int homeDisplayOrder) {
        this.homeDisplayOrder = homeDisplayOrder;
    }
}
