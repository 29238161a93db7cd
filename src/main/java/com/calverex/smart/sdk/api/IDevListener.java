/*
 * None of the five methods has a default, so every implementer must write all of them.
 */
package com.calverex.smart.sdk.api;

/** Hears what happens to one device. */
public interface IDevListener {
    /** dpStr: the reported dps as JSON by dp id. */
    void onDpUpdate(String devId, String dpStr);

    void onRemoved(String devId);

    void onStatusChanged(String devId, boolean online);

    void onNetworkStatusChanged(String devId, boolean status);

    void onDevInfoUpdate(String devId);
}
