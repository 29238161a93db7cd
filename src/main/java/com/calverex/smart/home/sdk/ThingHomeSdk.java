package com.calverex.smart.home.sdk;

import android.app.Application;

import com.calverex.sdk.core.PluginManager;
import com.calverex.smart.android.hardware.LanDeviceCache;
import com.calverex.smart.android.network.ThingSmartNetWork;
import com.calverex.smart.interior.api.IAppTorleVoPlugin;
import com.calverex.smart.interior.api.IThingBlePlugin;
import com.calverex.smart.interior.api.IThingBlueMeshPlugin;
import com.calverex.smart.interior.api.IThingDeviceActivatorPlugin;
import com.calverex.smart.interior.api.IThingDevicePlugin;
import com.calverex.smart.interior.api.IThingGroupPlugin;
import com.calverex.smart.interior.api.IThingHardwarePlugin;
import com.calverex.smart.interior.api.IThingHomePlugin;
import com.calverex.smart.interior.api.IThingMqttPlugin;
import com.calverex.smart.interior.log.IThingLogPlugin;
import com.calverex.smart.sdk.ThingBaseSdk;

import app.torlevo.PluginHolder;
import app.torlevo.TorleVoPlugin;

/** The SDK's entry: the app starts it once, from its Application. */
public final class ThingHomeSdk {
    private static final ThingHomeDataStore DATA = new ThingHomeDataStore();

    private ThingHomeSdk() {
    }

    /** Sets the context and the cloud's base URL, and registers the SDK's own plugins. */
    public static void init(Application application, String cloudBaseUrl) {
        ThingBaseSdk.init(application);
        ThingSmartNetWork.init(application, cloudBaseUrl);
        PluginManager.registerService(IThingDevicePlugin.class, PluginHolder.INSTANCE);
        PluginManager.registerService(IThingHomePlugin.class, PluginHolder.INSTANCE);
        PluginManager.registerService(IThingGroupPlugin.class, PluginHolder.INSTANCE);
        PluginManager.registerService(IThingBlueMeshPlugin.class, PluginHolder.INSTANCE);
        PluginManager.registerService(IThingMqttPlugin.class, PluginHolder.INSTANCE);
        PluginManager.registerService(IAppTorleVoPlugin.class, TorleVoPlugin.INSTANCE);
        PluginManager.registerService(IThingBlePlugin.class, PluginHolder.INSTANCE);
        PluginManager.registerService(IThingDeviceActivatorPlugin.class, PluginHolder.INSTANCE);
        PluginManager.registerService(IThingHardwarePlugin.class, LanDeviceCache.INSTANCE);
        PluginManager.registerService(IThingLogPlugin.class, PluginHolder.INSTANCE);
    }

    /** The devices, groups, meshes and products that the SDK has loaded. */
    public static ThingHomeDataStore getDataInstance() {
        return DATA;
    }
}
