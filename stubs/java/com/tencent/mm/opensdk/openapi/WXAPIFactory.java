// Stand-in for the WeChat open SDK's factory. The handle it makes reads WeChat's answer from
// the intent's extras: EXTRA_TYPE (5 for pay) and EXTRA_ERR_CODE. A pay answer without an
// error code is unpaid (ERR_USER_CANCEL); only a test's own intent can say otherwise.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public class WXAPIFactory {
    public static final String EXTRA_TYPE = "_wxapi_command_type";
    public static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
    public static final String EXTRA_ERR_STR = "_wxapi_baseresp_errstr";
    public static final int ERR_USER_CANCEL = -2;
    /** App ids registered in this process, newest last. */
    public static final java.util.List<String> registered = new java.util.ArrayList<>();

    /**
     * The context and checkSignature are ignored here.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                // This always succeeds here, whereas the SDK's registration can fail.
                registered.add(id);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_TYPE)) {
                    return false;
                }
                BaseResp resp = new BaseResp(intent.getIntExtra(EXTRA_TYPE, 0));
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, ERR_USER_CANCEL);
                resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
                // Every typed intent becomes a response here, whereas the SDK hands the requests
                // WeChat sends to onReq.
                handler.onResp(resp);
                return true;
            }
        };
    }
}
