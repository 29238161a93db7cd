/*
 * Dp updates say whether they came locally. Status changes arrive as two lists of ids together
 * with the gateway, and raw data arrives as a byte array.
 */
package com.calverex.smart.sdk.api.bluemesh;

import java.util.List;

/** Hears what happens to the devices of one mesh. */
public interface IMeshDevListener {
    void onDpUpdate(String nodeId, String dps, boolean isFromLocal);

    void onStatusChanged(List<String> online, List<String> offline, String gwId);

    void onNetworkStatusChanged(String devId, boolean status);

    void onRawDataUpdate(byte[] bytes);

    void onDevInfoUpdate(String devId);

    void onRemoved(String devId);
}
