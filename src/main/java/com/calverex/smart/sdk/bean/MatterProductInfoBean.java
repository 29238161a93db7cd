/*
 * Holds only the productId of the matching product.
 */
package com.calverex.smart.sdk.bean;

/** The Thing product that the cloud gives a third-party Matter product. */
public class MatterProductInfoBean {
    public String productId;
}
