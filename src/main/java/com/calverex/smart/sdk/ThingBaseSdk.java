package com.calverex.smart.sdk;

import android.app.Application;

/** Holds what the SDK's parts share from its start. */
public final class ThingBaseSdk {
    private static Application application;

    private ThingBaseSdk() {
    }

    public static void init(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }
}
