/*
 * Declares two asynchronous URL fetches, one for an inspection report's page and one for a service
 * category's page. Each takes a params bean and an OperationCallBack.
 */
package com.calverex.smart.android.camera.sdk.api;

import com.calverex.smart.android.camera.sdk.bean.CameraVASInspectionParams;
import com.calverex.smart.android.camera.sdk.bean.CameraVASParams;
import com.calverex.smart.camera.camerasdk.thingplayer.callback.OperationCallBack;

/** The web pages of a camera's value-added services: each answers its URL, or an error code. */
public interface IThingIPCVAS {
    void fetchInspectionDetailUrl(CameraVASInspectionParams params, OperationCallBack callBack);

    void fetchValueAddedServiceUrl(CameraVASParams params, OperationCallBack callBack);
}
