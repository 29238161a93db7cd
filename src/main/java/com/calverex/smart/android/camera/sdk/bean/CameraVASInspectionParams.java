/*
 * Public-field request bean passed to IThingIPCVAS.fetchInspectionDetailUrl. extInfo is a plain
 * Object, so any caller value can ride along.
 */
package com.calverex.smart.android.camera.sdk.bean;

/** Which inspection report's page; extInfo comes back with the answer. */
public class CameraVASInspectionParams {
    public String devId;
    public String spaceId;
    public String languageCode;
    /** 2 for a hybrid page. */
    public int hybridType;
    public long time;
    public String reportId;
    public Object extInfo;
}
