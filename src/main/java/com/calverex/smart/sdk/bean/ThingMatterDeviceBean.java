/*
 * A private-field bean with a getter and a setter for each field and no checks, so each field
 * holds whatever the caller gives. Numbers start at 0, booleans at false and references at null.
 * isThingMatter is the only derived accessor and reads accessType. fabricId and nodeId place the
 * device on a fabric, while devId and thingProductId name it in the cloud.
 */
package com.calverex.smart.sdk.bean;

import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum;

/** A Matter device as the SDK knows it: its node on a fabric and the device it is in the cloud. */
public class ThingMatterDeviceBean {
    private String devId;
    private long fabricId;
    private long nodeId;
    private String thingProductId;
    private String matterDevUuid;
    private String parentDevId;
    /** 0 for a Thing Matter device, 1 for a third-party one. */
    private int accessType;
    /** Whether this app's fabric may control the device. */
    private boolean control;
    /**
     * A plain boolean, so unknown reads as false, unlike DeviceBean's nullable isOnline.
     */
    private boolean cloudOnline;
    private boolean belongGateway;
    private MatterDeviceTypeEnum deviceTypeEnum;

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public long getFabricId() {
        return fabricId;
    }

    public void setFabricId(long fabricId) {
        this.fabricId = fabricId;
    }

    public long getNodeId() {
        return nodeId;
    }

    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }

    public String getThingProductId() {
        return thingProductId;
    }

    public void setThingProductId(String thingProductId) {
        this.thingProductId = thingProductId;
    }

    public String getMatterDevUuid() {
        return matterDevUuid;
    }

    public void setMatterDevUuid(String matterDevUuid) {
        this.matterDevUuid = matterDevUuid;
    }

    public String getParentDevId() {
        return parentDevId;
    }

    public void setParentDevId(String parentDevId) {
        this.parentDevId = parentDevId;
    }

    public int getAccessType() {
        return accessType;
    }

    public void setAccessType(int accessType) {
        // Stores any int, but only 0 makes isThingMatter return true.
        this.accessType = accessType;
    }

    public boolean isThingMatter() {
        // Only 0 counts, so any other accessType, not just 1, gives false.
        return accessType == 0;
    }

    public boolean isControl() {
        return control;
    }

    public void setControl(boolean control) {
        // control starts false, so a fresh bean reads as not controllable until this setter runs.
        this.control = control;
    }

    public boolean isCloudOnline() {
        return cloudOnline;
    }

    public void setCloudOnline(boolean cloudOnline) {
        this.cloudOnline = cloudOnline;
    }

    public boolean isBelongGateway() {
        return belongGateway;
    }

    public void setBelongGateway(boolean belongGateway) {
        this.belongGateway = belongGateway;
    }

    public MatterDeviceTypeEnum getDeviceTypeEnum() {
        return deviceTypeEnum;
    }

    public void setDeviceTypeEnum(MatterDeviceTypeEnum deviceTypeEnum) {
        this.deviceTypeEnum = deviceTypeEnum;
    }
}
