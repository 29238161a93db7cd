/*
 * Registers or removes the outside Matter bridge. For a device id, it checks whether a Thread
 * device can join Matter or attaches it, and answers through IThingDataCallback.
 */
package com.calverex.sdk.matter.activator;

import com.calverex.smart.sdk.api.IThingDataCallback;

/** The SDK's Matter support: an outside commissioner, and Thread devices attached over BLE. */
public interface IMatterSupport {
    void registerMatterSupportBridge(IMatterBridge bridge);

    void unregisterMatterSupportBridge();

    void attachThreadDeviceToMatter(String deviceId, IThingDataCallback<String> callback);

    void isThreadDeviceCanAttachedToMatter(String deviceId, IThingDataCallback<Boolean> callback);
}
