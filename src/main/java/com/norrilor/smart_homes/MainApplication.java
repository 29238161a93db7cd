package com.norrilor.smart_homes;

import android.app.Application;

import com.calverex.smart.home.sdk.ThingHomeSdk;

/** Starts the SDK, on the cloud that the cloud_base_url setting names. */
public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ThingHomeSdk.init(this, getString(R.string.cloud_base_url));
    }
}
