/*
 * Plugin giving the device layer's services. It offers the device list manager, a factory for one
 * device object per id, the MQTT channel, the device list cache, the event center, device models
 * and the batch execution manager. getMqttChannelInstance is the method that ExecuteResults uses,
 * through the plugin registry, to reach the MQTT channel.
 */
package com.calverex.smart.interior.api;

import android.content.Context;

import com.calverex.smart.home.sdk.BatchExecutionManager;
import com.calverex.smart.home.sdk.DeviceEventCenter;
import com.calverex.smart.home.sdk.ThingHomeDataStore;
import com.calverex.smart.home.sdk.ThingSmartDevice;
import com.calverex.smart.interior.mqtt.IThingMqttServer;
import com.calverex.smart.sdk.api.IThingDevice;
import com.calverex.smart.sdk.api.IThingDeviceListManager;

public interface IThingDevicePlugin {
    IThingDeviceListManager getThingSmartDeviceInstance();

    /**
     * Builds the device object for one device id.
     */
    IThingDevice newDeviceInstance(String devId);

    /**
     * The channel that ExecuteResults' getMqttChannelInstance returns.
     */
    IThingMqttServer getMqttChannelInstance();

    ThingHomeDataStore getDevListCacheManager();

    DeviceEventCenter getEventCenter();

    /** The device's model, which a Zigbee gateway's scenes go through. */
    ThingSmartDevice getDevModel(Context context, String devId);

    BatchExecutionManager getBatchExecutionManager();
}
