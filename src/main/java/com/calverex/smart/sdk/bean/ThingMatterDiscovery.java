/*
 * Holds what is derived from a device's setup QR code for display and commissioning: the parsed
 * payload, device type, feature bits, icon URL, product name and whether the device uses the Thing
 * Matter protocol. Values are filled through setters after construction. featureInfo starts
 * non-null and, like deviceType, is public, so it can also be written directly.
 */
package com.calverex.smart.sdk.bean;

import com.calverex.sdk.matter.activator.SetupPayload;
import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum;

import java.io.Serializable;

/**
 * 通过二维码获取到的对象
 * <p>
 */
public class ThingMatterDiscovery implements Serializable {
    /**
     * 设备二维码
     */
    private SetupPayload payload;

    /**
     * 设备类型
     */
    public MatterDeviceTypeEnum deviceType;

    /**
     * 设备属性集合
     */
    public MatterFeatureInfo featureInfo = new MatterFeatureInfo();

    /**
     * 设备图标
     */
    private String iconUrlStr;

    /**
     * 设备产品名称
     */
    private String productName;

    /**
     * 是否是 Thing Matter 协议
     */
    private boolean isThingMatter;


    public MatterDeviceTypeEnum getDeviceType() {
        return deviceType;
    }

    public String getIconUrlStr() {
        return iconUrlStr;
    }

    public SetupPayload getPayload() {
        return payload;
    }

    public String getProductName() {
        return productName;
    }

    /**
     * Reads the isThingMatter field, which setThingMatter writes.
     */
    public boolean isThingMatter() {
        return isThingMatter;
    }

    public void setDeviceType(MatterDeviceTypeEnum deviceType) {
        this.deviceType = deviceType;
    }

    public void setIconUrlStr(String iconUrlStr) {
        this.iconUrlStr = iconUrlStr;
    }

    public void setPayload(SetupPayload payload) {
        this.payload = payload;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    /**
     * Writes isThingMatter, which is false until this is called.
     */
    public void setThingMatter(boolean thingMatter) {
        isThingMatter = thingMatter;
    }

    @Override
    public String toString() {
        // featureInfo is not included in this string.
        return "ThingMatterDiscovery{" +
                "payload=" + payload +
                ", deviceType=" + deviceType +
                ", iconUrlStr='" + iconUrlStr + '\'' +
                ", productName='" + productName + '\'' +
                ", isThingMatter=" + isThingMatter +
                '}';
    }
}
