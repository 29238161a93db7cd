/*
 * Sends one request whose parameters a_2.d builds from the API name, version 1.0, true and the
 * devIds pair; the listener receives a Boolean.
 */
package com.calverex.sdk.device;

import com.calverex.smart.android.network.Business;

/** Tells the cloud which devices the app has connected to. */
public class ConnectStatusApi extends Business {
    public static final String API_REPORT = "thing.m.device.connect.status.report";

    /** devIds is a JSON array of device ids. */
    public void reportStatus(String devIds, Business.ResultListener<Boolean> listener) {
        asyncRequest(com.google.android.material.internal.a_2.d(API_REPORT, "1.0", true, "devIds", devIds), Boolean.class, listener);
    }
}
