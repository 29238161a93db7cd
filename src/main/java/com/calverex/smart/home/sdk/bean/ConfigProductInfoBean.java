/*
 * Plain bean with a product id and a display name, each with a getter and setter.
 */
package com.calverex.smart.home.sdk.bean;

/** A product as the cloud describes it for pairing. */
public class ConfigProductInfoBean {
    /**
     * Stays null until setProductId is called.
     */
    private String productId;
    private String name;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
