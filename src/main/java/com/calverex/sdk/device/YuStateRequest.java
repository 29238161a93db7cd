/*
 * Sends one device's Yu state, its device id and dp number, to the cloud through the save API, and
 * hands the answer, parsed as a Boolean, to the listener.
 */
package com.calverex.sdk.device;

import com.calverex.smart.android.base.ApiParams;
import com.calverex.smart.android.network.Business;

/** Saves a device's Yu state in the cloud. */
public class YuStateRequest extends Business {
    public static final String API_SAVE = "thing.m.yu.state.save";

    public void sendState(String devId, int dp, Business.ResultListener<Boolean> listener) {
        ApiParams params = new ApiParams(API_SAVE, "1.0", true);
        com.google.android.material.internal.a_2.j(params, "devId", devId, dp, "dp");
        asyncRequest(params, Boolean.class, listener);
    }
}
