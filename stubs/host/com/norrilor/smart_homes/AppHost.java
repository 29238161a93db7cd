// The app's runner (a stand-in for the Flutter host and its Dart side): starts MainActivity under
// Robolectric, with the cloud stand-in answering from -Dhost.cloud, and plays the script named by
// -Dhost.script. Script lines:
//   call <channel> <method> [json arguments]   a Dart call on the current screen; prints the reply
//   broadcast <action>                          a broadcast from another app (e.g. WeChat)
//   start <activity class> [key=value ...]      another app starts one of ours (ints stay ints)
//   home <homeId>                               the SDK call that loads a home's detail, as the
//                                               Dart side makes it through the SDK's own plugin
//   login <uid> / logout                        the SDK calls that mark the user's session begun
//                                               and ended, as the Dart side makes them
//   click <view id>                             a tap on the current native screen
//   swipe <view id> <dx> <dy>                   a swipe across a view of the current screen
//   menu <item id>                              a tap on the current screen's menu item
//   back                                        closes the current screen
// After each line it waits for the answers, then prints what native code sent to Dart, the toasts,
// the device commands sent over MQTT, what was saved to the gallery, and each screen that was opened.
package com.norrilor.smart_homes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.calverex.sdk.home.HomeCacheModel;
import com.calverex.sdk.home.HomeOperationCallback;
import com.calverex.smart.android.user.bean.User;
import com.calverex.smart.home.sdk.ThingHomeSdk;
import com.calverex.smart.home.sdk.bean.HomeBean;

import com.calverex.smart.android.network.ThingSmartNetWork;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import cloud.CloudServer;
import cloud.MqttBroker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMp4MetadataRetriever.class)
public class AppHost {
    private final java.util.ArrayDeque<Activity> screens = new java.util.ArrayDeque<>();
    private Activity screen;
    private int printedToasts;
    private int printedMqtt;
    private int printedToDart;
    private int printedWx;
    private int printedGallery;

