/*
 * Runs BWAdvProcessor against a CloudServer whose flash-data API answers a key and uuid for mac0
 * to mac10 and whose rcs API answers a region. Eleven advertisements go out as authorisation lists
 * of at most ten. Each device's key is cached by its address in lower case without colons. A
 * device whose random changes loses its key until the cloud answers again, and getRcs hands the
 * region to its callback.
 */
package com.calverex.sdk.ble.core.bw;

import static com.norrilor.smart_homes.CameraPanelActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calverex.smart.android.network.ThingSmartNetWork;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.bean.BWAdvData;
import com.calverex.smart.sdk.bean.BWFlashData;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class BWAdvProcessorTest {
    private static final String FLASH = "thing.m.device.bw.flash.data.get";
    private static CloudServer cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        JSONObject keys = new JSONObject();
        // Eleven devices, one more than a batch holds, so a second call must carry the last one.
        for (int i = 0; i < 11; i++) {
            keys.put("mac" + i, JSONObject.parseObject("{\"key\": \"k" + i + "\", \"uuid\": \"u" + i + "\"}"));
        }
        cloud = CloudServer.start("{\"thing.m.device.bw.rcs.get\": {\"result\": {\"region\": \"eu\"}}}");
        cloud.put(FLASH, "{\"result\": " + keys + "}");
    }

    @AfterClass
    public static void stopCloud() {
        cloud.close();
    }

    private static BWAdvData adv(int i, String random) {
        BWAdvData adv = new BWAdvData();
        // The index becomes the last address byte in hex, so device 10 has AA:BB:CC:DD:EE:0A and
        // is looked up as aabbccddee0a.
        adv.setAddress(String.format("AA:BB:CC:DD:EE:%02X", i));
        adv.setMac("mac" + i);
        adv.setRandom(random);
        adv.setSign("s" + i);
        return adv;
    }

    private static BWFlashData flash(String address) {
        // Gives null until the cloud's key for that address has been cached.
        return BWAdvProcessor.INSTANCE.getBWDataCache(address).getBWFlashData();
    }

    @Test
    public void advertisementsAreAuthorisedInBatchesAndTheirKeysCached() throws Exception {
        // Points the network layer, which all tests share, at this server.
        ThingSmartNetWork.setBaseUrl(cloud.url());
        for (int i = 0; i < 11; i++) {
            BWAdvProcessor.INSTANCE.process(adv(i, "r1"));
        }
        // Waits on device 10, whose key comes only with the second call.
        await(() -> flash("aabbccddee0a") != null);
        List<JSONObject> calls = cloud.calls(FLASH);
        assertEquals(2, calls.size());
        JSONArray first = calls.get(0).getJSONObject("postData").getJSONArray("authList");
        assertEquals(10, first.size());
        // Each authList entry carries the mac, random and sign of its advertisement.
        assertEquals(JSONObject.parseObject("{\"mac\": \"mac0\", \"random\": \"r1\", \"sign\": \"s0\"}"), first.getJSONObject(0));
        assertEquals(1, calls.get(1).getJSONObject("postData").getJSONArray("authList").size());
        assertEquals("k0", flash("aabbccddee00").getKey());
        assertEquals("u0", flash("aabbccddee00").getUuid());
        // Processing also starts a pre-control advertisement whose frame matches the one logged
        // for wake with twelve Fs.
        assertTrue(ShadowLog.getLogsForTag("BleWifiAdvPreControl").stream().anyMatch(l -> l.msg.contains("frame:06FFFFFFFFFFFF")));

        // A new random drops the old key until the cloud gives the new one.
        cloud.put(FLASH, "{\"result\": {\"mac0\": {\"key\": \"k0b\", \"uuid\": \"u0\"}}}");
        BWAdvProcessor.INSTANCE.process(adv(0, "r2"));
        // Right after process, the cached random is already the new one and the key is gone.
        assertNull(flash("aabbccddee00"));
        assertEquals("r2", BWAdvProcessor.INSTANCE.getBWDataCache("aabbccddee00").getBWAdvData().getRandom());
        await(() -> flash("aabbccddee00") != null);
        assertEquals("k0b", flash("aabbccddee00").getKey());

        List<Object> rcs = new ArrayList<>();
        BWAdvProcessor.INSTANCE.getRcs(new IThingDataCallback<JSONObject>() {
            public void onSuccess(JSONObject result) {
                rcs.add(result.getString("region"));
            }

            public void onError(String errorCode, String errorMessage) {
                rcs.add(errorCode);
            }
        });
        // onSuccess ran once with region eu, and onError did not run at all.
        assertEquals(List.of("eu"), rcs);
        assertEquals(1, cloud.calls("thing.m.device.bw.rcs.get").size());
    }
}
