/*
 * Serves one Flutter method channel for the screen that builds it, turning Dart calls into Android
 * work and replying through each call's Result. The handler registers itself in the constructor,
 * so a hosting screen only has to construct one with its engine's messenger. From API 33, WeChat
 * registration hands the Result to a one-shot WxRefreshReceiver, which replies when the refresh
 * broadcast arrives. Device removal is started and answered at once, and its outcome is left to
 * the SDK callback.
 */
package com.norrilor.smart_homes

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.calverex.sdk.core.PluginManager
import com.calverex.smart.interior.api.IThingDevicePlugin
import com.google.common.io.a_2
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Native calls from the Flutter screens on the "mainKtChannel" channel. Each screen that hosts
 * it (MainActivity, ShareFlutterActivity) builds its own.
 */
class MainKtChannel(messenger: BinaryMessenger, private val activity: FlutterActivity) :
    MethodChannel.MethodCallHandler {

    /**
     * A later channel with the same name on the same messenger replaces this handler.
     */
    init {
        MethodChannel(messenger, CHANNEL).setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            // Registers the app with WeChat for a screen that has not (MainActivity does it for
            // its own): below API 33 at once, from 33 when WeChat broadcasts a refresh, as
            // MyReceiver does. Answers "1" once registered.
            "registerWx" -> if (Build.VERSION.SDK_INT >= 33) {
                // The Result travels with the receiver, so the Dart call stays pending until the
                // broadcast is received.
                a_2.t(activity, WxRefreshReceiver(activity, result), IntentFilter(ACTION_REFRESH_WXAPP))
            } else {
                // Below API 33, MyReceiver is driven directly with a hand-built refresh intent
                // instead of waiting for WeChat.
                MyReceiver().onReceive(activity, Intent(ACTION_REFRESH_WXAPP))
                result.success("1")
            }

            // Opens the camera panel for a device: {"devId": ..., "name": ...}.
            "openCameraPanel" -> {
                activity.startActivity(
                    Intent(activity, CameraPanelActivity::class.java)
                        .putExtra("intent_devId", call.argument<String>("devId"))
                        .putExtra("name", call.argument<String>("name"))
                )
                // Replies as soon as the activity is started, not when the panel closes.
                result.success(null)
            }

            // What the camera panel shares, for the share screen.
            "getShareData" -> result.success(
                mapOf("title" to ShareFlutterActivity.sharedTitle, "text" to ShareFlutterActivity.sharedText)
            )

            // Unbinds a device: {"devId": ...}; UnBindDeviceCallback shows the outcome.
            "unbindDevice" -> {
                // The !! throws NullPointerException when devId is absent, before any reply is
                // sent.
                PluginManager.service(IThingDevicePlugin::class.java)
                    .newDeviceInstance(call.argument<String>("devId")!!)
                    .removeDevice(UnBindDeviceCallback())
                // Replies straight after asking for removal; success or failure goes only to
                // UnBindDeviceCallback.
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    companion object {
        const val CHANNEL = "mainKtChannel"
        const val ACTION_REFRESH_WXAPP = "com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"
    }
}

/** WeChat's refresh for a "registerWx" call: registers as MyReceiver does, once, and answers it. */
class WxRefreshReceiver(
    private val activity: FlutterActivity,
    private val result: MethodChannel.Result
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        MyReceiver().onReceive(context, intent)
        // Unregistering on the first broadcast keeps a later refresh from calling success again on
        // the same Result, which Flutter rejects.
        activity.unregisterReceiver(this)
        result.success("1")
    }
}
