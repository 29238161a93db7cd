/*
 * Carries the placement and ordering of one device or group from the relation response. The fields
 * are public and mirrored by getters.
 */
package com.calverex.sdk.home.bean;

/** Where a device or group (bizType, bizId) sits: its room ("-1" for none) and its orders. */
public class DeviceSortResponseBean {
    public int bizType;
    public String bizId;
    /**
     * roomId is a String, unlike the Long room ids that the relation cache uses.
     */
    public String roomId;
    public int homeDisplayOrder;
    public int displayOrder;

    public int getBizType() {
        return bizType;
    }

    public String getBizId() {
        return bizId;
    }

    public String getRoomId() {
        return roomId;
    }

    public int getHomeDisplayOrder() {
        return homeDisplayOrder;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }
}
