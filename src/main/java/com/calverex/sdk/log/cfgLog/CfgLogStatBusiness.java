/*
 * Posts a batch of pairing events in one asynchronous request and passes the Boolean result to the
 * listener.
 */
package com.calverex.sdk.log.cfgLog;

import com.calverex.smart.android.base.ApiParams;
import com.calverex.smart.android.network.Business;

/** Sends pairing events to the cloud's log. */
public class CfgLogStatBusiness extends Business {
    /** logs: a JSON array of CfgBigData. */
    public void reportLog(String logs, Business.ResultListener<Boolean> listener) {
        // Unlike the home requests, no gid is set.
        ApiParams params = new ApiParams("m.hades.app.real.time.log", "1.0");
        params.putPostData("logs", logs);
        asyncRequest(params, Boolean.class, listener);
    }
}
