/*
 * Bean that pairs a device id with the time the cloud last saw it connect.
 */
package com.calverex.smart.home.sdk.bean;

/** A device's business properties in a home. */
public class DeviceBizPropBean {
    /**
     * A public field with no accessor, unlike the time, which is private.
     */
    public String devId;
    /** When the cloud last saw the device connect, in ms. */
    private long cloudConnectLastUpdateTime;

    public long getCloudConnectLastUpdateTime() {
        return cloudConnectLastUpdateTime;
    }

    /**
     * Takes milliseconds, while DeviceRespBean's activeTime holds seconds.
     */
    public void setCloudConnectLastUpdateTime(long cloudConnectLastUpdateTime) {
        this.cloudConnectLastUpdateTime = cloudConnectLastUpdateTime;
    }
}
