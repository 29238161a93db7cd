/*
 * Gives every plain IDevListener method except onRemoved an empty default. An implementer
 * therefore writes only the three richer methods and onRemoved, and calls to the plain forms do
 * nothing.
 */
package com.calverex.smart.sdk.api;

import java.util.Map;

/**
 * A device listener that also hears added devices, and each change's dp times and source
 * (DeviceEventCenter's SOURCE_*). It is told the change in these forms only.
 */
public interface IDevExtendListener extends IDevListener {
    /**
     * dpsTime holds each reported dp's time, by dp id.
     */
    void onDpUpdate(String devId, String dps, Map<String, Long> dpsTime, int source);

    void onStatusChanged(String devId, boolean online, int source);

    void onAdded(String devId);

    @Override
    default void onDpUpdate(String devId, String dpStr) {
    }

    @Override
    default void onStatusChanged(String devId, boolean online) {
    }

    @Override
    default void onNetworkStatusChanged(String devId, boolean status) {
    }

    @Override
    default void onDevInfoUpdate(String devId) {
    }
}
