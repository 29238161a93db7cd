/*
 * Public-field request bean passed to IThingIPCVAS.fetchValueAddedServiceUrl, where categoryCode
 * selects which service's page is fetched.
 */
package com.calverex.smart.android.camera.sdk.bean;

/** Which service's page, for which device and space; extInfo comes back with the answer. */
public class CameraVASParams {
    public String devId;
    public String spaceId;
    public String languageCode;
    /** security_cloud_service, ai_service, traffic_service or ai_inspection_service. */
    public String categoryCode;
    /** 2 for a hybrid page. */
    public int hybridType;
    public Object extInfo;
}
