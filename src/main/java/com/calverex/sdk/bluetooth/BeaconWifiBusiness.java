/*
 * Both requests go out through the inherited asyncRequest as version 1.0 with a session required
 * and String as the result type, so the JSON text reaches the listener unparsed.
 */
package com.calverex.sdk.bluetooth;

import com.calverex.smart.android.base.ApiParams;
import com.calverex.smart.android.network.Business;
import com.calverex.smart.sdk.bean.BWAuthData;

import java.util.List;

/** Beacon Wi-Fi requests; each answers the result as JSON text. */
public class BeaconWifiBusiness extends Business {
    private static final String API_FLASH_DATA = "thing.m.device.bw.flash.data.get";
    private static final String API_RCS = "thing.m.device.bw.rcs.get";

    /** Answers {mac: {key, uuid}} for the devices whose advertisements the cloud accepts. */
    public void requestFlashData(List<BWAuthData> authDataList, ResultListener<String> listener) {
        ApiParams apiParams = BleLogUtil.createParams(API_FLASH_DATA, "1.0", true);
        // The list is posted as it is, under authList.
        apiParams.putPostData("authList", authDataList);
        asyncRequest(apiParams, String.class, listener);
    }

    public void requestRcs(ResultListener<String> listener) {
        // No post data; the request names only the API.
        asyncRequest(BleLogUtil.createParams(API_RCS, "1.0", true), String.class, listener);
    }
}
