/*
 * Sends one configuration event through CfgEventAnalysisImpl to a local server that answers the
 * real-time log API with true. It then reads back the event the server recorded. The answer comes
 * on the main looper, so the test polls it the same way HomeCacheModelTest.await does.
 */
package com.calverex.sdk.log.cfgLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calverex.smart.android.network.Business;
import com.calverex.smart.android.network.ThingSmartNetWork;
import com.calverex.smart.android.network.http.BusinessResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class CfgEventAnalysisImplTest {
    @Test
    public void anEventGoesToTheCloudLogWithItsTimeAttributesAndSession() throws Exception {
        try (CloudServer cloud = CloudServer.start("{\"m.hades.app.real.time.log\": {\"result\": true}}")) {
            ThingSmartNetWork.setBaseUrl(cloud.url());
            Map<String, Object> attributes = new HashMap<>();
            attributes.put("cfg_timestamp", 1700000000000L);
            attributes.put("step", "ap_connected");
            List<Object> heard = new ArrayList<>();
            // The event is given tag ap_config and an attribute map; the listener records either
            // the result or the failure's error code.
            CfgEventAnalysisImpl.INSTANCE.event("ap_config", "step", attributes, new Business.ResultListener<Boolean>() {
                public void onFailure(BusinessResponse response, Boolean result, String api) {
                    heard.add("failure " + response.getErrorCode());
                }

                public void onSuccess(BusinessResponse response, Boolean result, String api) {
                    heard.add(result);
                }
            });
            // Up to 500 rounds of 10 ms, running the main looper each time; if nothing arrives,
            // heard.get(0) fails the test.
            for (int i = 0; i < 500 && heard.isEmpty(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(true, heard.get(0));
            // The request's postData holds the logs as a JSON array in text form, and its first
            // entry is the event.
            JSONObject event = JSON.parseArray(cloud.calls("m.hades.app.real.time.log").get(0).getJSONObject("postData")
                    .getString("logs")).getJSONObject(0);
            assertEquals("ap_config", event.getString("eventTag"));
            // The cfg_timestamp attribute becomes the event's timestamp, as a string, and is taken
            // out of the attributes.
            assertEquals("1700000000000", event.getString("timestamp"));
            assertEquals("ap_connected", event.getJSONObject("attributes").getString("step"));
            assertFalse(event.getJSONObject("attributes").containsKey("cfg_timestamp"));
            // The session id is the app start id from CfgStartSessionTool, and the event id is 32
            // characters long.
            assertEquals(CfgStartSessionTool.getInstance().getAppStartId(), event.getJSONObject("infos").getString("sessionID"));
            assertEquals(32, event.getString("eventID").length());
        }
    }
}
