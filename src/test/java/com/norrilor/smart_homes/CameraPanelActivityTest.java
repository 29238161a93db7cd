/*
 * Robolectric tests that drive the camera panel end to end against in-process servers. A
 * CloudServer answers by API name, an MqttBroker records published commands, and ThingCameraNative
 * sessions can be dropped and inspected. Each test opens the panel the way Dart does: it sends
 * openCameraPanel over MainKtChannel to MainActivity, builds the activity from the intent that
 * gets started, and waits for the first preview frame. Replies arrive asynchronously, so every
 * check that depends on them goes through await, which alternates virtual main-looper time with
 * real sleeps.
 */
package com.norrilor.smart_homes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.calverex.smart.home.sdk.ThingSmartDevice;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;

import cloud.MqttBroker;
import io.flutter.plugin.common.BinaryMessenger;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.calverex.smart.android.device.bean.SchemaBean;
import com.calverex.smart.android.network.ThingSmartNetWork;
import com.calverex.smart.camera.middleware.widget.ThingCameraView;
import com.calverex.smart.camera.nativeapi.ThingCameraNative;
import com.calverex.smart.home.sdk.ThingHomeSdk;
import com.calverex.smart.sdk.bean.DeviceBean;
import com.calverex.smart.sdk.bean.ProductBean;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cloud.CloudServer;
import io.flutter.plugin.common.MethodChannel;

