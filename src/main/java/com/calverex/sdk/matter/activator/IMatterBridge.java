/*
 * Lets an outside commissioner connect a device through connectDevice, then takes back the app's
 * commissioning result: an error code, or the node id once commissioning is done.
 */
package com.calverex.sdk.matter.activator;

import android.content.Context;

import com.calverex.sdk.matter.api.IMatterSupportCallback;
import com.calverex.smart.sdk.api.IResultCallback;
import com.calverex.smart.sdk.bean.ConnectDeviceBuilder;

/** A commissioner outside the app that connects devices and hands them to the app to commission. */
public interface IMatterBridge {
    void connectDevice(Context context, ConnectDeviceBuilder builder, IMatterSupportCallback callback);

    void sendCommissioningError(String code, IResultCallback callback);

    void sendCommissioningComplete(String nodeId, IResultCallback callback);
}
