/*
 * refresh fetches the whole config as one JSON object and swaps it in on success. path takes a
 * snapshot of one section, and valueString reads keys from that snapshot with a default.
 */
package com.calverex.smart.android.tangram.api;

import com.alibaba.fastjson.JSONObject;
import com.calverex.smart.android.base.ApiParams;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.network.Business;
import com.calverex.smart.android.network.http.BusinessResponse;

/**
 * The SDK's remote config: values by path (such as "sdk:control") and key, fetched from the cloud
 * at the SDK's start. Until the cloud answers, each value is its default.
 */
public final class ThingConfig {
    public static final String API_CONFIG = "thing.m.sdk.config.get";
    /**
     * Volatile, so the replacement made in refresh on the main thread is seen by readers on other
     * threads. A failed refresh keeps the previous object.
     */
    private static volatile JSONObject config = new JSONObject();
    private final JSONObject values;

    private ThingConfig(JSONObject values) {
        this.values = values;
    }

    public static void refresh() {
        new Business().asyncRequest(new ApiParams(API_CONFIG, "1.0"), JSONObject.class, new Business.ResultListener<JSONObject>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, JSONObject bizResult, String apiName) {
                L.w("ThingConfig", "config not loaded: " + bizResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, JSONObject bizResult, String apiName) {
                if (bizResult != null) {
                    // A null result leaves the previous config in place.
                    config = bizResult;
                }
            }
        });
    }

    public static ThingConfig path(String path) {
        // A missing section gives an empty object, so each key falls back to its default. An
        // instance keeps its section even after a later refresh.
        JSONObject values = config.getJSONObject(path);
        return new ThingConfig(values == null ? new JSONObject() : values);
    }

    /** A value that is itself an object comes as its JSON. */
    public String valueString(String key, String defaultValue) {
        String value = values.getString(key);
        return value == null ? defaultValue : value;
    }
}
