/*
 * Callbacks for a doorbell call's life: it is received along with its DeviceBean, then answered
 * here or by another, refused, hung up, or canceled by the device or by time-out. Each callback
 * gets the call's model.
 */
package com.calverex.smart.android.camera.sdk.callback;

import com.calverex.smart.android.camera.sdk.bean.ThingDoorBellCallModel;
import com.calverex.smart.sdk.bean.DeviceBean;

/** Hears what happens to doorbell calls. */
public interface ThingSmartDoorBellObserver {
    void doorBellCallDidReceivedFromDevice(ThingDoorBellCallModel callModel, DeviceBean deviceBean);

    void doorBellCallDidAnsweredByOther(ThingDoorBellCallModel callModel);

    void doorBellCallDidHangUp(ThingDoorBellCallModel callModel);

    /** timeOut: the call rang out, rather than the device canceling it. */
    void doorBellCallDidCanceled(ThingDoorBellCallModel callModel, boolean timeOut);

    void doorBellCallDidAnswered(ThingDoorBellCallModel callModel);

    void doorBellCallDidRefuse(ThingDoorBellCallModel callModel);
}
