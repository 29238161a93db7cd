/*
 * Keeps the details of one Matter pairing attempt in a process-wide singleton and reports them as
 * analytics events through the log plugin service. Callers fill the public fields while pairing
 * runs, call configStatStart when it begins, and finish with recordPairFailLog or
 * recordPairSuccessLog. Each of those sends up to two events: a detailed pairing record from
 * recordPairLog, then a shorter config statistic. Every reporting method returns quietly when no
 * IThingLogPlugin service is registered. Fields keep their values between attempts; this class
 * clears only the underlying error fields, and only on success.
 */
package com.calverex.sdk.matter.util;

import android.text.TextUtils;

import com.calverex.sdk.core.PluginManager;
import com.calverex.sdk.matterlib.ActivatorStatus;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.common.utils.SHA256Util;
import com.calverex.smart.interior.log.IThingLogPlugin;

import java.util.HashMap;

/**
 * One shared instance, so every pairing step writes to the same fields and the last writer wins.
 */
public enum RecordPairLog {
    INSTANCE;
    /**
     * Event identifiers passed to IThingLogPlugin.event: the first is used only by recordPairLog,
     * the other three by the start, failure and success statistic methods.
     */
    public static final String THING_EVENT_MATTER_CONFIG = "thing_0rlyug2zguo5sgjyuqqkktyinin36oba";
    public static final String THING_EVENT_WIFI_CONFIG_START = "bc78b0af622a504d8d1d7dc12bf84f0c";
    public static final String THING_EVENT_WIFI_CONFIG_FAILURE = "f22f53893cedc95aa34844b792f341ba";
    public static final String THING_EVENT_WIFI_CONFIG_SUCCESS = "3c99d3ab3debaf41d896296b490d2a85";

    public String deviceUuid;
    public String productId;
    public int discriminator;
    public boolean isThingDevice;
    public String vendorId;
    public String token;
    public String payloadString;
    /**
     * Sent as "type" in every statistic event; updateStatType switches it between its two values.
     */
    private String statType = "wifi_config_matter_1";
    /**
     * Reported unchanged as "starttime", next to an endTime in seconds, so it should be set in
     * seconds for the two to be comparable.
     */
    public long start;
    public String deviceKind = "unknown";
    public String multipleFabric = "0";
    public String underErrorCode;
    public String underErrorMsg;
    public long vendorBelong = 0;

    /**
     * Synchronized like the other statistic methods, so one event map is filled from fields while
     * no other synchronized call runs.
     */
    public synchronized void configStatStart() {
        IThingLogPlugin plugin = PluginManager.service(IThingLogPlugin.class);
        if (plugin == null) {
            return;
        }

        HashMap<String, Object> map = new HashMap<>();
        map.put("type", statType);
        map.put("token", token);
        // Milliseconds here and in the fail and success events, unlike the seconds that
        // recordPairLog uses.
        map.put("beginTime", System.currentTimeMillis());
        plugin.event(THING_EVENT_WIFI_CONFIG_START, map);
    }

    private synchronized void configStatFail(String errorCode, String errorMessage) {
        IThingLogPlugin plugin = PluginManager.service(IThingLogPlugin.class);
        if (plugin == null) {
            return;
        }

        HashMap<String, Object> map = new HashMap<>();
        map.put("endTime", System.currentTimeMillis());
        map.put("type", statType);
        map.put("result", "failure");
        // The step is read from the static ActivatorStatus.pairStep at send time, so it reflects
        // whatever step was last stored there.
        map.put("step", ActivatorStatus.pairStep);
        map.put("errorMsg", errorMessage);
        map.put("errorCode", errorCode);
        map.put("token", token);
        map.put("isThingDevice", isThingDevice);
        // Without a deviceUuid, the id is built from vendor, product and discriminator: vendorId
        // "4660", productId "22136", discriminator 3840 gives "4660_22136_3840"; a null vendorId
        // or productId appears as the text "null".
        map.put("uuid", !TextUtils.isEmpty(deviceUuid) ? deviceUuid : vendorId + "_" + productId + "_" + discriminator);
        map.put("deviceKind", deviceKind);
        plugin.event(THING_EVENT_WIFI_CONFIG_FAILURE, map);
    }

    private synchronized void configStatSuccess() {
        IThingLogPlugin plugin = PluginManager.service(IThingLogPlugin.class);
        if (plugin == null) {
            return;
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("result", "success");
        map.put("type", statType);

        map.put("token", token);
        map.put("uuid", !TextUtils.isEmpty(deviceUuid) ? deviceUuid : vendorId + "_" + productId + "_" + discriminator);
        map.put("deviceKind", deviceKind);
        map.put("isThingDevice", isThingDevice);
        map.put("endTime", System.currentTimeMillis());
        plugin.event(THING_EVENT_WIFI_CONFIG_SUCCESS, map);
    }

    /**
     * Builds the detailed pairing record that both public finish methods send before their
     * statistic event.
     */
    private void recordPairLog(String errorCode, String errorMsg, String result) {
        IThingLogPlugin plugin = PluginManager.service(IThingLogPlugin.class);
        if (plugin == null) {
            return;
        }
        // pairId is the hash of whole seconds joined with the token, e.g. seconds 1000 and token
        // "abc" hash "1000abc", so two calls with the same token in the same second produce the
        // same pairId.
        String uuid = (System.currentTimeMillis() / 1000L) + token;
        String pairId = SHA256Util.getBase64Hash(uuid);
        L.i("RecordPairLog", "pairId: " + pairId);

        HashMap<String, Object> map = new HashMap<>();
        map.put("pairId", pairId);
        map.put("token", token);
        map.put("deviceKind", deviceKind);
        map.put("multipleFabric", multipleFabric);
        map.put("payloadString", payloadString);
        map.put("vendorId", vendorId);
        map.put("productId", productId);
        map.put("starttime", start);
        map.put("endTime", System.currentTimeMillis() / 1000L);
        map.put("result", result);
        map.put("step", ActivatorStatus.pairStep);
        map.put("errorCode", errorCode);
        map.put("errorMsg", errorMsg);
        map.put("underErrorCode", underErrorCode);
        map.put("underErrorMsg", underErrorMsg);
        map.put("vendorBelong", vendorBelong);
        // token and setup payload are kept out of the log output
        HashMap<String, Object> logMap = new HashMap<>(map);
        logMap.remove("token");
        logMap.remove("payloadString");
        L.d("RecordPairLog", logMap.toString());
        // The full map, token and payload included, is what the plugin receives; only the debug
        // log uses the reduced copy.
        plugin.event(THING_EVENT_MATTER_CONFIG, map);
    }

    /**
     * The detailed record goes out first, then the failure statistic; both read the same error
     * code and message.
     */
    public void recordPairFailLog(String errorCode, String errorMsg) {
        recordPairLog(errorCode, errorMsg, "failure");
        configStatFail(errorCode, errorMsg);

    }

    public void recordPairSuccessLog() {
        // Clears underlying errors left over from an earlier failure so they do not appear in the
        // success record.
        underErrorCode = null;
        underErrorMsg = null;
        // Success sends empty strings for the error code and message, not null.
        recordPairLog("", "", "success");
        configStatSuccess();
    }

    /**
     * True selects "wifi_config_matter_1", false "wifi_config_matter_2"; it affects only the
     * statistic events, not recordPairLog.
     */
    public void updateStatType(boolean isWifi) {
        statType = isWifi ? "wifi_config_matter_1" : "wifi_config_matter_2";
    }

}
