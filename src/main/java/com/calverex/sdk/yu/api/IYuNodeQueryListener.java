/*
 * Receives the answer to a node query for one device.
 */
package com.calverex.sdk.yu.api;

import java.util.List;

public interface IYuNodeQueryListener {
    /** The other apps that reach the device locally. */
    void onResult(String devId, List<String> nodes);
}
