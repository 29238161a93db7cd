/*
 * Success gives a device pointer; failure gives the node id and an error text.
 */
package com.calverex.sdk.matter.api;

/** Hears an operational session to a node open, with its device pointer, or fail. */
public interface ConnectedDeviceCallback {
    void onDeviceConnected(long devicePointer);

    void onConnectionFailure(long nodeId, String error);
}
