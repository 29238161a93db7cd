/*
 * Keeps three private fields behind plain getters and setters, with no validation or conversion of
 * the dataset or the PAN id. Both strings stay null until set, and cloudBind stays false until
 * set, so an unfilled instance reads as not bound.
 */
package com.calverex.smart.sdk.bean;

/** A gateway's Thread network: its operational dataset (hex) and extended PAN id. */
public class ThreadNetworkInfoBean {
    private String dataSet;
    private String extendedPanId;
    /** Whether the gateway's Thread network is bound in the cloud. */
    private boolean cloudBind;

    public String getDataSet() {
        return dataSet;
    }

    public void setDataSet(String dataSet) {
        this.dataSet = dataSet;
    }

    public String getExtendedPanId() {
        return extendedPanId;
    }

    public void setExtendedPanId(String extendedPanId) {
        this.extendedPanId = extendedPanId;
    }

    public boolean isCloudBind() {
        return cloudBind;
    }

    public void setCloudBind(boolean cloudBind) {
        this.cloudBind = cloudBind;
    }
}
