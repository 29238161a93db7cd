/*
 * Runs ThingCommissionMatterDevice end to end, against devices set up through ChipDeviceController
 * and the local CloudServer. The cases are a Wi-Fi device found over BLE, a third-party device on
 * the network, a Thread device joined through a LAN gateway, and several timeout and failure
 * paths. Each test initializes the home's fabric, obtains a ConnectResult and builds
 * CommissioningParameters with a setup payload, space id and token. It then runs commissionDevice
 * and collects answers through the activator callback. The checks read back the attributes the
 * flow wrote on the device and the fields last posted to each cloud API.
 */
package com.calverex.sdk.matterlib;

import static com.calverex.sdk.matterlib.MatterHome.activator;
import static com.calverex.sdk.matterlib.MatterHome.await;
import static com.calverex.sdk.matterlib.MatterHome.cloud;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import chip.devicecontroller.ChipDeviceController;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.matter.activator.SetupPayload;
import com.calverex.sdk.matter.clusters.MatterClustersOperate;
import com.calverex.smart.home.sdk.ThingHomeSdk;
import com.calverex.smart.interior.device.bean.DeviceRespBean;
import com.calverex.smart.sdk.bean.CommissioningParameters;
import com.calverex.smart.sdk.bean.ConnectResult;
import com.calverex.smart.sdk.bean.DeviceBean;
import com.calverex.smart.sdk.bean.DiscoveryResult;
import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum;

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
public class ThingCommissionMatterDeviceTest extends MatterHome {
    /**
     * The setup pin shared by the devices and the payloads; the failure test uses PIN + 1 as a
     * wrong pin.
     */
    private static final long PIN = 20202021;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, because commissioning needs the home's fabric to be active.
        MatterHome.initFabric();
    }

    /**
     * Builds a ConnectResult by hand for devices that skip the connect step; the uuid comes from
     * the nodeId, so 0x12 gives "uuid-18".
     */
    private static ConnectResult found(ConnectResult.DiscoveryType how, MatterDeviceTypeEnum type, long nodeId, boolean thing) {
        ConnectResult result = new ConnectResult();
        result.discoveryType = how;
        result.typeEnum = type;
        result.nodeId = nodeId;
        result.isThingMatter = thing;
        result.uuid = "uuid-" + nodeId;
        return result;
    }

    /**
     * The token is "tok-" plus the discriminator (3001 gives "tok-3001"), so tests can trace it to
     * the device and the cloud. Returns the builder so callers can add ssid, password, gwId or
     * timeOut.
     */
    private static CommissioningParameters.Builder params(ConnectResult found, int discriminator, long pin) {
        SetupPayload payload = new SetupPayload();
        payload.discriminator = new SetupPayload.Discriminator();
        payload.discriminator.value = discriminator;
        payload.setupPinCode = pin;
        return new CommissioningParameters.Builder().connectDeviceResult(found).setupPayload(payload)
                .spaceId(MatterHome.HOME).token("tok-" + discriminator);
    }

    /**
     * Waits for the first answer and then settles, so a second answer would also be in the list;
     * callers assert size 1.
     */
    private static List<Object> commission(CommissioningParameters params) throws Exception {
        List<Object> answers = new ArrayList<>();
        new ThingCommissionMatterDevice(params, activator(answers)).commissionDevice();
        await(answers);
        MatterHome.settle();
        return answers;
    }

    /**
     * Reads the most recent call, so repeated calls to one API are judged by what was posted last.
     */
    private static String posted(String api, String key) {
        List<JSONObject> calls = cloud.calls(api);
        return calls.get(calls.size() - 1).getJSONObject("postData").getString(key);
    }

    /**
     * The address and port match what the on-network tests put in their ConnectResult. Attributes
     * are set by endpoint, cluster and attribute id; endpoint 1 lists clusters 6 and 8, which the
     * product info request must report.
     */
    private static ChipDeviceController.Device onNetworkLamp(int discriminator) {
        ChipDeviceController.Device lamp = ChipDeviceController.device(discriminator, PIN);
        lamp.address = "192.168.1.50";
        lamp.port = 5540;
        lamp.set(0, ChipDeviceController.DESCRIPTOR, 3, Collections.singletonList(1))
                .set(1, ChipDeviceController.DESCRIPTOR, 0, Collections.singletonList(0x100))
                .set(1, ChipDeviceController.DESCRIPTOR, 1, java.util.Arrays.asList(6, 8))
                .set(1, 6, 0, true)
                .set(0, ChipDeviceController.BASIC_INFORMATION, 3, "Lamp")
                .set(0, ChipDeviceController.BASIC_INFORMATION, 0x0A, "1.0");
        return lamp;
    }

    @Test
    public void wifiDeviceFoundOverBleGetsTokenNetworkAndCloudActivation() throws Exception {
        // The device holds a uuid on THING_CLUSTER; the connect step reads it into
        // ConnectResult.uuid, as the assertion below shows.
        ChipDeviceController.Device plug = ChipDeviceController.device(3001, PIN)
                .set(0, MatterClustersOperate.THING_CLUSTER, MatterClustersOperate.ATTR_UUID, MatterHome.uuidTlv("uuid-17"));
        // The token check lists plug1 at once, and the device query gives the DeviceBean that is
        // answered.
        cloud.put("thing.m.device.list.token", "{\"result\": {\"successDevices\": [{\"gwId\": \"plug1\"}], \"errorDevices\": []}}");
        cloud.put("thing.m.device.get", "{\"result\": {\"devId\": \"plug1\", \"productId\": \"pPlug\", \"uuid\": \"uuid-17\"}}");

        ConnectResult found = (ConnectResult) MatterHome.connect(MatterHome.foundOverBle(0x11, 3001), PIN);
        assertEquals("uuid-17", found.uuid);
        CommissioningParameters params = params(found, 3001, PIN).ssid("home").password("secret").build();
        // toString must reveal neither the Wi-Fi password nor the token.
        assertFalse(params.toString().contains("secret") || params.toString().contains("tok-3001"));
        List<Object> answers = commission(params);

        assertEquals(1, answers.size());
        assertEquals("plug1", ((DeviceBean) answers.get(0)).devId);
        // The flow writes a JSON value with the token and "n" "11" into attribute 0 of
        // THING_CLUSTER; "11" matches nodeId 0x11 written in hex.
        assertEquals("{\"t\":\"tok-3001\",\"n\":\"11\"}", plug.attributes.get("0/" + MatterClustersOperate.THING_CLUSTER + "/0"));
        // The ssid must appear as the networkID bytes of the first entry in attribute 0/49/1.
        assertEquals("home", new String(((List<chip.devicecontroller.ChipStructs.NetworkCommissioningClusterNetworkInfoStruct>)
                plug.attributes.get("0/49/1")).get(0).networkID));
        // The cloud is polled with the token from the parameters.
        assertEquals("tok-3001", posted("thing.m.device.list.token", "token"));
    }

    @Test
    public void aTimeoutWhileTheCloudActivatesTheDeviceStopsAskingTheCloud() throws Exception {
        ChipDeviceController.device(3005, PIN)
                .set(0, MatterClustersOperate.THING_CLUSTER, MatterClustersOperate.ATTR_UUID, MatterHome.uuidTlv("uuid-18"));
        // The token check never lists the device, so activation keeps polling until the timeout.
        cloud.put("thing.m.device.list.token", "{\"result\": {\"successDevices\": [], \"errorDevices\": []}}");
        ConnectResult found = (ConnectResult) MatterHome.connect(MatterHome.foundOverBle(0x18, 3005), PIN);
        // Baseline count; the loop below waits until at least one more poll appears, which shows
        // polling started before the timeout.
        int asked = cloud.calls("thing.m.device.list.token").size();
        List<Object> answers = new ArrayList<>();
        new ThingCommissionMatterDevice(params(found, 3005, PIN).ssid("home").password("secret").timeOut(30000).build(),
                activator(answers)).commissionDevice();
        for (int i = 0; i < 1000 && cloud.calls("thing.m.device.list.token").size() == asked; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }

        // Advances 31 s, past the 30000 ms timeout.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        MatterHome.settle();
        assertEquals(Collections.singletonList("error 3008"), answers);
        // New baseline after the timeout: the following 10 s of looper time must add no further
        // token polls.
        asked = cloud.calls("thing.m.device.list.token").size();
        for (int i = 0; i < 5; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            MatterHome.settle();
        }
        assertEquals(asked, cloud.calls("thing.m.device.list.token").size());
    }

    @Test
    public void onNetworkDeviceIsActivatedThroughItsEndpoints() throws Exception {
        onNetworkLamp(3002);
        // Third-party path: product info gives pLamp, activation gives lamp1, and the device query
        // marks the device as matter with accessType 1.
        cloud.put("m.thing.matter.third.product.info.get", "{\"result\": {\"productId\": \"pLamp\"}}");
        cloud.put("m.thing.matter.third.device.active", "{\"result\": {\"devId\": \"lamp1\"}}");
        cloud.put("thing.m.device.get", "{\"result\": {\"devId\": \"lamp1\", \"productId\": \"pLamp\", \"matter\": true, \"accessType\": 1}}");
        // Found over MDNS as Wi-Fi and not isThingMatter; the third-party APIs checked below are
        // the ones this flow calls.
        ConnectResult found = found(ConnectResult.DiscoveryType.MDNS, MatterDeviceTypeEnum.WIFI, 0x12, false);
        found.ipAddress = "192.168.1.50";
        found.port = 5540;

        List<Object> answers = commission(params(found, 3002, PIN).build());

        assertEquals(1, answers.size());
        assertEquals("lamp1", ((DeviceBean) answers.get(0)).devId);
        // moduleKey is posted as JSON whose ability text lists clusters [6,8] from endpoint 1's
        // descriptor.
        assertTrue(JSON.parseObject(posted("m.thing.matter.third.product.info.get", "moduleKey")).getString("ability")
                .contains("\"clusters\":[6,8]"));
        assertEquals("pLamp", posted("m.thing.matter.third.device.active", "productId"));
        // The name comes from the lamp's basic information attribute 3, "Lamp".
        assertEquals("Lamp", posted("m.thing.matter.third.device.active", "name"));
        // Expected as the decimal string "65521".
        assertEquals(String.valueOf(0xFFF1), posted("m.thing.matter.third.device.active", "vendorId"));
    }

    @Test
    public void threadDeviceJoinsTheGatewaysNetworkAndIsBoundToIt() throws Exception {
        // The gateway has local key "k", and thr0 is already a child of gw1. Because sub.list
        // returns thr0 (uuid-0) first, the flow must pick thr1 by its uuid-19.
        DeviceRespBean gateway = new DeviceRespBean();
        gateway.devId = "gw1";
        gateway.localKey = "k";
        DeviceRespBean earlier = new DeviceRespBean();
        earlier.devId = "thr0";
        earlier.parentDevId = "gw1";
        ThingHomeSdk.getDataInstance().addDevList(java.util.Arrays.asList(gateway, earlier));
        List<JSONObject> bindCommands = new ArrayList<>();
        // Records each matter_command and answers it with an empty body; every other request is
        // answered with a Thread dataset, an extended PAN id and cloudBind true.
        MatterHome.hubOnLan("gw1", "k", request -> {
            JSONObject body = new JSONObject();
            if ("matter_command".equals(request.getString("reqType"))) {
                bindCommands.add(request.getJSONObject("data"));
            } else {
                body.put("dataSet", "0e080000000000010000");
                body.put("extendedPanId", "dead00beef00cafe");
                body.put("cloudBind", true);
            }
            return body;
        });
        // The node batch reports gw1 as node 153 on fabric 4096 (FABRIC_ID) with control true.
        cloud.put("smartlife.m.matter.device.node.batch.get", "{\"result\": [{\"devId\": \"gw1\", \"fabricId\": 4096, \"nodeId\": 153, \"control\": true}]}");
        cloud.put("m.thing.matter.ble.active", "{\"result\": {\"devId\": \"thr1\", \"localKey\": \"lk\", \"secKey\": \"sk\"}}");
        cloud.put("m.thing.matter.thread.status.bind", "{\"result\": true}");
        cloud.put("thing.m.device.get", "{\"result\": {\"devId\": \"thr1\"}}");
        cloud.put("thing.m.device.sub.list", "{\"result\": [{\"devId\": \"thr0\", \"uuid\": \"uuid-0\"}, {\"devId\": \"thr1\", \"uuid\": \"uuid-19\"}]}");
        ChipDeviceController.Device sensor = ChipDeviceController.device(3003, PIN)
                .set(0, MatterClustersOperate.THING_CLUSTER, MatterClustersOperate.ATTR_UUID, MatterHome.uuidTlv("uuid-19"));
        // Marks the device as a Thread device.
        sensor.thread = true;
        DiscoveryResult discovered = MatterHome.foundOverBle(0x13, 3003);
        // Sets bit 3 (value 8) of the discovery's feature flag.
        discovered.featureInfo.flag = 1 << 3;
        ConnectResult found = (ConnectResult) MatterHome.connect(discovered, PIN);

        List<Object> answers = commission(params(found, 3003, PIN).gwId("gw1").build());

        assertEquals(1, answers.size());
        assertEquals("thr1", ((DeviceBean) answers.get(0)).devId);
        // The first command the hub gets on the LAN is the bind notification, which carries the
        // new device's uuid.
        assertEquals("bind_thread_ble_notification", bindCommands.get(0).getString("command"));
        assertEquals("uuid-19", bindCommands.get(0).getString("devUUID"));
        assertEquals("thr1", posted("m.thing.matter.thread.status.bind", "devId"));
        // The flow must have written network attribute 0/49/1 on the sensor.
        assertTrue(sensor.attributes.containsKey("0/49/1"));
    }

    @Test
    public void eachFailureIsReportedOnceAndCleanedUp() throws Exception {
        // Empty parameters must fail with 3029 before any device work starts.
        List<Object> missing = commission(new CommissioningParameters.Builder().build());
        assertEquals(Collections.singletonList("error 3029"), missing);

        onNetworkLamp(3004);
        ConnectResult found = found(ConnectResult.DiscoveryType.MDNS, MatterDeviceTypeEnum.WIFI, 0x14, false);
        found.ipAddress = "192.168.1.50";
        found.port = 5540;
        // Fetched before the run, so the check after the failure applies to this same controller
        // instance.
        ChipDeviceController controller = ChipControllerManager.getInstance().getController();
        assertEquals(Collections.singletonList("error " + MatterCommissionSession.ERROR_COMMISSIONING),
                commission(params(found, 3004, PIN + 1).build()));
        assertTrue(controller.isClosed());
        // After the failure the status must be back to idle, so the next commission in this test
        // can start.
        assertEquals(ActivatorStatus.STATUS_IDLE, ActivatorStatus.currentStatus);

        cloud.put("m.thing.matter.third.product.info.get", "{\"result\": {\"productId\": \"pLamp\"}}");
        // Activation is answered with errorCode DEVICE_BOUND, which must come back to the app as
        // 3017.
        cloud.put("m.thing.matter.third.device.active", "{\"errorCode\": \"DEVICE_BOUND\", \"errorMsg\": \"bound elsewhere\"}");
        found.nodeId = 0x15;
        assertEquals(Collections.singletonList("error 3017"), commission(params(found, 3004, PIN).build()));

        List<Object> answers = new ArrayList<>();
        found.nodeId = 0x16;
        // Discriminator 3999 matches no device, and the 1000 ms timeout is passed by the 2 s
        // advance below, so 3008 is the expected single answer.
        new ThingCommissionMatterDevice(params(found, 3999, PIN).timeOut(1000).build(), activator(answers)).commissionDevice();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        MatterHome.settle();
        assertEquals(Collections.singletonList("error 3008"), answers);
    }
}
