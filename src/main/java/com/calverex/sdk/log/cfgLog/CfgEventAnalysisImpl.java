/*
 * Builds one analytics event record and sends it to the server as a one-element JSON array through
 * CfgLogStatBusiness.reportLog. The outcome is forwarded to an optional caller listener. The short
 * overload passes fullInfo false and no infos, so device parameters come from
 * CfgPhoneInfo.getInfo(false). The long overload gives the record a fresh id and a timestamp, adds
 * the app start session id to its device parameters, and serializes it with fastjson.
 */
package com.calverex.sdk.log.cfgLog;

import com.alibaba.fastjson.JSON;
import com.calverex.smart.android.network.Business;
import com.calverex.smart.android.network.http.BusinessResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * INSTANCE is the only constant, so every call shares the one CfgLogStatBusiness below.
 */
public enum CfgEventAnalysisImpl {
    INSTANCE;

    private static final String TAG = "EventAnalysisImpl";
    private final CfgLogStatBusiness cfgLogStatBusiness = new CfgLogStatBusiness();

    /**
     * 事件上报
     *
     * @param eventTag   事件标签
     * @param eventName  事件名称
     * @param attributes 需要上传到服务器的内容
     * @param listener   结果回调
     */
    public void event(String eventTag, String eventName, Map<String, Object> attributes, Business.ResultListener<Boolean> listener) {
        event(eventTag, eventName, false, attributes, null, listener);
    }

    /**
     * 事件上报
     *
     * @param eventTag   事件标签
     * @param eventName  事件名称
     * @param fullInfo   上报全量/精简设备信息
     * @param attributes 需要上传到服务器的内容
     * @param infos      设备参数
     * @param listener   结果回调
     */
    public void event(String eventTag, String eventName, boolean fullInfo, Map<String, Object> attributes, Map<String, Object> infos, Business.ResultListener<Boolean> listener) {
        // A null map becomes an empty one, so the containsKey and setAttributes calls below need
        // no null check.
        if (attributes == null) {
            attributes = new HashMap<>(12);
        }
        CfgBigData cfgBigData = new CfgBigData();
        cfgBigData.setEventID(createUUID());
        cfgBigData.setEventTag(eventTag);
        cfgBigData.setEvent(eventName);
        // A caller-supplied "cfg_timestamp" overrides the clock and is removed from the caller's
        // map, so it is sent only as the record timestamp; e.g. {cfg_timestamp=1700, k=v} gives
        // timestamp "1700" and attributes {k=v}. A null value under that key becomes the text
        // "null".
        if (attributes.containsKey("cfg_timestamp")) {
            String timestamp = String.valueOf(attributes.remove("cfg_timestamp"));
            cfgBigData.setTimestamp(timestamp);
        } else {
            cfgBigData.setTimestamp(String.valueOf(System.currentTimeMillis()));
        }
        cfgBigData.setAttributes(attributes);
        // When infos is supplied, fullInfo is ignored and the caller's own map receives the
        // sessionID entry.
        if (infos == null) {
            infos = CfgPhoneInfo.getInfo(fullInfo);
        }
        infos.put("sessionID", CfgStartSessionTool.getInstance().getAppStartId());
        cfgBigData.setInfos(infos);

        List<CfgBigData> bigDatas = new ArrayList<>();
        bigDatas.add(cfgBigData);
        String json = JSON.toJSONString(bigDatas);
        // The wrapper lets listener be null and passes each result through unchanged.
        cfgLogStatBusiness.reportLog(json, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (listener != null) {
                    listener.onFailure(bizResponse, bizResult, apiName);
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (listener != null) {
                    listener.onSuccess(bizResponse, bizResult, apiName);
                }
            }
        });

    }


    /**
     * A random UUID with its four hyphens stripped, leaving 32 hex characters, used as the event
     * id.
     */
    public static String createUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

}