    @Test
    public void run() throws Exception {
        String script = System.getProperty("host.script", "stubs/host/example.script");
        CloudServer cloud = CloudServer.start(Paths.get(System.getProperty("host.cloud", "stubs/host/cloud-example.json")));
        ThingSmartNetWork.setBaseUrl(cloud.url());
        show(Robolectric.buildActivity(MainActivity.class).setup().get());
        for (String line : Files.readAllLines(Paths.get(script))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 4);
            switch (words[0]) {
                case "call":
                    Object args = words.length > 3 ? plain(new JSONObject("{\"a\":" + words[3] + "}").get("a")) : null;
                    messenger().call(words[1], words[2], args, reply(words[2]));
                    break;
                case "broadcast":
                    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(words[1]));
                    break;
                case "start":
                    Intent intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(words[1]));
                    for (String extra : line.split("\\s+")) {
                        String[] kv = extra.split("=", 2);
                        if (kv.length == 2) {
                            if (kv[1].matches("-?\\d+")) {
                                intent.putExtra(kv[0], Integer.parseInt(kv[1]));
                            } else {
                                intent.putExtra(kv[0], kv[1]);
                            }
                        }
                    }
                    show(Robolectric.buildActivity(Class.forName(words[1]).asSubclass(Activity.class), intent).setup().get());
                    break;
                case "home":
                    new HomeCacheModel(RuntimeEnvironment.getApplication()).getHomeDetail(Long.parseLong(words[1]),
                            new HomeOperationCallback<HomeBean>() {
                                public void onSuccess(HomeBean home) {
                                    System.out.println("  home " + home.name + ": " + home.deviceList.size() + " devices, "
                                            + home.rooms.size() + " rooms");
                                }

                                public void onFailure(String code, String message) {
                                    System.out.println("  home failed: " + code + " " + message);
                                }
                            });
                    break;
                case "login":
                    User user = new User();
                    user.uid = words[1];
                    user.sid = words.length > 2 ? words[2] : null;
                    ThingHomeSdk.getUserInstance().loginSuccess(user);
                    break;
                case "logout":
                    ThingHomeSdk.getUserInstance().logout();
                    break;
                case "click":
                    screen.findViewById(id(words[1])).performClick();
                    break;
                case "swipe":
                    String[] delta = line.split("\\s+");
                    swipe(screen.findViewById(id(words[1])), Float.parseFloat(delta[2]), Float.parseFloat(delta[3]));
                    break;
                case "menu":
                    shadowOf(screen).clickMenuItem(id(words[1]));
                    break;
                case "back":
                    screen.finish();
                    screens.pop();
                    screen = screens.peek();
                    System.out.println("screen " + screen.getClass().getSimpleName());
                    break;
                default:
                    System.out.println("  unknown command " + words[0]);
            }
            // Cloud, camera and MQTT answers come on other threads, then on the main looper.
            for (int i = 0; i < 40; i++) {
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                Thread.sleep(10);
            }
            settle();
        }
        cloud.close();
    }

    private BinaryMessenger messenger() {
        return ((FlutterActivity) screen).getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /** A finger down, moved by (dx, dy), and up. */
    static void swipe(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
    }

    private static int id(String name) {
        Context app = RuntimeEnvironment.getApplication();
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
    }

    private void show(Activity activity) {
        screens.push(activity);
        screen = activity;
        printedToDart = 0;
        System.out.print("screen " + activity.getClass().getSimpleName());
        if (activity instanceof FlutterActivity) {
            System.out.print(" route " + ((FlutterActivity) activity).getFlutterEngine().getNavigationChannel().getInitialRoute());
        }
        for (String extra : new String[]{"intent_devId", "name"}) {
            if (activity.getIntent().hasExtra(extra)) {
                System.out.print(" " + extra + "=" + activity.getIntent().getStringExtra(extra));
            }
        }
        System.out.println();
        settle();
    }

    /** Prints the new calls to Dart, then opens what the screen started: ours as screens, others answered as cancelled. */
    private void settle() {
        if (screen instanceof FlutterActivity) {
            List<Object[]> sent = messenger().sentToDart;
            for (; printedToDart < sent.size(); printedToDart++) {
                Object[] c = sent.get(printedToDart);
                System.out.println("  to dart " + c[0] + " " + c[1] + " " + c[2]);
            }
        }
        // Only the latest toast's text can be read, so a step's toasts print as its last one.
        if (printedToasts < ShadowToast.shownToastCount()) {
            System.out.println("  toast " + ShadowToast.getTextOfLatestToast());
            printedToasts = ShadowToast.shownToastCount();
        }
        for (; printedMqtt < MqttBroker.getInstance().published.size(); printedMqtt++) {
            String[] message = MqttBroker.getInstance().published.get(printedMqtt);
            System.out.println("  mqtt " + message[0] + " " + message[1]);
        }
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(screen.getContentResolver()).getInsertStatements();
        for (; printedGallery < inserts.size(); printedGallery++) {
            System.out.println("  gallery " + inserts.get(printedGallery).getUri() + " " + inserts.get(printedGallery).getContentValues());
        }
        for (; printedWx < WXAPIFactory.registered.size(); printedWx++) {
            System.out.println("  registered with wechat " + WXAPIFactory.registered.get(printedWx));
        }
        Intent next;
        while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(screen.getPackageName())) {
                try {
                    show(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            } else {
                System.out.println("  opened " + next.getAction() + " " + next.getData() + " (answered: cancelled)");
                shadowOf(screen).receiveResult(next, Activity.RESULT_CANCELED, null);
            }
        }
    }

    private static MethodChannel.Result reply(String method) {
        return new MethodChannel.Result() {
            public void success(Object result) {
                System.out.println("  reply " + method + ": " + result);
            }

            public void error(String code, String message, Object details) {
                System.out.println("  reply " + method + ": error " + code + " " + message);
            }

            public void notImplemented() {
                System.out.println("  reply " + method + ": not implemented");
            }
        };
    }

    private static Object plain(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(plain(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
