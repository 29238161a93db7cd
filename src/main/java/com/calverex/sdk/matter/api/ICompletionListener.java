/*
 * Reports each commissioning event: certificate sent, completion with a code, attestation failure,
 * vendor and product ids read with their endpoints, or an error.
 */
package com.calverex.sdk.matter.api;

/** Hears one commissioning's events. */
public interface ICompletionListener {
    /** The node has its operational certificate. */
    void onSendNOC(long nodeId);

    void onCommissioningComplete(long nodeId, int code);

    void onError(String errorCode, String errorMsg);

    void onDeviceAttestationFailed(long nodeId, long errorCode, int code);

    void onReadCommissioningInfo(int vendorId, int productId, int wifiEndpointId, int threadEndpointId);
}
