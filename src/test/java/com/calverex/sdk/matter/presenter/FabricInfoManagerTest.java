/*
 * Exercises FabricInfoManager against the simulated controller, cloud and MQTT broker that
 * MatterHome provides. It covers activating the fabric when a home loads, connecting fabric nodes
 * fetched from the cloud, and writing and reporting access control lists. It also covers answering
 * failed or overlapping initFabric calls and asking a gateway over MQTT for an ACL sync. The
 * homeDevice helper, also called by ThingMatterMultipleFabricDeviceTest, commissions a simulated
 * device into the main controller and registers it so FabricInfoManager connects it. A test that
 * changes the shared node batch answer puts an empty one back when done.
 */
package com.calverex.sdk.matter.presenter;

import static com.calverex.sdk.matterlib.MatterHome.await;
import static com.calverex.sdk.matterlib.MatterHome.cloud;
import static com.calverex.sdk.matterlib.MatterHome.into;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import chip.devicecontroller.ChipDeviceController;

import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.home.HomeCacheModel;
import com.calverex.sdk.matterlib.ChipControllerManager;
import com.calverex.sdk.matterlib.KeyValueStore;
import com.calverex.sdk.matterlib.MatterHome;
import com.calverex.smart.android.common.task.ThingExecutor;
import com.calverex.smart.home.sdk.ThingHomeSdk;
import com.calverex.smart.home.sdk.bean.HomeBean;
import com.calverex.smart.home.sdk.callback.IThingResultCallback;
import com.calverex.smart.interior.device.bean.DeviceRespBean;
import com.calverex.smart.mqtt.ThingMqttServer;
import com.calverex.smart.sdk.bean.OpenFabricInfo;
import com.calverex.smart.sdk.bean.ThingMatterDeviceBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import cloud.MqttBroker;

@RunWith(RobolectricTestRunner.class)
public class FabricInfoManagerTest extends MatterHome {
    /** A device of the home, on its fabric as the node, reached by the app. */
    static ChipDeviceController.Device homeDevice(String devId, int discriminator, long nodeId) throws Exception {
        // Runs first so the main device controller exists before the simulated device is
        // commissioned into it.
        MatterHome.initFabric();
        ChipDeviceController.Device device = ChipDeviceController.device(discriminator, 1234);
        device.commissionInto(ChipControllerManager.getInstance().getMainDeviceController(), nodeId);
        DeviceRespBean bean = new DeviceRespBean();
        bean.devId = devId;
        bean.isOnline = true;
        ThingHomeSdk.getDataInstance().addDevList(Collections.singletonList(bean));
        ThingMatterDeviceBean matter = new ThingMatterDeviceBean();
        matter.setDevId(devId);
        matter.setFabricId(MatterHome.FABRIC_ID);
        matter.setNodeId(nodeId);
        // The DeviceRespBean above puts devId among the home's devices, while this bean carries
        // the fabric id and node id that addAndConnectDevice connects to.
        FabricInfoManager.getInstance().addAndConnectDevice(matter);
        // Connecting happens asynchronously; settling lets it finish, so callers get a device that
        // is already reached.
        MatterHome.settle();
        return device;
    }

    @Test
    public void fabricIsActivatedFromTheCloudWhenTheHomeLoadsThenFromItsStoredCopy() throws Exception {
        // Points network requests at the simulated cloud, so loading the home detail gets the
        // fabric answers it needs.
        com.calverex.smart.android.network.ThingSmartNetWork.setBaseUrl(cloud.url());
        List<Object> homes = new ArrayList<>();
        new HomeCacheModel(RuntimeEnvironment.getApplication()).getHomeDetail(MatterHome.HOME, new com.calverex.sdk.home.HomeOperationCallback<HomeBean>() {
            public void onSuccess(HomeBean home) {
                homes.add(home);
            }

            public void onFailure(String code, String message) {
                homes.add(code);
            }
        });
        await(homes);
        // The fabric is activated in the background after the home loads, so settling repeats up
        // to 100 rounds until the main controller appears.
        for (int i = 0; i < 100 && ChipControllerManager.getInstance().getMainDeviceController() == null; i++) {
            MatterHome.settle();
        }
        assertEquals(MatterHome.FABRIC_ID, ChipControllerManager.getInstance().getFabricId());
        // Activation while loading the home issues a certificate with type "2", and it is the
        // first issue call recorded.
        assertEquals("2", cloud.calls("m.thing.matter.noc.issue").get(0).getJSONObject("postData").getString("type"));

        List<Object> answers = new ArrayList<>();
        FabricInfoManager.getInstance().initFabric(RuntimeEnvironment.getApplication(), MatterHome.HOME, into(answers));
        assertEquals(MatterHome.FABRIC_ID, ((OpenFabricInfo) await(answers)).fabricId);
        // initFabric for the same home is answered from the stored copy, so the issue call count
        // stays at the one made while loading.
        assertEquals(1, cloud.calls("m.thing.matter.noc.issue").size());
    }

