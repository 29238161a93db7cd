/*
 * Serializable, so a found device's ids, along with any subclass's extra fields, can travel as one
 * object.
 */
package com.calverex.smart.sdk.bean;

import java.io.Serializable;

/** What a discovered Matter device tells of itself. */
public class BaseDiscoveryInfo implements Serializable {
    public int vendorId;
    public int productId;
}
