/*
 * Public-field record of a product's id, name and icon, all strings that start null. Unlike the
 * other beans here, it does not implement Serializable.
 */
package com.calverex.smart.sdk.bean;

/**
 * 产品信息
 * <p>
 */
public class ThingMatterProductInfoBean{
    /**
     * 产品id
     */
    public String productId;

    /**
     * 设备的名称
     */
    public String name;

    /**
     * 设备的图标
     */
    public String icon;

    @Override
    public String toString() {
        return "ThingMatterProductInfoBean{" +
                "productId='" + productId + '\'' +
                ", name='" + name + '\'' +
                ", icon='" + icon + '\'' +
                '}';
    }
}
