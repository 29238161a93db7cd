/*
 * Runs once per process, before any activity is created, so every screen finds the SDK already set
 * up. Init comes first and the listener service is looked up only after it; each listener is a
 * fresh instance that is registered exactly once per process.
 */
package com.norrilor.smart_homes;

import android.app.Application;

import com.calverex.sdk.core.PluginManager;
import com.calverex.smart.home.sdk.ThingHomeSdk;
import com.calverex.smart.interior.api.IThingUserListenerPlugin;
import com.norrilor.smart_homes.util.UserLoginListener;
import com.norrilor.smart_homes.util.UserLogoutListener;

/** Starts the SDK, on the cloud that the cloud_base_url setting names, and hears the user's login and logout. */
public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ThingHomeSdk.init(this, getString(R.string.cloud_base_url));
        IThingUserListenerPlugin users = PluginManager.service(IThingUserListenerPlugin.class);
        users.registerLoginSuccessListener(new UserLoginListener());
        users.registerLogoutListener(new UserLogoutListener());
    }
}
