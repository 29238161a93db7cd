/*
 * Besides success and error, it reports a failed device attestation, passing devicePtr as a long
 * and two error codes.
 */
package com.calverex.smart.sdk.api;

import com.calverex.smart.sdk.bean.DeviceBean;

/** What the caller of a Matter commissioning hears: one success or one error. */
public interface MatterActivatorCallback {
    void onError(String errorCode, String errorMessage);

    void onActivatorSuccess(DeviceBean deviceBean);

    void onDeviceAttestationFailed(long devicePtr, long errorCode, int code);
}
