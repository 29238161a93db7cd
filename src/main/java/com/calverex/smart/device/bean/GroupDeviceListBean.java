/*
 * Serializable holder for a device id and a name, both null until set, with a toString that prints
 * both.
 */
package com.calverex.smart.device.bean;

import java.io.Serializable;

public class GroupDeviceListBean implements Serializable {
    private String devId;
    private String name;

    /**
     * Null fields print as the text null inside the quotes.
     */
    @Override
    public String toString() {
        return "GroupDeviceListBean{" +
                "devId='" + devId + '\'' +
                ", name='" + name + '\'' +
                '}';
    }

    public String getDevId() {
        return devId;
    }

    public String getName() {
        return name;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public void setName(String name) {
        this.name = name;
    }
}
