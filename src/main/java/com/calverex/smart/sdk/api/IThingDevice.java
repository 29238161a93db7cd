/*
 * Sends dps either as a JSON map by dp id or as one dp by its code. These calls, unbinding and
 * infrared sending all answer through IResultCallback, so success carries no data.
 */
package com.calverex.smart.sdk.api;

/** Control of one device. */
public interface IThingDevice {
    /** Sends dp values, as JSON by dp id, to the device. */
    void publishDps(String dps, IResultCallback callback);

    /** Sends one dp value, named by its dp code in the device's schema. */
    void publishDps(String dpCode, Object value, IResultCallback callback);

    /** Unbinds the device from its home. */
    void removeDevice(IResultCallback callback);

    /** Sends an action to the sub-device of an infrared gateway; reportDps is the state it reports after. */
    void infraredPublishDps(String subDevId, String actionDps, String reportDps, IResultCallback callback);

    void registerDevListener(IDevListener listener);

    /**
     * Takes no listener, unlike registerDevListener.
     */
    void unRegisterDevListener();
}
