/*
 * Tests the Yu plugin under Robolectric against a local CloudServer and MqttBroker. Before each
 * test the SDK points at the cloud, user1 signs in as phone1, product pPlug is enabled and home
 * 7001 is loaded, so the plugin's channel already holds its subscriptions. Tests then act from
 * three sides: BLE mesh link events, reports another app publishes on node1's topic, and flips of
 * the broker's connected flag. They check what the plugin publishes, read back from the broker's
 * payload log, and what it reports as online. The cloud serves the whole class, while the
 * connected flag and the enabled pid are reset after every test.
 */
package com.calverex.sdk.yu;

import static com.calverex.sdk.device.analysis.ConnectStatusManagerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.core.PluginManager;
import com.calverex.sdk.device.DefaultYuChannel;
import com.calverex.sdk.home.HomeCacheModel;
import com.calverex.sdk.home.HomeOperationCallback;
import com.calverex.sdk.yu.api.IYuChannel;
import com.calverex.sdk.yu.api.IYuPlugin;
import com.calverex.smart.android.ble.BleMeshLink;
import com.calverex.smart.android.user.bean.User;
import com.calverex.smart.home.sdk.ThingHomeSdk;
import com.calverex.smart.home.sdk.bean.HomeBean;
import com.calverex.smart.interior.device.bean.DeviceRespBean;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.List;

import cloud.CloudServer;
import cloud.MqttBroker;

@RunWith(RobolectricTestRunner.class)
public class YuPluginTest {
    /**
     * Only node1's topic is read by sent() and written by otherAppReports().
     */
    private static final String NODE_TOPIC = DefaultYuChannel.TOPIC_PREFIX + "node1";
    private static CloudServer cloud;
    private IYuPlugin yu;

    @BeforeClass
    public static void startCloud() throws Exception {
        // Started once for all tests; they rely on this file's data for home 7001 and the devices
        // sig1, node1 and plug1.
        cloud = CloudServer.start(Paths.get("stubs/host/cloud-example.json"));
    }

    @AfterClass
    public static void stopCloud() {
        cloud.close();
    }

