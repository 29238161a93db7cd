/*
 * Holds the shared WeChat API handle. Each broadcast it receives creates a new handle with appId
 * and registers it, replacing whatever the static wxapi held before.
 */
package com.norrilor.smart_homes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class MyReceiver extends BroadcastReceiver {
    public static  IWXAPI wxapi;
    public  final String appId="YOUR_WECHAT_APP_ID";

    @Override
    public final void onReceive(Context context, Intent intent) {
        wxapi = WXAPIFactory.createWXAPI(context, appId, true);
        wxapi.registerApp(appId);
        Log.e("onReceive","registerApp");
    }
}
