/*
 * Operations of a channel that shares device states between apps on one mesh. Subscribing and
 * syncing bring other apps' states in, reporting data points and online changes sends this app's
 * states out, and node queries ask which peers reach a device.
 */
package com.calverex.sdk.yu.api;

import java.util.Map;
import java.util.Set;

/** The Yu channel: devices' states between the apps that share a mesh. */
public interface IYuChannel {
    void release();

    /** Subscribes the mesh devices again and asks the other apps for their states. */
    void subscribeAndSync();

    void subscribe(String devId);

    void subscribe(String meshId, Set<String> devIds);

    boolean isSubscribed(String id);

    /** Asks the other apps for the device's state. */
    void sync(String devId);

    void reportDps(String devId, String dps, Map<String, Long> dpsTime);

    void onlineStatusChanged(String devId, boolean online, String dps);

    void sendYuState(String devId, int dp);

    void removeLocal(String devId);

    boolean isLocalOnline(String devId);

    /** The device is reached locally now, no longer through another app. */
    void offlineYuAndAddLocalDevice(String devId);

    /**
     * The answer comes through the listener, which also gets back the device id it was asked for.
     */
    void queryOtherNodes(String devId, IYuNodeQueryListener listener);

    /** Whether another app reaches the device and reports it online. */
    boolean isYuOnline(String devId);
}
