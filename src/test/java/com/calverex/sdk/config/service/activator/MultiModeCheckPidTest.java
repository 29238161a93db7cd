/*
 * Checks MultiModeCheckPid against a CloudServer whose product-info API answers a product id and
 * name, and checks the MAC and uuid set of MultiActivatorHelp. getProductInfoWithCallback sends
 * the bean's address as mac and the uuid of the stored device that has the bean's devId. It then
 * passes the cloud's answer to its callback.
 */
package com.calverex.sdk.config.service.activator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.calverex.smart.android.network.ThingSmartNetWork;
import com.calverex.smart.home.sdk.ThingHomeSdk;
import com.calverex.smart.home.sdk.bean.ConfigProductInfoBean;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.bean.DeviceBean;
import com.calverex.smart.sdk.bean.MultiModeActivatorBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class MultiModeCheckPidTest {
    private static final String API = "smartlife.m.product.info.get";

    @Test
    public void productInfoIsAskedOnlyThroughTheCallbackPastTheCutoffAndTheBatchKeepsDevices() throws Exception {
        try (CloudServer cloud = CloudServer.start("{\"" + API + "\": {\"result\": {\"productId\": \"wifi-pid\", \"name\": \"Plug\"}}}")) {
            ThingSmartNetWork.setBaseUrl(cloud.url());
            DeviceBean plug = new DeviceBean();
            plug.devId = "plug-7";
            plug.uuid = "uuid-7";
            // The bean carries no uuid, so the uuid in the request can come only from this stored
            // device.
            ThingHomeSdk.getDataInstance().putDeviceBean(plug);
            MultiModeActivatorBean bean = new MultiModeActivatorBean();
            bean.devId = "plug-7";
            bean.mac = "aa:bb:cc:dd:ee:ff";
            // The request's mac comes from this address, in lower case without colons, not from
            // the mac field.
            bean.address = "AA:BB:CC:00:11:22";
            // The callback gets the cloud's product id, not this one.
            bean.productId = "ble-pid";
            MultiModeCheckPid.INSTANCE.getProductInfo(bean);
            List<String> heard = new ArrayList<>();
            MultiModeCheckPid.INSTANCE.getProductInfoWithCallback(bean, new IThingDataCallback<ConfigProductInfoBean>() {
                public void onSuccess(ConfigProductInfoBean info) {
                    heard.add(info.getProductId() + " " + info.getName());
                }

                public void onError(String code, String message) {
                    heard.add("error " + code);
                }
            });
            // Waits up to about five seconds, idling the main looper between tries, until the
            // callback has answered.
            for (int i = 0; i < 500 && heard.isEmpty(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("wifi-pid Plug", heard.get(0));
            // The date check of getProductInfo holds: only the callback's request went out.
            assertEquals(1, cloud.calls(API).size());
            JSONObject sent = cloud.calls(API).get(0).getJSONObject("postData");
            assertEquals("aabbcc001122", sent.getString("mac"));
            assertEquals("uuid-7", sent.getString("uuid"));
        }

        MultiActivatorHelp batch = MultiActivatorHelp.INSTANCE;
        MultiModeActivatorBean byMac = new MultiModeActivatorBean();
        byMac.mac = "aabbccddeeff";
        // A bean without a uuid goes in by MAC, and the stored bare lower-case MAC is found when
        // asked in upper case with colons.
        batch.putUuidOrMacInSet(byMac);
        MultiModeActivatorBean byUuid = new MultiModeActivatorBean();
        byUuid.uuid = "uuid-8";
        byUuid.mac = "11:22:33:44:55:66";
        batch.putUuidOrMacInSet(byUuid);
        assertTrue(batch.isMacInSet("AA:BB:CC:DD:EE:FF"));
        assertTrue(batch.isUuidInSet("uuid-8"));
        // A bean that has a uuid goes in by uuid only, so its MAC is not in the set.
        assertFalse(batch.isMacInSet("11:22:33:44:55:66"));
        batch.clearMacOrUuidSet();
        // clearMacOrUuidSet empties the uuid set as well.
        assertFalse(batch.isUuidInSet("uuid-8"));
    }
}
