/*
 * Hook installed through IThingIPCDoorBellManager.set43MsgIntercept for protocol 43 pushes.
 */
package com.calverex.smart.android.camera.sdk.api;

import com.calverex.smart.android.camera.api.bean.CameraPushDataBean;

/** May drop a ring push before it becomes a call: true drops it. */
public interface IThingIPCDoorBellMsgIntercept {
    boolean intercept(CameraPushDataBean pushBean);
}
