/*
 * Pairs a Thread network dataset string with the id of the gateway that reported it. The
 * two-argument constructor sets both fields; the no-argument one leaves both null for later
 * assignment.
 */
package com.calverex.smart.sdk.bean;

import java.io.Serializable;

/**
 *
 * thread scan result
 *
 */
public class ThreadNetworkScanResult implements Serializable {

    /**
     * datasets
     */
    public String dataSet;

    /**
     * gw id
     */
    public String gwId;

    public ThreadNetworkScanResult(String dataSet, String gwId) {
        this.dataSet = dataSet;
        this.gwId = gwId;
    }

    @Override
    public String toString() {
        return "ThreadNetworkScanResult{" +
                "dataSet='" + dataSet + '\'' +
                ", gwId='" + gwId + '\'' +
                '}';
    }

    public ThreadNetworkScanResult() {
    }
}