    @Test
    public void fabricNodesAreFetchedAndConnected() throws Exception {
        MatterHome.initFabric();
        // Node 0x41 is the nodeId 65 that the canned batch answer below gives for n1, so the
        // fetched node points at a real simulated device.
        ChipDeviceController.device(3501, 1234).commissionInto(ChipControllerManager.getInstance().getMainDeviceController(), 0x41);
        DeviceRespBean bean = new DeviceRespBean();
        bean.devId = "n1";
        ThingHomeSdk.getDataInstance().addDevList(Collections.singletonList(bean));
        cloud.put("smartlife.m.matter.device.node.batch.get", "{\"result\": [{\"devId\": \"n1\", \"fabricId\": 4096, \"nodeId\": 65, \"control\": true}]}");
        List<Object> answers = new ArrayList<>();

        // getDevicesFabricNodes fetches the node entries for the given ids from the cloud and then
        // connects them; settle lets the connection finish before isOnline is checked.
        FabricInfoManager.getInstance().getDevicesFabricNodes(Collections.singleton("n1"), into(answers));
        await(answers);
        MatterHome.settle();

        assertTrue(ThingMatterDeviceConnectManager.INSTANCE.isOnline("n1"));
        // Puts an empty batch answer back so later node fetches find no n1.
        cloud.put("smartlife.m.matter.device.node.batch.get", "{\"result\": []}");
    }

    @Test
    public void accessListIsWrittenToTheDeviceAndReported() throws Exception {
        ChipDeviceController.Device device = homeDevice("acl1", 3502, 0x42);
        // homeDevice already ran initFabric; running it again models a second home load, after
        // which the device must still be reached for the write to succeed.
        MatterHome.initFabric(); // the home loads again: the device stays reached
        // The cloud's ACL answer holds one entry with privilege 3 and subjects 100 and 101; the
        // report call only has to answer true.
        cloud.put("m.thing.device.matter.acl.sync", "{\"result\": [{\"privilege\": 3, \"subjects\": [100, 101]}]}");
        cloud.put("smartlife.m.device.matter.acl.report", "{\"result\": true}");
        List<Object> answers = new ArrayList<>();
        IThingResultCallback<Boolean> written = new IThingResultCallback<Boolean>() {
            public void onSuccess(Boolean result) {
                answers.add(result);
            }

            public void onError(String errorCode, String errorMessage) {
                answers.add("error " + errorCode);
            }
        };

        FabricInfoManager.getInstance().writeAccessControlList("acl1", written);

        assertEquals(true, await(answers));
        // The device now holds exactly one ACL entry under argument 1, with the subjects as longs,
        // and the same subjects were posted to the report as the JSON array [100,101].
        assertEquals(Collections.singletonList(Arrays.asList(100L, 101L)), device.aclSubjects(1));
        assertEquals("[100,101]", cloud.calls("smartlife.m.device.matter.acl.report").get(0).getJSONObject("postData").getString("subjects"));

        // With the device unreachable, the same callback gets an error, and the test expects code
        // 3036.
        device.reachable = false; // the device can't be connected: the write ends in an error
        answers.clear();
        FabricInfoManager.getInstance().writeAccessControlList("acl1", written);
        assertEquals("error 3036", await(answers));
    }

