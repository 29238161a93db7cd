/*
 * Sits between a home load and its caller. On success it turns the home into JSON at once, queues
 * the write to preferences on the single thread, and then hands the home on. Failures pass through
 * and save nothing. A null caller callback is allowed; then only the save happens.
 */
package com.calverex.sdk.home;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calverex.smart.android.base.utils.PreferencesUtil;
import com.calverex.smart.android.common.task.ThingExecutor;
import com.calverex.smart.home.sdk.bean.HomeBean;

/** Hands a home loaded from the cloud to the caller, and keeps it as the home's local detail. */
public class HomeDetailCallbackAdapter implements HomeOperationCallback<HomeBean> {
    public static final String HOME_DETAIL_KEY = "s_home_detail";
    private final HomeOperationCallback<HomeBean> callback;

    public HomeDetailCallbackAdapter(HomeOperationCallback<HomeBean> callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(HomeBean home) {
        // Serialized here, before the write is queued, so the saved JSON is the home as it was at
        // success; DisableCircularReferenceDetect writes shared objects in full instead of as
        // fastjson's $ref links.
        String json = JSON.toJSONString(home, SerializerFeature.DisableCircularReferenceDetect);
        // Stored under HOME_DETAIL_KEY plus the home id; for example, home 42 goes under
        // "s_home_detail42".
        ThingExecutor.getInstance().executeSingleThread(() -> PreferencesUtil.set(HOME_DETAIL_KEY + home.getHomeId(), json));
        if (callback != null) {
            callback.onSuccess(home);
        }
    }

    @Override
    public void onFailure(String errorCode, String errorMessage) {
        if (callback != null) {
            callback.onFailure(errorCode, errorMessage);
        }
    }
}
