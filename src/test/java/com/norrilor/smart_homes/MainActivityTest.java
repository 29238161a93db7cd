/*
 * Drives MainActivity, ShareFlutterActivity and the WeChat entry activities under Robolectric, and
 * checks what they answer over their method channels, what they start and what they register with
 * WeChat. Each test builds fresh activities and calls a channel through the engine's binary
 * messenger. All calls share one result object that records answers into replies. The test then
 * checks that list, the intents started, or the messages sent to Dart. MyReceiver.wxapi and
 * WXAPIFactory.registered are static and outlive a test, so reset clears them after each one.
 */
package com.norrilor.smart_homes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.norrilor.smart_homes.wxapi.WXEntryActivity;
import com.norrilor.smart_homes.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This is the broadcast the tests send as WeChat's request to refresh. MyReceiver is expected
     * to register with WeChat only after it arrives.
     */
    private static final String REFRESH = "com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP";
    private final List<Object> replies = new ArrayList<>();
    /**
     * Every call in a test shares this result, so replies holds the answers in call order. The
     * assertions show that a success value is stored as itself ("1") and an unknown method as the
     * word notImplemented.
     */
    private final MethodChannel.Result result = CameraPanelActivityTest.reply(replies);

    @After
    public void reset() {
        // Static fields survive from one test to the next in the same JVM. Without clearing them
        // here, the assertNull in weChatRegistersWhenItAsksForARefresh and the exact registration
        // counts would see an earlier test's registration.
        MyReceiver.wxapi = null;
        WXAPIFactory.registered.clear();
    }

    private static BinaryMessenger messenger(FlutterActivity activity) {
        return activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    @Test
    public void appStartsTheSdkOnTheCloudSetting() {
        assertEquals(RuntimeEnvironment.getApplication(), com.calverex.smart.sdk.ThingBaseSdk.getApplication());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.cloud_base_url),
                com.calverex.smart.android.network.ThingSmartNetWork.getBaseUrl());
    }

    @Test
    public void startOpensBothChannels() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(messenger(activity).hasHandler("baseApplication3"));
        assertTrue(messenger(activity).hasHandler(MainKtChannel.CHANNEL));
        messenger(activity).call("baseApplication3", "other", null, result);
        messenger(activity).call(MainKtChannel.CHANNEL, "other", null, result);
        assertEquals(List.of("notImplemented"), replies);
    }

    @Test
    public void requestInstallAnswersAtOnceWhenAllowed() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        messenger(activity).call("baseApplication3", "requestInstall", null, result);
        assertEquals(List.of("1"), replies);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void requestInstallOpensSettingsAndAnswersOnReturn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        messenger(activity).call("baseApplication3", "requestInstall", null, result);
        // Without setCanRequestPackageInstalls(true), the answer is held back until the settings
        // screen returns.
        assertTrue(replies.isEmpty());
        org.robolectric.shadows.ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        Intent settings = opened.intent;
        assertEquals(11111, opened.requestCode);
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals("package:com.norrilor.smart_homes", settings.getDataString());
        // Even a cancelled return answers "1": the reply waits only for the screen to come back,
        // not for a particular result code.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("1"), replies);
        // Made again after the process died on the settings screen: nothing is waiting.
        Robolectric.buildActivity(MainActivity.class).setup().get().onActivityResult(11111, Activity.RESULT_OK, null);
        assertEquals(List.of("1"), replies);
    }

    @Test
    public void weChatRegistersWhenItAsksForARefresh() {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(MyReceiver.wxapi);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(REFRESH));
        // Broadcasts are delivered on the main looper, so it must be idled before the registration
        // can be seen.
        ShadowLooper.idleMainLooper();
        assertTrue(MyReceiver.wxapi != null);
        assertEquals(List.of("YOUR_WECHAT_APP_ID"), WXAPIFactory.registered);
    }

    @Test
    public void weChatRegistersAtOnceBelowApi33() {
        int sdk = Build.VERSION.SDK_INT;
        // This forces the reported SDK level to 32. The finally puts the real value back, so later
        // tests are not left on API 32 if setup throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            ShareFlutterActivity share = Robolectric.buildActivity(ShareFlutterActivity.class).setup().get();
            messenger(share).call(MainKtChannel.CHANNEL, "registerWx", null, result);
            Robolectric.buildActivity(MainActivity.class).setup();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(List.of("1"), replies);
        // Below API 33, both the share screen's registerWx and MainActivity's start register at
        // once, with no refresh broadcast. That gives two entries and an immediate "1".
        assertEquals(List.of("YOUR_WECHAT_APP_ID", "YOUR_WECHAT_APP_ID"), WXAPIFactory.registered);
    }

    @Test
    public void registerWxFromApi33WaitsForOneRefresh() {
        ShareFlutterActivity share = Robolectric.buildActivity(ShareFlutterActivity.class).setup().get();
        messenger(share).call(MainKtChannel.CHANNEL, "registerWx", null, result);
        // At the runner's default SDK level, registerWx holds its answer until a refresh broadcast
        // arrives.
        assertTrue(replies.isEmpty());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(REFRESH));
        ShadowLooper.idleMainLooper();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(REFRESH));
        ShadowLooper.idleMainLooper();
        // The second refresh must neither answer again nor register again: one reply and one
        // registration.
        assertEquals(List.of("1"), replies);
        assertEquals(1, WXAPIFactory.registered.size());
    }

    @Test
    public void payResponseReachesDartOthersAreOnlyLogged() {
        for (Class<? extends FlutterActivity> entry : List.of(WXEntryActivity.class, WXPayEntryActivity.class)) {
            // pay carries only the type. new Intent(pay) copies it, so pay itself stays without an
            // error code for the unpaid case below.
            Intent pay = new Intent().putExtra(WXAPIFactory.EXTRA_TYPE, 5);
            FlutterActivity paid = Robolectric.buildActivity(entry, new Intent(pay).putExtra(WXAPIFactory.EXTRA_ERR_CODE, 0)).setup().get();
            // A pay response with error code 0 goes to Dart as channel, method and then the error
            // code as the argument.
            assertArrayEquals(new Object[]{"baseApplicationWx", "wxpayback", 0}, messenger(paid).sentToDart.get(0));
            FlutterActivity unpaid = Robolectric.buildActivity(entry, pay).setup().get();
            // With no error code extra, the response is expected to carry ERR_USER_CANCEL.
            assertEquals(WXAPIFactory.ERR_USER_CANCEL, messenger(unpaid).sentToDart.get(0)[2]);
            FlutterActivity login = Robolectric.buildActivity(entry, new Intent().putExtra(WXAPIFactory.EXTRA_TYPE, 1)).setup().get();
            assertTrue(messenger(login).sentToDart.isEmpty());
        }
    }

    @Test
    public void shareScreenStartsOnShareRouteWithItsOwnChannel() {
        ShareFlutterActivity share = Robolectric.buildActivity(ShareFlutterActivity.class).setup().get();
        assertEquals("share", share.getFlutterEngine().getNavigationChannel().getInitialRoute());
        assertTrue(messenger(share).hasHandler(MainKtChannel.CHANNEL));
        assertFalse(messenger(share).hasHandler("baseApplication3"));
    }
}