    /** With pPlug on the channel, loading home 7001 sets the channel up for its sig mesh, once the user is signed in. */
    @Before
    public void setUp() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        ThingHomeSdk.init(app, cloud.url());
        signIn("phone1");
        yu = PluginManager.service(IYuPlugin.class);
        yu.setEnabledPid("pPlug");
        // A one-element array lets the anonymous callback set a flag that await polls; onFailure
        // sets nothing, so a failed load just leaves the flag false.
        boolean[] loaded = {false};
        new HomeCacheModel(app).getHomeDetail(7001, new HomeOperationCallback<HomeBean>() {
            @Override
            public void onSuccess(HomeBean result) {
                loaded[0] = true;
            }

            @Override
            public void onFailure(String errorCode, String errorMessage) {
            }
        });
        await(() -> loaded[0]);
    }

    @After
    public void tearDown() {
        // The broker is reconnected before the release, so a test that left the link down cannot
        // leak its state into the next test.
        MqttBroker.getInstance().setConnected(true);
        yu.setEnabledPid("");
        yu.release();
    }

    /**
     * Fakes a login by handing a User with the fixed uid user1 and the given sid to the SDK; the
     * test at 149 shows the sid then appears as the "from" of published messages.
     */
    private static void signIn(String sid) {
        User user = new User();
        user.uid = "user1";
        user.sid = sid;
        ThingHomeSdk.getUserInstance().loginSuccess(user);
    }

    /** The messages sent on the device's Yu topic from the given one on. */
    private static List<JSONObject> sent(int from) {
        // Payloads holds the topic's whole log, and from is a size taken before the action, so
        // only the action's messages count; each payload is a JSON object, so the subList's "[a,
        // b]" form parses as a JSON array.
        List<String> payloads = MqttBroker.getInstance().payloads(NODE_TOPIC);
        return JSON.parseArray(payloads.subList(from, payloads.size()).toString(), JSONObject.class);
    }

    private static void otherAppReports(boolean online) {
        // The message claims to come from phone2 and carries dp 1 as false plus the given online
        // flag; its unquoted keys and single quotes rely on fastjson's lenient parsing.
        MqttBroker.getInstance().publish(NODE_TOPIC, "{protocol: " + DefaultYuChannel.PROTOCOL_YU + ", type: 'report', from: 'phone2',"
                + " data: [{devId: 'node1', dps: '{\"1\": false}', online: " + online + "}]}");
    }

    @Test
    public void theHomesMeshAndItsEnabledDevicesAreSubscribed() {
        IYuChannel channel = yu.getMqttChannel();
        assertTrue(channel.isSubscribed("sig1"));
        assertTrue(channel.isSubscribed("node1"));
        assertFalse(channel.isSubscribed("plug1"));
    }

    @Test
    public void aLocalMeshDevicesChangesGoOutOnTheChannel() {
        // Messages already in the log are counted here and skipped by sent().
        int before = MqttBroker.getInstance().payloads(NODE_TOPIC).size();
        BleMeshLink.INSTANCE.link("node1");
        BleMeshLink.INSTANCE.sendDps("node1", "{\"1\": false}");
        BleMeshLink.INSTANCE.unlink("node1");

        List<JSONObject> sent = sent(before);
        // Link, dps and unlink each publish one message: the first carries the device's stored
        // dps, the second the dps string exactly as sent (space kept), and the third only online
        // false.
        assertEquals(3, sent.size());
        assertEquals(JSON.parseObject("{online: true, dps: '{\"1\":true}'}"), statusOf(sent.get(0)));
        assertEquals(JSON.parseObject("{online: true, dps: '{\"1\": false}'}"), statusOf(sent.get(1)));
        assertEquals(JSON.parseObject("{online: false}"), statusOf(sent.get(2)));
    }

    /**
     * Strips devId and dpsTime from the message's first data entry, in place, so the comparisons
     * check only online and dps.
     */
    private static JSONObject statusOf(JSONObject message) {
        JSONObject status = message.getJSONArray("data").getJSONObject(0);
        status.remove("devId");
        status.remove("dpsTime");
        return status;
    }

    @Test
    public void anotherAppsReportUpdatesTheDevice() {
        otherAppReports(true);

        // One report both writes its dps into the device bean and sets the online state, and the
        // next report with online false clears it.
        assertEquals(false, ThingHomeSdk.getDataInstance().getDeviceBean("node1").dps.get("1"));
        assertTrue(yu.isYuOnline("node1"));
        otherAppReports(false);
        assertFalse(yu.isYuOnline("node1"));
    }

    @Test
    public void logoutReleasesTheChannel() {
        // The channel is fetched before the logout, because the check is on the channel that
        // existed then.
        IYuChannel channel = yu.getMqttChannel();
        ThingHomeSdk.getUserInstance().logout();
        assertFalse(channel.isSubscribed("sig1"));
    }

    @Test
    public void afterALogoutTheNextUsersChannelSpeaksWithTheNewSessionId() {
        ThingHomeSdk.getUserInstance().logout();
        signIn("phone3");
        int before = MqttBroker.getInstance().payloads(NODE_TOPIC).size();
        yu.syncYuDevice("node1");
        // After the new sign-in the channel stamps its messages with phone3, not the phone1
        // session from setUp.
        assertEquals("phone3", sent(before).get(0).getString("from"));
        // A device without Yu state, asked without a callback, is passed over.
        yu.saveYuDeviceState("plug1", 1, null);
    }

    @Test
    public void aLostLinkReleasesTheChannelAndANewOneSyncsWhenItIsBack() {
        otherAppReports(true);
        // Dropping the broker link makes node1 offline even though it was just reported online.
        MqttBroker.getInstance().setConnected(false);
        assertFalse(yu.isYuOnline("node1"));

        int before = MqttBroker.getInstance().payloads(NODE_TOPIC).size();
        MqttBroker.getInstance().setConnected(true);
        // On reconnect, the first thing published on node1's topic is a sync request.
        assertEquals("sync", sent(before).get(0).getString("type"));
        otherAppReports(true);
        // A report after the reconnect is heard again, so a channel is listening once the link is
        // back.
        assertTrue(yu.isYuOnline("node1"));
    }

    /** The same user signed in on a second phone, whose app has its own session id and Yu channel. */
    @Test
    public void anotherPhoneOfTheSameAppIsHeardAndThisPhonesOwnEchoIsDropped() {
        // The sign-in switches the session to phone2 before the second YuPlugin is built outside
        // PluginManager, so its channel speaks as phone2.
        signIn("phone2");
        IYuChannel otherPhone = new YuPlugin().getMqttChannel();

        BleMeshLink.INSTANCE.link("node1");
        assertTrue(otherPhone.isYuOnline("node1"));
        // After the link, only the second channel counts node1 online; the first plugin learns of
        // it only from what the second channel publishes below.
        assertFalse(yu.isYuOnline("node1"));
        BleMeshLink.INSTANCE.unlink("node1");

        // Publishing through the second channel carries both the online state and the dps to the
        // first plugin and into the device bean.
        otherPhone.onlineStatusChanged("node1", true, "{\"1\": false}");
        assertTrue(yu.isYuOnline("node1"));
        assertEquals(false, ThingHomeSdk.getDataInstance().getDeviceBean("node1").dps.get("1"));
        // tearDown releases only yu, so the second channel is released here.
        otherPhone.release();
    }

    @Test
    public void aMeshDeviceAddedAfterSetUpIsSubscribedAndSyncedWhenTheLinkIsBack() {
        // node2 goes straight into the data cache after setUp, with the enabled product and the
        // home's mesh id.
        DeviceRespBean node2 = new DeviceRespBean();
        node2.devId = "node2";
        node2.productId = "pPlug";
        node2.setMeshId("sig1");
        ThingHomeSdk.getDataInstance().putDeviceBean(node2);

        // A disconnect and reconnect is what makes the plugin pick up the new device: it is then
        // subscribed and gets a sync as its first message.
        MqttBroker.getInstance().setConnected(false);
        MqttBroker.getInstance().setConnected(true);
        assertTrue(yu.getMqttChannel().isSubscribed("node2"));
        List<String> sent = MqttBroker.getInstance().payloads(DefaultYuChannel.TOPIC_PREFIX + "node2");
        assertEquals("sync", JSON.parseObject(sent.get(0)).getString("type"));
        // Removed so later tests see only the devices setUp loaded.
        ThingHomeSdk.getDataInstance().removeDeviceBean("node2");
    }
}
