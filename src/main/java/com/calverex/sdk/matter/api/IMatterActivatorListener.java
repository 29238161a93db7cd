/*
 * Success hands over the activated device's bean; failure gives an error code and message.
 */
package com.calverex.sdk.matter.api;

import com.calverex.smart.sdk.bean.DeviceBean;

/** Hears how a Matter device's cloud activation ended. */
public interface IMatterActivatorListener {
    void onError(String errorCode, String errorMsg);

    void onActivatorSuccess(DeviceBean deviceBean);
}
