/*
 * Turns activity lifecycle changes and default-network changes into foreground and network events
 * on one static ThingEventBus. init must run at start, because it registers the listeners that
 * feed the bus. getEventBus works before that, but nothing is posted until then, and each further
 * init call registers another pair of listeners.
 */
package com.calverex.smart.android.base;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;

import com.calverex.smart.android.base.event.NetWorkStatusEventModel;
import com.calverex.smart.android.device.event.ForeGroundStatusModel;

/** The SDK's app-wide events: the app's foreground changes and the network's, on its event bus. */
public final class ThingSmartSdk {
    private static final ThingEventBus EVENT_BUS = new ThingEventBus();

    private ThingSmartSdk() {
    }

    public static ThingEventBus getEventBus() {
        return EVENT_BUS;
    }

    /** Watches the app's activities and the default network from the SDK's start. */
    public static void init(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Counts the started activities; only changes through zero post an event, so moving
            // between activities posts nothing.
            private int started;

            @Override
            public void onActivityStarted(Activity activity) {
                // Example: the first activity takes started from 0 to 1 and posts foreground true;
                // a second activity makes it 2 with no event.
                if (started++ == 0) {
                    EVENT_BUS.post(new ForeGroundStatusModel(true));
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // When the last started activity stops, the count is back at 0 and background
                // (false) is posted.
                if (--started == 0) {
                    EVENT_BUS.post(new ForeGroundStatusModel(false));
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        // Only the default network is watched: losing it posts false, and a new default network
        // posts true.
        application.getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                EVENT_BUS.post(new NetWorkStatusEventModel(true));
            }

            @Override
            public void onLost(Network network) {
                EVENT_BUS.post(new NetWorkStatusEventModel(false));
            }
        });
    }
}