/**
 * The extra shadow replaces MediaMetadataRetriever's behaviour, and the recording test relies on
 * it to read back the saved file's duration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMp4MetadataRetriever.class)
public class CameraPanelActivityTest {
    /**
     * The p2pId that the stubbed config returns, which is also the key used to look up and drop
     * ThingCameraNative sessions.
     */
    static final String P2P = "cam-panel";
    /**
     * Shared by every test and started once per class; cloudStorageNeedsTheDeviceToSupportIt
     * restarts it to undo its override.
     */
    private static CloudServer cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        // Canned replies keyed by API name: the camera config, whose skill includes cloudStorage,
        // two PTZ presets, and a successful device removal.
        cloud = CloudServer.start("{\"thing.m.ipc.config.get\": {\"result\": {\"p2pId\": \"" + P2P + "\", \"password\": \"pw\","
                + " \"p2pType\": 4, \"vedioClarity\": 4, \"isLowPower\": false, \"skill\": \"{\\\"cloudStorage\\\":1}\"}},"
                + "\"thing.m.ipc.memory.point.list\": {\"result\": [{\"id\": 1, \"name\": \"Gate\"}, {\"id\": 2, \"name\": \"Yard\"}]},"
                + "\"thing.m.device.remove\": {\"result\": true}}");
    }

    @AfterClass
    public static void stopCloud() {
        cloud.close();
    }

    @Before
    public void cameraDevice() {
        // The cloud's URL is only known once it has started, so each test points the network layer
        // at it here.
        ThingSmartNetWork.setBaseUrl(cloud.url());
        ProductBean product = new ProductBean();
        product.id = "pCam";
        product.ver = "1.0";
        product.schemaInfo = new ProductBean.SchemaInfo();
        product.schemaInfo.schemaMap = new HashMap<>();
        // Maps dp ids 119 and 116 to the schema codes ptz_control and ptz_stop, the dps that the
        // PTZ swipes are expected to publish.
        for (String[] dp : new String[][]{{"119", "ptz_control"}, {"116", "ptz_stop"}}) {
            SchemaBean schema = new SchemaBean();
            schema.code = dp[1];
            product.schemaInfo.schemaMap.put(dp[0], schema);
        }
        DeviceBean camera = new DeviceBean();
        camera.devId = "cam1";
        camera.productBean = product;
        // The map is copied into a HashMap because the PTZ test removes dp 119 from it, and Map.of
        // alone is immutable.
        camera.dps = new HashMap<>(Map.of("119", "0"));
        ThingHomeSdk.getDataInstance().putDeviceBean(camera);
    }

    /**
     * Polls done up to 500 times, each round advancing the main looper by 20 ms of virtual time
     * and sleeping 10 ms of real time. A wait therefore lasts at most about 10 s of looper time
     * and 5 s of wall time before the assert fails.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // A last idle runs any task posted during the final sleep before the condition is judged.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** Opens the panel as Dart does, through MainKtChannel, and waits for the preview. */
    static CameraPanelActivity open() throws InterruptedException {
        // setup() takes MainActivity through create, start and resume so that its Flutter engine
        // can take channel calls.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Object> replies = new ArrayList<>();
        // Robolectric records started activities but does not launch them, so the panel is built
        // below from the intent that MainActivity started.
        main.getFlutterEngine().getDartExecutor().getBinaryMessenger().call(MainKtChannel.CHANNEL, "openCameraPanel",
                Map.of("devId", "cam1", "name", "Porch"), reply(replies));
        Intent intent = shadowOf(main).getNextStartedActivity();
        CameraPanelActivity panel = Robolectric.buildActivity(CameraPanelActivity.class, intent).setup().get();
        ThingCameraView view = panel.findViewById(R.id.camera_video_view);
        // The panel only counts as open once the camera view has rendered at least one frame.
        await(() -> view.frames > 0);
        return panel;
    }

    static MethodChannel.Result reply(List<Object> replies) {
        return new MethodChannel.Result() {
            public void success(Object r) {
                replies.add(r);
            }

            public void error(String code, String message, Object details) {
                replies.add("error " + code);
            }

            public void notImplemented() {
                replies.add("notImplemented");
            }
        };
    }

    @Test
    public void openingThePanelConnectsAndPreviewsAndReconnectsAtMostThreeTimes() throws Exception {
        CameraPanelActivity panel = open();
        // The panel must have received devId from the channel call as its intent_devId extra.
        assertEquals("cam1", panel.getIntent().getStringExtra("intent_devId"));
        // Baseline after opening: each reconnect adds exactly one more thing.m.ipc.config.get call
        // to this count.
        int connects = cloud.calls("thing.m.ipc.config.get").size();
        for (int drop = 1; drop <= 3; drop++) {
            // The second drop uses -3 and the others use -105, so reconnection is checked for both
            // codes.
            ThingCameraNative.dropSession(P2P, drop == 2 ? -3 : -105);
            // A fresh final value each round lets the lambda capture it: rounds 1, 2 and 3 need
            // connects+1, +2 and +3 config fetches, with previewing back on each time.
            int expected = connects + drop;
            await(() -> cloud.calls("thing.m.ipc.config.get").size() == expected && ThingCameraNative.sessionOf(P2P).previewing);
        }
        // A fourth drop goes past the three reconnects. Since nothing should happen, there is no
        // condition to await, so a fixed real sleep plus an idle gives any reconnect a chance to
        // show before the count must still be connects + 3.
        ThingCameraNative.dropSession(P2P, -105);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(connects + 3, cloud.calls("thing.m.ipc.config.get").size());
    }

    private static void click(CameraPanelActivity panel, int id) {
        panel.findViewById(id).performClick();
    }

    @Test
    public void talkMuteClarityAndAudioEffect() throws Exception {
        CameraPanelActivity panel = open();
        click(panel, R.id.ll_talk);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(panel).getLastRequestedPermission().requestedPermissions[0]);
        // Without RECORD_AUDIO the first tap only requests the permission, and talk does not
        // start.
        assertFalse(ThingCameraNative.sessionOf(P2P).talking);

        // Granting the permission through the application shadow lets the panel's next check pass,
        // so the second tap starts talking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(panel, R.id.ll_talk);
        // The label and indicator change on the tap itself, before the session reports talking and
        // the success toast appears.
        assertEquals("对讲（开启中）", ((TextView) panel.findViewById(R.id.ll_talk)).getText().toString());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.talk_indicator).getVisibility());
        await(() -> ThingCameraNative.sessionOf(P2P).talking
                && (panel.getString(R.string.start_talk) + panel.getString(R.string.operation_success)).equals(ShadowToast.getTextOfLatestToast()));

        click(panel, R.id.btn_change_audio);
        await(() -> !panel.findViewById(R.id.btn_change_audio).isSelected());
        // Once the mute button is no longer selected, the session must report mute 0.
        assertEquals(0, ThingCameraNative.sessionOf(P2P).mute);

        click(panel, R.id.btn_change_clarity);
        await(() -> panel.getString(R.string.sd).equals(((TextView) panel.findViewById(R.id.btn_change_clarity)).getText().toString()));
        // Asking for the current clarity must toast the same sd value that the button shows.
        click(panel, R.id.btn_show_video_clarity);
        await(() -> (panel.getString(R.string.current_market_clarity) + panel.getString(R.string.sd)).equals(ShadowToast.getTextOfLatestToast()));

        click(panel, R.id.btn_only_audio);
        await(() -> ThingCameraNative.sessionOf(P2P).audioEffect);
    }

    @Test
    public void snapshotGoesToTheGalleryAndAFailureIsToasted() throws Exception {
        CameraPanelActivity panel = open();
        // Snapshots are written to a folder named after devId under the app's external files
        // directory.
        File dir = new File(panel.getExternalFilesDir(null), "cam1");
        click(panel, R.id.ll_screenshot);
        await(() -> panel.getString(R.string.operation_success).equals(ShadowToast.getTextOfLatestToast()));
        File[] shots = dir.listFiles((d, name) -> name.endsWith(".jpg"));
        // Exactly one .jpg must exist, and it must decode as a bitmap, so an empty or partial file
        // fails.
        assertEquals(1, shots.length);
        assertNotNull(BitmapFactory.decodeFile(shots[0].getPath()));
        // The first MediaStore insert must carry the snapshot's file name, which shows it was
        // added to the gallery.
        ContentValues inserted = shadowOf(panel.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(shots[0].getName(), inserted.getAsString(MediaStore.Images.Media.DISPLAY_NAME));

        // With the reconnect count at 0 the dropped session is expected to stay down, so the
        // snapshot must fail and toast operation_failed.
        panel.setReconnectCount(0);
        ThingCameraNative.dropSession(P2P, -105);
        click(panel, R.id.ll_screenshot);
        await(() -> panel.getString(R.string.operation_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void recordingDisablesControlsAndIsSavedToTheGallery() throws Exception {
        CameraPanelActivity panel = open();
        click(panel, R.id.record);
        // Recording has started once the panel logs startRecordLocalMp4 followed by the output
        // path, and that path is cut out of the log line below.
        await(() -> ShadowLog.getLogsForTag("CameraPanelActivity").stream().anyMatch(l -> l.msg.startsWith("startRecordLocalMp4 :")));
        assertFalse(panel.findViewById(R.id.ll_talk).isEnabled());
        assertFalse(panel.findViewById(R.id.ll_screenshot).isEnabled());
        assertFalse(panel.findViewById(R.id.capture).isEnabled());
        assertTrue(panel.findViewById(R.id.record).isSelected());
        String path = ShadowLog.getLogsForTag("CameraPanelActivity").stream().filter(l -> l.msg.startsWith("startRecordLocalMp4 :"))
                .findFirst().get().msg.substring("startRecordLocalMp4 :".length());
        click(panel, R.id.record);
        // The latest dialog right after stopping is the saving dialog, and it must close once the
        // file is written.
        Dialog saving = ShadowDialog.getLatestDialog();
        // The controls come back as soon as stop is tapped, before saving finishes.
        assertTrue(panel.findViewById(R.id.ll_talk).isEnabled());
        assertFalse(panel.findViewById(R.id.record).isSelected());
        await(() -> !saving.isShowing());
        assertTrue(new File(path).length() > 0);
        ContentValues video = shadowOf(panel.getContentResolver()).getInsertStatements().stream()
                .filter(i -> i.getUri().equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)).findFirst().get().getContentValues();
        MediaMetadataRetriever header = new MediaMetadataRetriever();
        header.setDataSource(path);
        // The gallery duration is stored in whole seconds expressed in ms: a header of 3456 ms
        // must be stored as 3456 / 1000 * 1000 = 3000.
        assertEquals(Integer.parseInt(header.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000 * 1000,
                (int) video.getAsInteger("duration"));
        assertEquals(1280, (int) video.getAsInteger("width"));
        assertEquals(720, (int) video.getAsInteger("height"));
        assertEquals(new File(path).getName(), video.getAsString("_display_name"));

        // A stop that fails still closes the dialog.
        click(panel, R.id.record);
        // A count of 2 tells the second recording's start log apart from the first one's.
        await(() -> ShadowLog.getLogsForTag("CameraPanelActivity").stream().filter(l -> l.msg.startsWith("startRecordLocalMp4 :")).count() == 2);
        panel.setReconnectCount(0);
        ThingCameraNative.dropSession(P2P, -105);
        click(panel, R.id.record);
        Dialog failing = ShadowDialog.getLatestDialog();
        await(() -> !failing.isShowing() && panel.getString(R.string.operation_failed).equals(ShadowToast.getTextOfLatestToast()));
        // A start that fails gives the controls back.
        click(panel, R.id.record);
        assertFalse(panel.findViewById(R.id.ll_talk).isEnabled());
        // The controls are disabled as soon as record is tapped, and once the start fails on the
        // dropped session they are enabled again and record is deselected.
        await(() -> panel.findViewById(R.id.ll_talk).isEnabled() && !panel.findViewById(R.id.record).isSelected());
    }

    @Test
    public void ptzSwipesPublishDpsAndPresetsFadeIn() throws Exception {
        CameraPanelActivity panel = open();
        List<String> sent = MqttBroker.getInstance().payloads(ThingSmartDevice.commandTopic("cam1"));
        // Marks where this test's swipes begin in the topic's history, since opening the panel may
        // already have published.
        int before = sent.size();
        View video = panel.findViewById(R.id.camera_video_view);
        // Each swipe is expected to publish a ptz_control value and then ptz_stop true, so the two
        // swipes give the four payloads read below.
        AppHost.swipe(video, 0, -200);
        AppHost.swipe(video, 200, 0);
        List<String> dps = new ArrayList<>();
        for (String message : MqttBroker.getInstance().payloads(ThingSmartDevice.commandTopic("cam1")).subList(before, before + 4)) {
            // data.dps is compared as a JSON string, so the value types matter: 119 carries a
            // string and 116 a boolean.
            dps.add(JSON.parseObject(message).getJSONObject("data").getString("dps"));
        }
        assertEquals(List.of("{\"119\":\"0\"}", "{\"116\":true}", "{\"119\":\"6\"}", "{\"116\":true}"), dps);
        assertTrue(ShadowLog.getLogsForTag("CameraPanelActivity").stream().anyMatch(l -> l.msg.equals("publishDps suc null")));

        // The preset list shows at once, but its items only fill in after the memory.point.list
        // reply, so the count is awaited.
        click(panel, R.id.view_ptz_change_position);
        ListView presets = panel.findViewById(R.id.ptz_collection_points);
        assertEquals(View.VISIBLE, presets.getVisibility());
        await(() -> presets.getAdapter() != null && presets.getAdapter().getCount() == 2);
        // Items are the preset names in reply order, Gate then Yard.
        assertEquals("Yard", presets.getAdapter().getItem(1));

        // Without dp 119 the panel takes no PTZ gestures.
        ThingHomeSdk.getDataInstance().getDeviceBean("cam1").dps.remove("119");
        CameraPanelActivity plain = open();
        // published counts every message on the broker, so any PTZ command from the second panel
        // would raise it.
        int count = MqttBroker.getInstance().published.size();
        AppHost.swipe(plain.findViewById(R.id.camera_video_view), 0, 200);
        assertEquals(count, MqttBroker.getInstance().published.size());
    }

    @Test
    public void buttonsOpenTheCameraScreensAndShare() throws Exception {
        CameraPanelActivity panel = open();
        // Pairs each button with the screen it must start; every started intent must also carry
        // intent_devId cam1.
        Object[][] screens = {{R.id.setting_btn, CameraSettingActivity.class}, {R.id.btn_deviceinfo, CameraInfoActivity.class},
                {R.id.capture, CameraPlaybackActivity.class}, {R.id.btn_alarm_detect_set, AlarmDetectionActivity.class},
                {R.id.clouds, CameraCloudStorageActivity.class}};
        for (Object[] screen : screens) {
            click(panel, (Integer) screen[0]);
            // getNextStartedActivity takes the intent off the queue, so each round only sees the
            // intent its own button started.
            Intent started = shadowOf(panel).getNextStartedActivity();
            assertEquals(((Class<?>) screen[1]).getName(), started.getComponent().getClassName());
            assertEquals("cam1", started.getStringExtra("intent_devId"));
        }
        click(panel, R.id.btn_ir_set);
        // The IR setting button opens a dialog in place rather than starting a screen.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        shadowOf(panel).clickMenuItem(R.id.share);
        Intent share = shadowOf(panel).getNextStartedActivity();
        assertEquals(ShareFlutterActivity.class.getName(), share.getComponent().getClassName());
        ShareFlutterActivity shareScreen = Robolectric.buildActivity(ShareFlutterActivity.class, share).setup().get();
        List<Object> replies = new ArrayList<>();
        shareScreen.getFlutterEngine().getDartExecutor().getBinaryMessenger().call(MainKtChannel.CHANNEL, "getShareData", null, reply(replies));
        // The share screen answers getShareData over the same channel, with the device id as title
        // and the panel's name as text.
        assertEquals(Map.of("title", "cam1", "text", "Porch"), replies.get(0));

        shadowOf(panel).clickMenuItem(android.R.id.home);
        assertTrue(panel.isFinishing());
    }

    @Test
    public void cloudStorageNeedsTheDeviceToSupportIt() throws Exception {
        // Replaces only the config reply, with a skill that has no cloudStorage entry.
        cloud.put("thing.m.ipc.config.get", "{\"result\": {\"p2pId\": \"" + P2P + "\", \"p2pType\": 4, \"skill\": \"{}\"}}");
        try {
            CameraPanelActivity panel = open();
            click(panel, R.id.clouds);
            // Without that skill, the clouds button starts nothing and shows a toast instead.
            assertNull(shadowOf(panel).getNextStartedActivity());
            assertEquals(panel.getString(R.string.ipc_not_support_cloud_storage), ShadowToast.getTextOfLatestToast());
        } finally {
            stopCloud();
            startCloud();
        }
    }

    @Test
    public void unbindReportsItsOutcome() throws Exception {
        // Unbinding is driven straight through MainActivity's channel, with no panel open.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger messenger = main.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        messenger.call(MainKtChannel.CHANNEL, "unbindDevice", Map.of("devId", "cam1"), reply(new ArrayList<>()));
        await(() -> main.getString(R.string.operation_success).equals(ShadowToast.getTextOfLatestToast()));
        // On success the device is removed from the local device store, and the removal request
        // carries devId in its postData.
        assertNull(ThingHomeSdk.getDataInstance().getDeviceBean("cam1"));
        assertEquals("cam1", cloud.calls(ThingSmartDevice.API_REMOVE).get(0).getJSONObject("postData").getString("devId"));

        // An errorCode reply makes the next unbind fail, and the toast must show the server's
        // errorMsg unchanged.
        cloud.put(ThingSmartDevice.API_REMOVE, "{\"errorCode\": \"NOT_OWNER\", \"errorMsg\": \"only the owner may unbind\"}");
        messenger.call(MainKtChannel.CHANNEL, "unbindDevice", Map.of("devId", "cam2"), reply(new ArrayList<>()));
        await(() -> "only the owner may unbind".equals(ShadowToast.getTextOfLatestToast()));
    }
}
