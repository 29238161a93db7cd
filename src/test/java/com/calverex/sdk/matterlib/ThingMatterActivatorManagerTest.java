/*
 * Checks ThingMatterActivatorManager in four cases: an activation check by token, finding a Thread
 * sub-device by the uuid its gateway names, a control sent to a hub whose LAN link is gone, and a
 * Thread device query followed by its BLE link. setUp points the network at cloud and installs a
 * listener that appends to answers. Every test therefore reads its results and errors from that
 * one list. The manager is a single shared instance, so each setUp replaces the listener.
 */
package com.calverex.sdk.matterlib;

import static com.calverex.sdk.matterlib.MatterHome.await;
import static com.calverex.sdk.matterlib.MatterHome.cloud;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.hardware.enums.FrameTypeEnum;
import com.calverex.sdk.matter.api.IMatterActivatorListener;
import com.calverex.smart.android.ble.BleTransferLink;
import com.calverex.smart.android.device.ThingNetworkInterface;
import com.calverex.smart.android.hardware.LanDeviceCache;
import com.calverex.smart.android.network.ThingSmartNetWork;
import com.calverex.smart.home.sdk.ThingHomeSdk;
import com.calverex.smart.interior.device.bean.DeviceRespBean;
import com.calverex.smart.sdk.api.IResultCallback;
import com.calverex.smart.sdk.bean.DeviceBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThingMatterActivatorManagerTest extends MatterHome {
    /**
     * A new list for each test instance; the listener installed in setUp captures it.
     */
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void setUp() {
        ThingSmartNetWork.setBaseUrl(cloud.url());
        ThingMatterActivatorManager.getInstance().setListener(new IMatterActivatorListener() {
            public void onError(String errorCode, String errorMsg) {
                answers.add("error " + errorCode);
            }

            public void onActivatorSuccess(DeviceBean deviceBean) {
                answers.add(deviceBean);
            }
        });
    }

    @Test
    public void activeStatusIsCheckedByToken() throws Exception {
        // The token check lists sw7 as successful, so the manager then fetches sw7's details.
        cloud.put("thing.m.device.list.token", "{\"result\": {\"successDevices\": [{\"gwId\": \"sw7\"}], \"errorDevices\": []}}");
        cloud.put("thing.m.device.get", "{\"result\": {\"devId\": \"sw7\", \"productId\": \"pSw\"}}");

        ThingMatterActivatorManager.getInstance().checkDeviceActiveStatus("tok7");

        assertEquals("sw7", ((DeviceBean) await(answers)).devId);
        // The token given to checkDeviceActiveStatus is the one posted.
        assertEquals("tok7", cloud.calls("thing.m.device.list.token").get(0).getJSONObject("postData").getString("token"));

        answers.clear();
        // Only an error device this time; the manager must answer 3006.
        cloud.put("thing.m.device.list.token", "{\"result\": {\"successDevices\": [], \"errorDevices\": [{\"id\": \"sw8\", \"errorCode\": \"E1\"}]}}");
        ThingMatterActivatorManager.getInstance().checkDeviceActiveStatus("tok8");
        assertEquals("error 3006", await(answers));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // past the checker's timeout
        // A single answer after the 61 s advance shows the error ended the check, with no later
        // answer.
        assertEquals(1, answers.size());
    }

    @Test
    public void threadSubDeviceWhoseUuidTheGatewayNamesFirstIsReportedOnce() throws Exception {
        DeviceRespBean hub = new DeviceRespBean();
        hub.devId = "gw6";
        hub.localKey = "k6";
        ThingHomeSdk.getDataInstance().addDevList(Collections.singletonList(hub));
        // The sub-device list starts empty, so the first rounds find nothing.
        cloud.put("thing.m.device.sub.list", "{\"result\": []}");
        ThingNetworkInterface.Device lan = new ThingNetworkInterface.Device("gw6", "127.0.0.1", "k6", "3.5");
        lan.proAbility = 1;
        // The gateway answers every request with uuid-61 whatever its reqType, and no seq is
        // added, unlike hubOnLan.
        lan.firmware = request -> JSONObject.parseObject("{\"uuid\": \"uuid-61\"}");
        ThingNetworkInterface.addDevice(lan);
        MatterHome.settle();

        // Starts with a 10000 ms timeout.
        ThingMatterActivatorManager.getInstance().activateThreadSubDevice(new JSONObject(), "thread_network_params_req", "gw6", 10000, null);
        MatterHome.settle();
        // Now lists thr6 with uuid-61. The loop then advances 16 s (8 × 2 s), past the 10 s
        // timeout, so both later polls and the timeout must leave a single report.
        cloud.put("thing.m.device.sub.list", "{\"result\": [{\"devId\": \"thr6\", \"uuid\": \"uuid-61\"}]}");
        for (int i = 0; i < 8; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            MatterHome.settle();
        }

        assertEquals(1, answers.size());
        assertEquals("thr6", ((DeviceBean) answers.get(0)).devId);
    }

    @Test
    public void hubWhoseLanChannelDroppedIsNotifiedOverMqttThenGoesOffline() throws Exception {
        DeviceRespBean hub = new DeviceRespBean();
        hub.devId = "gw5";
        hub.localKey = "k5";
        ThingHomeSdk.getDataInstance().addDevList(Collections.singletonList(hub));
        // Puts the hub on the LAN first, so LanDeviceCache knows gw5, as asserted.
        ThingNetworkInterface.Device lan = MatterHome.hubOnLan("gw5", "k5", request -> new JSONObject());
        assertNotNull(LanDeviceCache.INSTANCE.getDevId("gw5"));
        List<JSONObject> overMqtt = new ArrayList<>();
        // Each request that reaches the hub over MQTT has its data recorded.
        MatterHome.answerOnMqtt("gw5", request -> {
            overMqtt.add(request.getJSONObject("data"));
            return new JSONObject();
        });
        JSONObject notification = new JSONObject();
        notification.put("command", "bind_thread_ble_notification");
        JSONObject request = new JSONObject();
        request.put("reqType", "matter_command");
        request.put("data", notification);

        // The LAN device is removed before sending, so the control has to go over MQTT.
        ThingNetworkInterface.removeDevice(lan);
        ThingMatterActivatorManager.sendNormalControl(hub, "matter_command", request, FrameTypeEnum.FRM_LAN_EXT_STREAM.getType(), new IResultCallback() {
            public void onError(String code, String error) {
                answers.add("error " + code);
            }

            public void onSuccess() {
                answers.add("sent");
            }
        });

        assertEquals("sent", await(answers));
        // The notification arrived over MQTT, and after settling the LAN cache no longer holds
        // gw5.
        assertEquals("bind_thread_ble_notification", overMqtt.get(0).getString("command"));
        MatterHome.settle();
        assertNull(LanDeviceCache.INSTANCE.getDevId("gw5"));
    }

    @Test
    public void threadSubDeviceDetailIsQueriedThenItsBleLinkForced() throws Exception {
        // Registers thr9 with this MAC, and the device query returns the same MAC, so the BLE link
        // can be made.
        MatterHome.bleDevice("thr9", "AA:BB:CC:DD:EE:09");
        cloud.put("thing.m.device.get", "{\"result\": {\"devId\": \"thr9\", \"mac\": \"AA:BB:CC:DD:EE:09\"}}");

        ThingMatterActivatorManager.getInstance().queryThreadDeviceDetail(MatterHome.HOME, "thr9");

        assertEquals("thr9", ((DeviceBean) await(answers)).devId);
        // Besides the answer, the query must leave thr9's BLE link online.
        assertTrue(BleTransferLink.INSTANCE.isBleLocalOnline("thr9"));
    }
}
