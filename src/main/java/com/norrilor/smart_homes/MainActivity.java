/*
 * Hosts the Flutter UI and links it to native code. configureFlutterEngine attaches MainKtChannel,
 * installs InstallRequestHandler on the "baseApplication3" method channel, and sets up the WeChat
 * API held in MyReceiver.wxapi. A Flutter result stored in pendingResult is answered later, when
 * onActivityResult sees installRequestCode come back.
 */
package com.norrilor.smart_homes;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

import com.google.common.io.a_2;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

public class MainActivity extends FlutterActivity {
   public final int installRequestCode;
   public static final int NO_VALUE = 0;
   /**
    * The Flutter result that waits for the install-settings screen to return. It stays null until
    * something stores a result, and onActivityResult then has nothing to answer.
    */
   public MethodChannel.Result pendingResult;


   public MainActivity() {
      // onActivityResult matches this code to answer the stored install request.
      installRequestCode = 11111;
   }

   @Override
   public final void onCreate(Bundle savedInstanceState, PersistableBundle persistentState){
      super.onCreate(savedInstanceState, persistentState);
   }

   @Override
   public final void configureFlutterEngine(FlutterEngine flutterEngine) {
      super.configureFlutterEngine(flutterEngine);
      new MainKtChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),this);
      // The channel name must match the name the Dart side calls. The handler gets this activity
      // as its argument.
      new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "baseApplication3").setMethodCallHandler(new InstallRequestHandler(this));
      //注册微信应用
      if (Build.VERSION.SDK_INT >= 33) {
         // From API 33, this call gets a new MyReceiver and a filter for
         // MainKtChannel.ACTION_REFRESH_WXAPP, and wxapi is set only when that receiver's
         // onReceive runs.
         a_2.s(this, new MyReceiver(), new IntentFilter(MainKtChannel.ACTION_REFRESH_WXAPP));
      }else{
         // Below API 33, wxapi is created and registered at once with the same app id string
         // MyReceiver uses.
         MyReceiver.wxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
         MyReceiver.wxapi.registerApp("YOUR_WECHAT_APP_ID");
      }
   }
   @Override
   public final void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Only the install-settings result completes pendingResult, and it reports "1" whatever
      // resultCode came back. An activity made again after the app's process died holds no
      // request to answer.
      if(requestCode == installRequestCode){
         Log.e("onActivityResult","INSTALL_APK_REQUEST_CODE");
         if (pendingResult != null) {
            pendingResult.success("1");
         }
      }
   }

}
