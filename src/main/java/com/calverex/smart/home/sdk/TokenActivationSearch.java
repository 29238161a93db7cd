/*
 * Polls the cloud on the main looper. startSearch posts poll, and poll sends one request for the
 * token. A failed request or one with no online devices calls next, which schedules the next poll
 * while searching is true. The first answer with online devices ends the chain. stopSearch clears
 * the flag and the pending posts, and an answer still in flight is then dropped by the check in
 * onSuccess.
 */
package com.calverex.smart.home.sdk;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.calverex.smart.android.base.ApiParams;
import com.calverex.smart.android.config.bean.ConfigErrorRespBean;
import com.calverex.smart.android.network.Business;
import com.calverex.smart.android.network.http.BusinessResponse;
import com.calverex.smart.interior.config.ICheckDevAcitveStatusByToken;
import com.calverex.smart.interior.config.ICheckDevActiveStatusByTokenListener;
import com.calverex.smart.interior.device.bean.GwDevResp;

import java.util.List;

/**
 * Asks the cloud, every two seconds until stopped, which devices came online with the pairing
 * token: {successDevices: [{gwId}], errorDevices: [...]}. The first device online is told once.
 */
public class TokenActivationSearch implements ICheckDevAcitveStatusByToken {
    public static final String API_TOKEN_DEVICES = "thing.m.device.list.token";
    private static final long INTERVAL_MS = 2000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String token;
    private volatile ICheckDevActiveStatusByTokenListener listener;
    /**
     * Sent with every poll, so a change counts from the next request; set it before startSearch to
     * cover the first one.
     */
    private boolean matter;
    private volatile boolean searching;

    public TokenActivationSearch(String token, ICheckDevActiveStatusByTokenListener listener) {
        this.token = token;
        this.listener = listener;
    }

    @Override
    public void activeMatterDev(boolean matter) {
        this.matter = matter;
    }

    @Override
    public void startSearch() {
        searching = true;
        handler.post(this::poll);
    }

    @Override
    public void stopSearch() {
        searching = false;
        // A null token removes every callback and message this handler has queued, including a
        // pending poll.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        stopSearch();
        listener = null;
    }

    private void poll() {
        ApiParams params = new ApiParams(API_TOKEN_DEVICES, "1.0", true);
        params.putPostData("token", token);
        params.putPostData("matter", matter);
        new Business().asyncRequest(params, JSONObject.class, new Business.ResultListener<JSONObject>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, JSONObject result, String apiName) {
                // Failures retry after the interval with no limit, until stopSearch.
                next();
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, JSONObject result, String apiName) {
                ICheckDevActiveStatusByTokenListener current = listener;
                // After stopSearch or onDestroy, a late answer is ignored and schedules no further
                // poll.
                if (!searching || current == null) {
                    return;
                }
                List<GwDevResp> online = result.getJSONArray("successDevices").toJavaList(GwDevResp.class);
                List<ConfigErrorRespBean> errors = result.getJSONArray("errorDevices").toJavaList(ConfigErrorRespBean.class);
                if (!errors.isEmpty()) {
                    current.onFindErrorList(errors);
                }
                if (!online.isEmpty()) {
                    current.onFind(online);
                    // searching is cleared before onDevOnline, so no further poll follows. onFind
                    // gets the whole list, but onDevOnline gets only its first device.
                    searching = false;
                    current.onDevOnline(online.get(0));
                    return;
                }
                next();
            }
        });
    }

    private void next() {
        if (searching) {
            // The delay counts from when the answer arrives, so polls come 2000 ms plus the
            // request time apart.
            handler.postDelayed(this::poll, INTERVAL_MS);
        }
    }
}
