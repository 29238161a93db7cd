/*
 * Two strings: the product id and its config JSON.
 */
package com.calverex.smart.sdk.bean;

/** A product's dp-convert file for the Matter engine. */
public class ProductCloudFileBean {
    public String productId;
    /** JSON of Matter attribute paths ("endpoint/cluster/attribute") by dp id. */
    public String config;
}
