/*
 * A Flutter screen that receives WeChat SDK callbacks and relays payment results to Dart. Once its
 * engine is configured it opens the baseApplicationWx channel and has the WeChat API parse the
 * launching intent, which calls onReq or onResp on this activity. Requests are only logged; only
 * responses of type 5 send their errCode to Dart as wxpayback.
 */
package com.norrilor.smart_homes.wxapi;

import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

public class WXEntryActivity extends FlutterActivity implements IWXAPIEventHandler {
    /**
     * Set in configureFlutterEngine and null before it, in which case onResp skips the relay.
     */
    public MethodChannel channel;

    @Override // io.flutter.embedding.android.FlutterActivity, io.flutter.embedding.android.FlutterActivityAndFragmentDelegate.Host
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // The channel is created before handleIntent, so a response parsed from the intent can
        // already use it.
        this.channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "baseApplicationWx");
        // WeChat starts this screen with its answer in the intent; the WXAPI hands it to onResp.
        WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true).handleIntent(getIntent(), this);
    }

    @Override // com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
    public final void onReq(BaseReq baseReq) {
        Log.e("WXEntryActivityonReq", baseReq.toString());
    }

    @Override // com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
    public final void onResp(BaseResp baseResp) {
        Log.e("WXEntryActivityonResp", baseResp.errStr + "," + baseResp.toString());
        // Type 5 is the WeChat payment response; every other type is only logged.
        if (baseResp.getType() == 5) {
            Log.d("WXEntryActivityonResp", "onPayFinish,errCode=" + baseResp.errCode);
            MethodChannel methodChannel = this.channel;
            if (methodChannel != null) {
                // The error code is the whole argument, and no reply callback is passed, so any
                // answer from Dart is ignored.
                methodChannel.invokeMethod("wxpayback", baseResp.errCode, null);
            }
        }
    }

    /**
     * Only delegates to the superclass.
     */
    @Override // io.flutter.embedding.android.FlutterActivity, android.app.Activity
    public final void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);
    }
}
