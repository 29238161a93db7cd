/*
 * Tests the camera P2P facade against a local CloudServer that answers the camera config request,
 * and against ThingCameraNative's per-device state, which tests seed beforehand and inspect
 * afterwards. Every camera operation answers through an OperationDelegateCallBack. call() hands an
 * Answers collector to one operation and returns its first answer, pumping the main looper while
 * it waits. info() stages the config that the next connect fetches, and connected() combines it
 * with a successful connect. The tests cover preview and session drop, clarity, mute and audio
 * effect, talk, snapshot and recording, SD-card and cloud playback, message playback, threading of
 * answers, and the ways a connect fails.
 */
package com.calverex.smart.android.camera.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.calverex.smart.android.network.ThingSmartNetWork;
import com.calverex.smart.camera.api.ThingCameraConstants;
import com.calverex.smart.camera.camerasdk.thingplayer.callback.AbsP2pCameraListener;
import com.calverex.smart.camera.camerasdk.thingplayer.callback.OperationDelegateCallBack;
import com.calverex.smart.camera.middleware.p2p.IThingSmartCameraP2P;
import com.calverex.smart.camera.middleware.widget.AbsVideoViewCallback;
import com.calverex.smart.camera.middleware.widget.ThingCameraView;
import com.calverex.smart.camera.nativeapi.ThingCameraNative;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class ThingIPCSdkTest {
    /**
     * Cloud API the camera config is fetched from; info() sets its answer and cloud.calls(API)
     * returns the requests made to it.
     */
    private static final String API = "thing.m.ipc.config.get";
    private static CloudServer cloud;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = CloudServer.start("{}");
    }

    @AfterClass
    public static void stopCloud() {
        cloud.close();
    }

    @Before
    public void pointAtCloud() {
        // The cloud is started once, but the base URL is set again before every test.
        ThingSmartNetWork.setBaseUrl(cloud.url());
    }

    /** Each answer as "ok <data>" or "fail <code>", and the thread it came on. */
    static final class Answers implements OperationDelegateCallBack {
        /**
         * Copy-on-write lists, because answers are added on SDK threads while the test thread
         * reads them.
         */
        final List<String> list = new CopyOnWriteArrayList<>();
        final List<String> threads = new CopyOnWriteArrayList<>();

        @Override
        public void onSuccess(int sessionId, int requestId, String data) {
            threads.add(Thread.currentThread().getName());
            list.add("ok " + data);
        }

        @Override
        public void onFailure(int sessionId, int requestId, int errCode) {
            threads.add(Thread.currentThread().getName());
            list.add("fail " + errCode);
        }

        /** The first answer; cloud answers come on the main looper, which this runs. */
        String await() throws InterruptedException {
            // At most 500 rounds of idling the main looper and sleeping 10 ms, about 5 seconds; if
            // nothing arrived, list.get(0) throws and fails the test.
            for (int i = 0; i < 500 && list.isEmpty(); i++) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return list.get(0);
        }
    }

    /**
     * Only the first answer is returned, so a test that checks an operation answers once uses
     * Answers directly.
     */
    static String call(Consumer<OperationDelegateCallBack> op) throws InterruptedException {
        Answers answers = new Answers();
        op.accept(answers);
        return answers.await();
    }

    /** The cloud's camera info for the next connect. */
    static void info(String p2pId, int p2pType, boolean lowPower) {
        // The skill field is itself a JSON string, so its quotes are escaped twice; its
        // cloudStorage 1 is what makes isSupportCloudStorage true at 345, and its 16000 sample
        // rate sets the echo size at 397.
        cloud.put(API, "{\"result\":{\"p2pId\":\"" + p2pId + "\",\"password\":\"pw\",\"p2pType\":" + p2pType
                + ",\"vedioClarity\":4,\"isLowPower\":" + lowPower
                + ",\"skill\":\"{\\\"cloudStorage\\\":1,\\\"audios\\\":[{\\\"sampleRate\\\":16000}]}\"}}");
    }

    static IThingSmartCameraP2P connected(String p2pId) throws InterruptedException {
        info(p2pId, 4, false);
        // Cloud requests use the device id "dev-" + p2pId, while ThingCameraNative's sessions and
        // devices are looked up by the bare p2pId.
        IThingSmartCameraP2P camera = ThingIPCSdk.getCameraInstance().createCameraP2P("dev-" + p2pId);
        assertTrue(call(cb -> camera.connect("dev-" + p2pId, cb)).startsWith("ok"));
        return camera;
    }

    @Test
    public void connectPreviewAndSessionDrop() throws Exception {
        IThingSmartCameraP2P camera = ThingIPCSdk.getCameraInstance().createCameraP2P("dev-live");
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        camera.registerP2PCameraListener(new AbsP2pCameraListener() {
            @Override
            public void onSessionStatusChanged(Object p2p, int channel, int sessionStatus) {
                statuses.add(sessionStatus);
            }
        });
        ThingCameraView view = new ThingCameraView(app);
        view.setViewCallback(new AbsVideoViewCallback() {
            @Override
            public void onCreated(Object target) {
                // The camera is bound to the view only once the view reports it was created.
                camera.generateCameraView(target);
            }
        });
        view.createVideoView("dev-live");
        // Before any connect, preview fails with -10000 and cloud storage is not yet known.
        assertEquals("fail -10000", call(cb -> camera.startPreview(4, cb)));
        assertFalse(ThingIPCSdk.getCloud().isSupportCloudStorage("dev-live"));

        info("cam-live", 4, false);
        assertTrue(call(cb -> camera.connect("dev-live", cb)).startsWith("ok"));
        List<com.alibaba.fastjson.JSONObject> sent = cloud.calls(API);
        // The last config request posted the device id being connected.
        assertEquals("dev-live", sent.get(sent.size() - 1).getJSONObject("postData").getString("devId"));
        assertTrue(camera.isConnecting());
        assertTrue(ThingIPCSdk.getCloud().isSupportCloudStorage("dev-live"));
        // The overload without a clarity answers 4, the same value info() gives as vedioClarity.
        assertEquals("ok 4", call(camera::startPreview));
        assertEquals(1, view.frames);
        // One frame reached the view, 1280 wide at clarity 4; the snapshot at clarity 2 at 410 is
        // 640 wide.
        assertEquals(1280, view.frameWidth);

        // The native session drop is reported to the listener after the connect's status 0, and it
        // leaves preview with nothing to stop.
        ThingCameraNative.dropSession("cam-live", -105);
        assertEquals(List.of(0, -105), statuses);
        assertFalse(camera.isConnecting());
        assertEquals("fail -3", call(camera::stopPreview));

        assertTrue(call(cb -> camera.connect("dev-live", cb)).startsWith("ok"));
        assertEquals("ok ", call(cb -> camera.disconnect(cb)));
        camera.destroyP2P();
        // After destroyP2P, this query runs behind the destroy and so answers false, and preview
        // fails as it did before any connect.
        assertEquals("ok false", call(camera::isConnecting)); // queued after the destroy
        assertEquals("fail -10000", call(cb -> camera.startPreview(4, cb)));
    }

    @Test
    public void clarityMuteAndAudioEffect() throws Exception {
        IThingSmartCameraP2P camera = connected("cam-controls");
        assertEquals("ok 4", call(cb -> camera.startPreview(4, cb)));
        assertEquals("ok 2", call(cb -> camera.setVideoClarity(2, cb)));
        assertEquals("ok 2", call(camera::getVideoClarity));
        assertEquals("ok 0", call(cb -> camera.setMute(0, cb)));
        // An out-of-range mute is refused with -1 and leaves the device's mute at 0.
        assertEquals("fail -1", call(cb -> camera.setMute(5, cb)));
        ThingCameraNative.Session device = ThingCameraNative.sessionOf("cam-controls");
        assertEquals(0, device.mute);

        // Effect 4 turns the device's audio effect on with these robotization values, and effect 0
        // turns it off and clears them.
        camera.setAudioEffect(4);
        assertTrue(device.audioEffect);
        assertArrayEquals(new float[]{1f, 1f, 100f, 200f}, device.robotization, 0f);
        camera.setAudioEffect(0);
        assertFalse(device.audioEffect);
        assertNull(device.robotization);
    }

    @Test
    public void talkSendsTheSpeakerEchoAsTalkData() throws Exception {
        IThingSmartCameraP2P camera = connected("cam-talk");
        call(cb -> camera.startPreview(4, cb));
        call(cb -> camera.setMute(0, cb));
        List<byte[]> echoes = new CopyOnWriteArrayList<>();
        camera.registerP2PCameraListener(new AbsP2pCameraListener() {
            @Override
            public void onReceiveSpeakerEchoData(ByteBuffer pcm, int sampleRate) {
                // The echo is copied by the buffer's capacity and sent straight back as talk data,
                // so the device's talk stream must equal the first echo.
                byte[] data = new byte[pcm.capacity()];
                pcm.get(data, 0, data.length);
                echoes.add(data);
                camera.sendAudioTalkData(data, data.length);
            }
        });
        assertEquals("ok ", call(camera::startAudioTalk));
        // 16000 / 50 * 2 = 640 bytes, using the sample rate from info()'s audios.
        assertEquals(16000 / 50 * 2, echoes.get(0).length);
        assertArrayEquals(echoes.get(0), ThingCameraNative.sessionOf("cam-talk").talk.toByteArray());
        assertEquals("ok ", call(camera::stopAudioTalk));
        // Once talk has stopped, sending talk data is refused.
        assertEquals(ThingCameraNative.REFUSED, camera.sendAudioTalkData(new byte[4], 4));
    }

    @Test
    public void snapshotAndLocalRecordWriteFiles() throws Exception {
        IThingSmartCameraP2P camera = connected("cam-files");
        String dir = folder.getRoot().getPath();
        // A snapshot before preview fails with -1.
        assertEquals("fail -1", call(cb -> camera.snapshot(dir, "none.jpg", app, cb)));
        call(cb -> camera.startPreview(2, cb));
        assertEquals("ok " + dir + "/shot.jpg", call(cb -> camera.snapshot(dir, "shot.jpg", app, cb)));
        assertEquals(640, BitmapFactory.decodeFile(dir + "/shot.jpg").getWidth());

        assertEquals("ok " + dir + "/clip.mp4", call(cb -> camera.startRecordLocalMp4(dir, "clip.mp4", app, cb)));
        assertEquals("ok " + dir + "/clip.mp4", call(camera::stopRecordLocalMp4));
        byte[] mp4 = Files.readAllBytes(new File(dir, "clip.mp4").toPath());
        // Bytes 4 to 7 of an MP4 file hold the "ftyp" box type.
        assertEquals("ftyp", new String(mp4, 4, 4, "US-ASCII"));
        // The clip must exceed 640 * 360 * 3 / 2 = 345600 bytes.
        assertTrue(mp4.length > 640 * 360 * 3 / 2);
        // A second stop, with no recording running, fails with -1.
        assertEquals("fail -1", call(camera::stopRecordLocalMp4));
    }

    @Test
    public void sdCardDaysFragmentsAndPlayback() throws Exception {
        Calendar day = Calendar.getInstance();
        day.set(2024, Calendar.MAY, 3, 10, 0, 0);
        // t is in seconds; the second record starts 2 * 86400 seconds, that is two days, after the
        // first.
        long t = day.getTimeInMillis() / 1000;
        ThingCameraNative.Device sd = ThingCameraNative.device("cam-sd");
        sd.records.add(new long[]{t, t + 600, 0});
        sd.records.add(new long[]{t + 2 * 86400, t + 2 * 86400 + 60, 1});
        IThingSmartCameraP2P camera = connected("cam-sd");

        // The month query returns the day of month of each record; the detail query for the first
        // day returns only the 600 s record.
        assertEquals("ok {\"days\":[3,5]}", call(cb -> camera.queryRecordDaysByMonth(2024, 5, cb)));
        assertEquals("ok {\"items\":[{\"startTime\":" + t + ",\"endTime\":" + (t + 600) + ",\"type\":0}]}",
                call(cb -> camera.queryRecordTimeSliceByDay(2024, 5, 3, cb)));
        // A request whose end (t + 900) and play point (t + 700) lie past the record's end at t +
        // 600 fails with -2.
        assertEquals("fail -2", call(cb -> camera.startPlayBack((int) t, (int) t + 900, (int) t + 700, cb, null)));

        Answers finished = new Answers();
        // The answer is the play point; the finished callback fires only when playback runs to its
        // end while not paused, so it stays empty during the pause and gets exactly one answer
        // after resume.
        assertEquals("ok " + (t + 60), call(cb -> camera.startPlayBack((int) t, (int) t + 600, (int) t + 60, cb, finished)));
        assertEquals("ok ", call(camera::pausePlayBack));
        ThingCameraNative.runToEnd("cam-sd");
        assertTrue(finished.list.isEmpty());
        assertEquals("ok ", call(camera::resumePlayBack));
        ThingCameraNative.runToEnd("cam-sd");
        assertEquals(List.of("ok " + (t + 60)), finished.list);
        // Once playback has finished, stopping it fails with -1.
        assertEquals("fail -1", call(camera::stopPlayBack));
    }

    @Test
    public void cloudStorageAndMessagesPlayFromWhatTheDeviceStores() throws Exception {
        ThingCameraNative.Device store = ThingCameraNative.device("cam-store");
        store.cloud.add(new long[]{1000, 2000, 0});
        store.cloudKey = "k1";
        store.messages.put("https://msg/v1", new ThingCameraNative.Message("mk", 5000, true));
        store.messages.put("https://msg/a1", new ThingCameraNative.Message("mk", 3000, false));
        IThingSmartCameraP2P camera = connected("cam-store");

        String auth = "{\"token\":\"t\"}";
        // A key other than the device's cloudKey fails with -4, and a start outside the stored
        // 1000 to 2000 range fails with -2.
        assertEquals("fail -4", call(cb -> camera.playCloudDataWithStartTime(1000, 1500, false, auth, "k2", cb, null)));
        assertEquals("fail -2", call(cb -> camera.playCloudDataWithStartTime(3000, 3500, false, auth, "k1", cb, null)));
        assertEquals("ok 1000", call(cb -> camera.playCloudDataWithStartTime(1000, 1500, false, auth, "k1", cb, null)));
        assertEquals("ok ", call(camera::pausePlayCloudVideo));
        assertEquals("ok ", call(camera::resumePlayCloudVideo));
        assertEquals("ok ", call(camera::stopPlayCloudVideo));
        assertEquals("fail -1", call(camera::stopPlayCloudVideo));

        Answers finished = new Answers();
        // The message stored with false as its last field cannot be played as video; the playable
        // one answers with its own path.
        assertEquals("fail -2", call(cb -> camera.playVideoMessage("https://msg/a1", 0, "mk", cb, null)));
        assertEquals("ok https://msg/v1", call(cb -> camera.playVideoMessage("https://msg/v1", 0, "mk", cb, finished)));
        assertEquals("ok ", call(camera::pauseVideoMessage));
        assertEquals("ok ", call(camera::resumeVideoMessage));
        ThingCameraNative.runToEnd("cam-store");
        assertEquals(List.of("ok https://msg/v1"), finished.list);
        assertEquals("fail -1", call(camera::stopVideoMessage));

        // The audio message fails when started at its stored 3000 and plays when started at 1000.
        assertEquals("fail -1", call(cb -> camera.playAudioMessage("https://msg/a1", 3000, "mk", cb, null)));
        assertEquals("ok https://msg/a1", call(cb -> camera.playAudioMessage("https://msg/a1", 1000, "mk", cb, null)));
        assertEquals("ok ", call(camera::pauseAudioMessage));
        assertEquals("ok ", call(camera::resumeAudioMessage));
        assertEquals("ok ", call(camera::stopAudioMessage));
    }

    @Test
    public void facadeQueuesOnTheSdkThreadAnswersOnceAndReportsASecondConnect() throws Exception {
        info("cam-queue", 4, false);
        IThingSmartCameraP2P camera = ThingIPCSdk.getCameraInstance().createCameraP2P("dev-queue");
        Answers first = new Answers();
        Answers second = new Answers();
        // Two connects back to back: the second is answered ERROR_CONNECTING while the first
        // succeeds on an "ipcsdk-" thread.
        camera.connect("dev-queue", first);
        camera.connect("dev-queue", second);
        assertEquals("fail " + ThingCameraConstants.ERROR_CONNECTING, second.await());
        assertTrue(first.await().startsWith("ok"));
        assertTrue(first.threads.get(0).startsWith("ipcsdk-"));

        Answers connecting = new Answers();
        camera.isConnecting(connecting);
        assertEquals("ok true", connecting.await());
        assertTrue(connecting.threads.get(0).startsWith("ipcsdk-"));
        // The pause gives late extra answers time to arrive; each collector still holds exactly
        // one.
        Thread.sleep(50);
        assertEquals(1, first.list.size());
        assertEquals(1, second.list.size());

        // With an inline executor the operations run on the calling thread, so both answers are
        // there in order without awaiting.
        camera.setSync(Runnable::run);
        Answers inline = new Answers();
        camera.disconnect(inline);
        camera.isConnecting(inline);
        assertEquals(List.of("ok ", "ok false"), inline.list);
        assertEquals(Thread.currentThread().getName(), inline.threads.get(1));
    }

    @Test
    public void connectFailsWithoutInfoForAnotherTypeOrPasswordAndOnASleepingDevice() throws Exception {
        // A cloud error answer makes the connect fail with -10001.
        cloud.put(API, "{\"errorCode\":\"NOT_FOUND\",\"errorMsg\":\"no camera\"}");
        IThingSmartCameraP2P none = ThingIPCSdk.getCameraInstance().createCameraP2P("dev-none");
        assertEquals("fail -10001", call(cb -> none.connect("dev-none", cb)));

        info("cam-ppcs", 2, false);
        IThingSmartCameraP2P ppcs = ThingIPCSdk.getCameraInstance().createCameraP2P("dev-ppcs");
        // A p2pType of 2 fails with -20002, and createCameraP2P then returns null for that device.
        assertEquals("fail -20002", call(cb -> ppcs.connect("dev-ppcs", cb)));
        assertNull(ThingIPCSdk.getCameraInstance().createCameraP2P("dev-ppcs"));

        ThingCameraNative.device("cam-locked").password = "secret";
        info("cam-locked", 4, false);
        IThingSmartCameraP2P locked = ThingIPCSdk.getCameraInstance().createCameraP2P("dev-locked");
        // The device's password differs from the "pw" that info() serves, so the connect fails
        // with -4 and leaves the camera not connecting.
        assertEquals("fail -4", call(cb -> locked.connect("dev-locked", cb)));
        assertEquals("ok false", call(locked::isConnecting));

        ThingCameraNative.device("cam-sleep").asleep = true;
        info("cam-sleep", 4, true);
        IThingSmartCameraP2P sleeping = ThingIPCSdk.getCameraInstance().createCameraP2P("dev-sleep");
        // isLowPowerDevice reads false until a connect has fetched the config; the failed connect
        // to the sleeping device fetches it, and after wirelessWake the connect succeeds.
        assertFalse(ThingIPCSdk.getCameraInstance().isLowPowerDevice("dev-sleep"));
        assertEquals("fail -105", call(cb -> sleeping.connect("dev-sleep", cb)));
        assertTrue(ThingIPCSdk.getCameraInstance().isLowPowerDevice("dev-sleep"));
        ThingIPCSdk.getDoorbell().wirelessWake("dev-sleep");
        assertTrue(call(cb -> sleeping.connect("dev-sleep", cb)).startsWith("ok"));
    }
}
