/*
 * Asks the cloud for the page of a camera service. Each request carries the hybrid flag, space,
 * device, extra and language, and answers through an IThingResultCallback.
 */
package com.calverex.smart.camera.ipccamerasdk.cloud;

import com.alibaba.fastjson.JSONObject;
import com.calverex.smart.home.sdk.callback.IThingResultCallback;

/** The cloud's camera pages: each answers the page's {type, url}. */
public interface IThingCloudCamera {
    /**
     * reportId and time are sent on top of the common fields.
     */
    void getVideoCheckUrlConfig(String reportId, long time, boolean hybrid, String spaceId, String devId, String extra, String lang, IThingResultCallback<JSONObject> callback);

    void getCloudStorageUrlConfig(boolean hybrid, String spaceId, String devId, String extra, String lang, IThingResultCallback<JSONObject> callback);

    void getValueAddServiceUrlConfig(boolean hybrid, String bizCode, String categoryCode, String spaceId, String devId, String extra, String lang, IThingResultCallback<JSONObject> callback);
}
