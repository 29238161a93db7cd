/*
 * Starts the SDK and holds the process-wide objects the other classes share. init sets up the base
 * SDK, the camera context and the network client with the cloud URL. It then registers each plugin
 * interface in PluginManager against the object that serves it, and refreshes the remote config
 * once ThingSmartSdk is set up. The data store exists from class load, while the user object
 * exists only once init has run. Device and group handles read the store through getDataInstance
 * on every call.
 */
package com.calverex.smart.home.sdk;

import android.app.Application;

import com.calverex.sdk.core.PluginManager;
import com.calverex.sdk.hardware.HardwareManager;
import com.calverex.sdk.yu.YuPlugin;
import com.calverex.sdk.yu.api.IYuPlugin;
import com.calverex.smart.android.base.ThingSmartSdk;
import com.calverex.smart.android.hardware.LanDeviceCache;
import com.calverex.smart.android.network.ThingSmartNetWork;
import com.calverex.smart.android.tangram.api.ThingConfig;
import com.calverex.smart.android.user.api.IBaseUser;
import com.calverex.smart.call.module.ThingCallModuleServiceImpl;
import com.calverex.smart.call.module.api.IThingCallModule;
import com.calverex.smart.camera.ThingCameraSDKManager;
import com.calverex.smart.interior.api.IAppTorleVoPlugin;
import com.calverex.smart.interior.api.IThingBlePlugin;
import com.calverex.smart.interior.api.IThingBlueMeshPlugin;
import com.calverex.smart.interior.api.IThingDeviceActivatorPlugin;
import com.calverex.smart.interior.api.IThingDevicePlugin;
import com.calverex.smart.interior.api.IThingGroupPlugin;
import com.calverex.smart.interior.api.IThingHardwarePlugin;
import com.calverex.smart.interior.api.IThingHomePlugin;
import com.calverex.smart.interior.api.IThingMqttPlugin;
import com.calverex.smart.interior.api.IThingUserListenerPlugin;
import com.calverex.smart.interior.log.IThingLogPlugin;
import com.calverex.smart.sdk.ThingBaseSdk;

import app.torlevo.PluginHolder;
import app.torlevo.TorleVoPlugin;

/** The SDK's entry: the app starts it once, from its Application. */
public final class ThingHomeSdk {
    /**
     * Built when the class loads, so getDataInstance works even before init; init never replaces
     * or clears it.
     */
    private static final ThingHomeDataStore DATA = new ThingHomeDataStore();
    /**
     * Null until init runs; a second init builds a new ThingSmartUser and registers that one, so
     * the object returned earlier stops being the registered plugin.
     */
    private static ThingSmartUser user;
    private static final YuPlugin YU_PLUGIN = new YuPlugin();

    private ThingHomeSdk() {
    }

    /**
     * Sets the context and the cloud's base URL, fetches the remote config, registers the SDK's
     * own plugins and starts the Yu plugin once the plugins it uses are there, then the LAN service.
     */
    public static void init(Application application, String cloudBaseUrl) {
        ThingBaseSdk.init(application);
        ThingCameraSDKManager.appContext = application;
        ThingSmartNetWork.init(application, cloudBaseUrl);
        // One PluginHolder instance serves the device, home, group, mesh, MQTT, BLE, activator and
        // log interfaces, so a lookup of any of them returns the same object.
        PluginManager.registerService(IThingDevicePlugin.class, PluginHolder.INSTANCE);
        PluginManager.registerService(IThingHomePlugin.class, PluginHolder.INSTANCE);
        PluginManager.registerService(IThingGroupPlugin.class, PluginHolder.INSTANCE);
        PluginManager.registerService(IThingBlueMeshPlugin.class, PluginHolder.INSTANCE);
        PluginManager.registerService(IThingMqttPlugin.class, PluginHolder.INSTANCE);
        PluginManager.registerService(IAppTorleVoPlugin.class, TorleVoPlugin.INSTANCE);
        // A single instance is registered under both user interfaces, so a login made through
        // getUserInstance is the same session that IBaseUser.getSid reports.
        user = new ThingSmartUser();
        PluginManager.registerService(IThingUserListenerPlugin.class, user);
        PluginManager.registerService(IBaseUser.class, user);
        PluginManager.registerService(IThingCallModule.class, new ThingCallModuleServiceImpl());
        PluginManager.registerService(IThingBlePlugin.class, PluginHolder.INSTANCE);
        ThingSmartSdk.init(application);
        // The remote config is fetched only after both base SDK inits, so the network client and
        // context are set before it runs.
        ThingConfig.refresh();
        PluginManager.registerService(IYuPlugin.class, YU_PLUGIN);
        YU_PLUGIN.init(application);
        PluginManager.registerService(IThingDeviceActivatorPlugin.class, PluginHolder.INSTANCE);
        // The LAN device cache becomes the hardware plugin before the hardware service starts on
        // the next line.
        PluginManager.registerService(IThingHardwarePlugin.class, LanDeviceCache.INSTANCE);
        HardwareManager.getInstance().startService(application);
        PluginManager.registerService(IThingLogPlugin.class, PluginHolder.INSTANCE);
    }

    /** The devices, groups, meshes and products that the SDK has loaded. */
    public static ThingHomeDataStore getDataInstance() {
        return DATA;
    }

    /** The user's session: login and logout mark it begun and ended. */
    public static ThingSmartUser getUserInstance() {
        // Null if init has not run yet.
        return user;
    }
}
