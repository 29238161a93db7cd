/*
 * Builds one cloud request per camera page and answers it through the caller's callback. params
 * fills the fields that all three requests share, under the API's name at version 1.0. Each public
 * method adds its own fields, and request sends the result without waiting and turns the network's
 * answer into onSuccess or onError.
 */
package com.calverex.smart.camera.ipccamerasdk.cloud;

import com.alibaba.fastjson.JSONObject;
import com.calverex.smart.android.base.ApiParams;
import com.calverex.smart.android.network.Business;
import com.calverex.smart.android.network.http.BusinessResponse;
import com.calverex.smart.home.sdk.callback.IThingResultCallback;

/** Asks the cloud for a camera's pages. */
public class ThingCloudCamera implements IThingCloudCamera {
    /**
     * The API names that the requests are sent under, one per page.
     */
    public static final String API_INSPECTION_URL = "thing.m.ipc.inspection.url.get";
    public static final String API_CLOUD_STORAGE_URL = "thing.m.ipc.cloud.storage.url.get";
    public static final String API_VALUE_ADDED_SERVICE_URL = "thing.m.ipc.value.added.service.url.get";

    @Override
    public void getVideoCheckUrlConfig(String reportId, long time, boolean hybrid, String spaceId, String devId, String extra, String lang, IThingResultCallback<JSONObject> callback) {
        ApiParams params = params(API_INSPECTION_URL, hybrid, spaceId, devId, extra, lang);
        params.putPostData("reportId", reportId);
        params.putPostData("time", time);
        request(params, callback);
    }

    @Override
    public void getCloudStorageUrlConfig(boolean hybrid, String spaceId, String devId, String extra, String lang, IThingResultCallback<JSONObject> callback) {
        request(params(API_CLOUD_STORAGE_URL, hybrid, spaceId, devId, extra, lang), callback);
    }

    @Override
    public void getValueAddServiceUrlConfig(boolean hybrid, String bizCode, String categoryCode, String spaceId, String devId, String extra, String lang, IThingResultCallback<JSONObject> callback) {
        ApiParams params = params(API_VALUE_ADDED_SERVICE_URL, hybrid, spaceId, devId, extra, lang);
        params.putPostData("bizCode", bizCode);
        params.putPostData("categoryCode", categoryCode);
        request(params, callback);
    }

    /**
     * Every request carries hybrid, spaceId, devId, extra and lang, so callers only add the fields
     * of their own API.
     */
    private static ApiParams params(String api, boolean hybrid, String spaceId, String devId, String extra, String lang) {
        ApiParams params = new ApiParams(api, "1.0", true);
        params.putPostData("hybrid", hybrid);
        params.putPostData("spaceId", spaceId);
        params.putPostData("devId", devId);
        params.putPostData("extra", extra);
        params.putPostData("lang", lang);
        return params;
    }

    /**
     * The callback must not be null, since both answers call it with no check. A failure passes on
     * the response's code and message, and a success passes the parsed JSON as it came.
     */
    private static void request(ApiParams params, IThingResultCallback<JSONObject> callback) {
        new Business().asyncRequest(params, new Business.ResultListener<JSONObject>() {
            @Override
            public void onFailure(BusinessResponse response, JSONObject result, String api) {
                callback.onError(response.getErrorCode(), response.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse response, JSONObject result, String api) {
                callback.onSuccess(result);
            }
        });
    }
}
