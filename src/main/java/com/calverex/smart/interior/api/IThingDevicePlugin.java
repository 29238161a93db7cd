package com.calverex.smart.interior.api;

import com.calverex.smart.home.sdk.ThingHomeDataStore;
import com.calverex.smart.interior.mqtt.IThingMqttServer;
import com.calverex.smart.sdk.api.IThingDevice;
import com.calverex.smart.sdk.api.IThingDeviceListManager;

public interface IThingDevicePlugin {
    IThingDeviceListManager getThingSmartDeviceInstance();

    IThingDevice newDeviceInstance(String devId);

    IThingMqttServer getMqttChannelInstance();

    ThingHomeDataStore getDevListCacheManager();
}