    @Test
    public void aKeyErrorIsAnsweredOnceAndAnInitWithoutCallbackBlocksNoLaterInit() throws Exception {
        com.calverex.smart.android.network.ThingSmartNetWork.setBaseUrl(cloud.url());
        // A stored operational public key that cannot be parsed must make initFabric fail before
        // any certificate is requested.
        KeyValueStore.put("OPERATIONAL_PUBLIC_KEY", "not a key");
        int issued = cloud.calls("m.thing.matter.noc.issue").size();
        List<Object> answers = new ArrayList<>();
        FabricInfoManager.getInstance().initFabric(RuntimeEnvironment.getApplication(), MatterHome.HOME, into(answers));
        await(answers);
        MatterHome.settle();
        // After settling, the list still holds exactly one entry, so the error is answered once
        // and not repeated.
        assertEquals(Collections.singletonList("error 3999"), answers);
        // Comparing with the count taken before the call shows that no issue call was made.
        assertEquals(issued, cloud.calls("m.thing.matter.noc.issue").size());

        // Clearing the bad key and running initFabric again restores a working fabric for the rest
        // of the test.
        KeyValueStore.put("OPERATIONAL_PUBLIC_KEY", null);
        MatterHome.initFabric();
        // A task blocked on the latch occupies the single-thread executor, keeping the fabric
        // setup queued while both initFabric calls below are made.
        CountDownLatch hold = new CountDownLatch(1); // the fabric's setup waits until both calls are in
        ThingExecutor.getInstance().executeSingleThread(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        List<Object> first = new ArrayList<>();
        FabricInfoManager.getInstance().initFabric(RuntimeEnvironment.getApplication(), MatterHome.HOME, into(first));
        // This overlapping caller passes no callback; the test checks that it neither fails nor
        // leaves the manager waiting for someone to answer.
        FabricInfoManager.getInstance().initFabric(RuntimeEnvironment.getApplication(), MatterHome.HOME, null);
        hold.countDown();
        await(first);
        List<Object> later = new ArrayList<>();
        // A third initFabric after both have finished still answers the fabric id, which shows the
        // callback-less call left nothing pending.
        FabricInfoManager.getInstance().initFabric(RuntimeEnvironment.getApplication(), MatterHome.HOME, into(later));
        assertEquals(MatterHome.FABRIC_ID, ((OpenFabricInfo) await(later)).fabricId);
    }

    @Test
    public void aclSyncIsAskedOverMqttAndTheAnswerRefetchesTheNodes() throws Exception {
        MatterHome.initFabric();
        DeviceRespBean gateway = new DeviceRespBean();
        gateway.devId = "gw2";
        DeviceRespBean sub = new DeviceRespBean();
        sub.devId = "sub1";
        // nodeId and communicationId tie sub1 to node "5" behind gateway gw2; that node id is what
        // goes into the MQTT request.
        sub.nodeId = "5";
        sub.setCommunicationId("gw2");
        sub.isOnline = true;
        ThingHomeSdk.getDataInstance().addDevList(Arrays.asList(gateway, sub));
        List<Object> answers = new ArrayList<>();

        FabricInfoManager.getInstance().notifyAccessControlList("sub1", new IThingResultCallback<Boolean>() {
            public void onSuccess(Boolean result) {
                answers.add(result);
            }

            public void onError(String errorCode, String errorMessage) {
                answers.add("error " + errorCode);
            }
        });
        assertEquals(true, await(answers));
        // The request goes to gw2's inbound device topic, and only the last payload published
        // there is examined.
        List<String> sent = MqttBroker.getInstance().payloads("smart/device/in/gw2");
        JSONObject asked = JSONObject.parseObject(sent.get(sent.size() - 1));
        assertEquals(22, asked.getIntValue("protocol"));
        // Protocol 22 carries the request, with the nodes to sync as the cids list inside
        // data.data.
        assertEquals("[\"5\"]", asked.getJSONObject("data").getJSONObject("data").getString("cids"));

        // The call count before the gateway's answer marks where the fetch triggered by that
        // answer will appear in the call list.
        int fetches = cloud.calls("smartlife.m.matter.device.node.batch.get").size();
        MqttBroker.getInstance().publish(ThingMqttServer.deviceTopic("gw2"),
                "{\"protocol\": 23, \"data\": {\"reqType\": \"matterACLSync\", \"data\": {\"cids\": [\"5\"]}}}");
        MatterHome.settle();
        List<JSONObject> calls = cloud.calls("smartlife.m.matter.device.node.batch.get");
        // The gateway's protocol 23 matterACLSync answer names cid "5", and the manager maps it
        // back to sub1 and refetches only that device's nodes.
        assertEquals("[\"sub1\"]", calls.get(fetches).getJSONObject("postData").getString("devIds"));
    }
}
