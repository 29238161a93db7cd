/*
 * Holds one device's status inside a message: its id, a DP payload string, an update time and an
 * online flag. The one- and two-argument constructors mark the device online, and no constructor
 * sets dpsTime.
 */
package com.calverex.sdk.yu.api.bean;

import androidx.annotation.Keep;

@Keep
public class YuChannelDevStatusBean {

    /**
     * 设备ID
     */
    public String devId;
    /**
     * 更新时间
     */
    public String dpsTime;
    /**
     * 设备DP点
     */
    public String dps;
    /**
     * 在线状态
     */
    public boolean online;

    public YuChannelDevStatusBean() {
    }

    public YuChannelDevStatusBean(String devId) {
        this.devId = devId;
        this.online = true;
    }

    public YuChannelDevStatusBean(String devId,String dps) {
        this.devId = devId;
        this.dps = dps;
        this.online = true;
    }

    /**
     * Only this constructor and direct field assignment can record a device as offline.
     */
    public YuChannelDevStatusBean(String devId, String dps, boolean online) {
        this.devId = devId;
        this.dps = dps;
        this.online = online;
    }

}
