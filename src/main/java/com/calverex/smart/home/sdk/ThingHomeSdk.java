package com.calverex.smart.home.sdk;

import android.app.Application;

import com.calverex.smart.android.network.ThingSmartNetWork;
import com.calverex.smart.sdk.ThingBaseSdk;

/** The SDK's entry: the app starts it once, from its Application. */
public final class ThingHomeSdk {
    private ThingHomeSdk() {
    }

    /** Sets the context and the cloud's base URL, and registers the SDK's own plugins. */
    public static void init(Application application, String cloudBaseUrl) {
        ThingBaseSdk.init(application);
        ThingSmartNetWork.init(application, cloudBaseUrl);
    }
}
