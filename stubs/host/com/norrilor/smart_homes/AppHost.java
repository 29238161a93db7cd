// The app's runner (a stand-in for the Flutter host and its Dart side): starts MainActivity under
// Robolectric, with the cloud stand-in answering from -Dhost.cloud, and plays the script named by
// -Dhost.script. Script lines:
//   call <channel> <method> [json arguments]   a Dart call on the current screen; prints the reply
//   broadcast <action>                          a broadcast from another app (e.g. WeChat)
//   start <activity class> [key=value ...]      another app starts one of ours (ints stay ints)
// After each line it prints what native code sent to Dart and each screen that was opened.
package com.norrilor.smart_homes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.calverex.smart.android.network.ThingSmartNetWork;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import cloud.CloudServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private Activity screen;
    private int printedToDart;
    private int printedWx;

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
                default:
                    System.out.println("  unknown command " + words[0]);
            }
            ShadowLooper.idleMainLooper();
            settle();
        }
        cloud.close();
    }

    private BinaryMessenger messenger() {
        return ((FlutterActivity) screen).getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    private void show(Activity activity) {
        screen = activity;
        printedToDart = 0;
        System.out.print("screen " + activity.getClass().getSimpleName());
        if (activity instanceof FlutterActivity) {
            System.out.print(" route " + ((FlutterActivity) activity).getFlutterEngine().getNavigationChannel().getInitialRoute());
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
