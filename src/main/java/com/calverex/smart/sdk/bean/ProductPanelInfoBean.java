/*
 * Three strings; putDeviceProductPanelInfoBean keys the bean by productId when it is given no id.
 */
package com.calverex.smart.sdk.bean;

/** Which panel a product's devices open, and its version. */
public class ProductPanelInfoBean {
    public String productId;
    public String uiId;
    public String uiVersion;
}
