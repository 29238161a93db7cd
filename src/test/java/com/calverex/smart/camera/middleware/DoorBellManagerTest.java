/*
 * Drives the doorbell manager end to end through the in-memory MQTT broker. Fake device messages
 * are published on the bell's device topic, and the manager turns them into observer callbacks;
 * its answer, hang-up and refuse calls publish protocol 308 messages back to the device. Every
 * callback is recorded as one line in heard, so each test asserts the exact order of
 * notifications. Timeouts are driven by advancing the Robolectric main looper clock instead of
 * waiting in real time.
 */
package com.calverex.smart.camera.middleware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.calverex.smart.android.camera.sdk.ThingIPCSdk;
import com.calverex.smart.android.camera.sdk.api.IThingIPCDoorBellManager;
import com.calverex.smart.android.camera.sdk.bean.ThingDoorBellCallModel;
import com.calverex.smart.android.camera.sdk.callback.ThingSmartDoorBellObserver;
import com.calverex.smart.home.sdk.ThingHomeSdk;
import com.calverex.smart.mqtt.ThingMqttServer;
import com.calverex.smart.sdk.bean.DeviceBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cloud.MqttBroker;

@RunWith(RobolectricTestRunner.class)
public class DoorBellManagerTest {
    private static final String BELL = "bell1";
    /**
     * Observer callbacks append here, and the assertions read it; a copy-on-write list keeps those
     * reads consistent if a callback arrives off the test thread.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Each callback writes one line naming the event and the message id, so one list comparison
     * checks both which callbacks fired and their order.
     */
    private final ThingSmartDoorBellObserver observer = new ThingSmartDoorBellObserver() {
        @Override
        public void doorBellCallDidReceivedFromDevice(ThingDoorBellCallModel callModel, DeviceBean deviceBean) {
            heard.add("ring " + callModel.getMessageId() + " " + callModel.getType() + " " + deviceBean.devId);
        }

        @Override
        public void doorBellCallDidAnsweredByOther(ThingDoorBellCallModel callModel) {
            heard.add("answered by other " + callModel.getMessageId());
        }

        @Override
        public void doorBellCallDidHangUp(ThingDoorBellCallModel callModel) {
            heard.add("hang up " + callModel.getMessageId());
        }

        @Override
        public void doorBellCallDidCanceled(ThingDoorBellCallModel callModel, boolean timeOut) {
            heard.add("canceled " + callModel.getMessageId() + (timeOut ? " timeout" : ""));
        }

        @Override
        public void doorBellCallDidAnswered(ThingDoorBellCallModel callModel) {
            heard.add("answered " + callModel.getMessageId());
        }

        @Override
        public void doorBellCallDidRefuse(ThingDoorBellCallModel callModel) {
            heard.add("refused " + callModel.getMessageId());
        }
    };
    private IThingIPCDoorBellManager manager;

    @Before
    public void setUp() {
        // The bell must be in the home data cache before any ring arrives, because the ring line
        // reports the cached bean's devId.
        DeviceBean bell = new DeviceBean();
        bell.devId = BELL;
        bell.pv = "2.2";
        bell.localKey = "key";
        ThingHomeSdk.getDataInstance().putDeviceBean(bell);
        // The manager comes from static SDK accessors and so outlives a single test, which is why
        // tearDown removes the observer.
        manager = ThingIPCSdk.getDoorbell().getDoorBellManager();
        manager.addObserver(observer);
    }

    @After
    public void tearDown() {
        manager.removeAllObservers();
    }

    /** The device's message on its topic, as the cloud's broker delivers it. */
    private static void fromDevice(int protocol, String data) {
        // Wraps data in the device envelope, with t in seconds, and publishes it on the bell's
        // device topic.
        MqttBroker.getInstance().publish(ThingMqttServer.deviceTopic(BELL),
                "{\"protocol\":" + protocol + ",\"t\":" + System.currentTimeMillis() / 1000 + ",\"data\":" + data + "}");
    }

    private static void ring(String messageId, String type) {
        // A protocol 43 ring: etype becomes the call model's type and edata its message id, as the
        // ring line in heard shows.
        fromDevice(43, "{\"devId\":\"" + BELL + "\",\"etype\":\"" + type + "\",\"edata\":\"" + messageId
                + "\",\"timestamp\":1,\"dataTimestamp\":" + System.currentTimeMillis() + "}");
    }

    private static void event(String messageId, String event) {
        // A protocol 308 call event from the device, such as accept, stop or cancel, for the call
        // whose id is in eData.
        fromDevice(308, "{\"devId\":\"" + BELL + "\",\"eData\":\"" + messageId + "\",\"event\":\"" + event + "\"}");
    }

    /** The event of the last 308 message sent to the device. */
    private static String lastSent() {
        // Throws an index error if nothing was published to the device; the call fields sit two
        // data levels deep inside the envelope.
        List<String> sent = MqttBroker.getInstance().payloads("smart/device/in/" + BELL);
        JSONObject message = JSONObject.parseObject(sent.get(sent.size() - 1));
        assertEquals(308, message.getIntValue("protocol"));
        JSONObject call = message.getJSONObject("data").getJSONObject("data");
        return call.getString("eData") + " " + call.getString("event");
    }

    @Test
    public void ringAnswerAndDeviceEvents() {
        ring("m1", "ac_doorbell");
        assertEquals(List.of("ring m1 ac_doorbell bell1"), heard);
        assertEquals(0, manager.answerDoorBellCall("m1"));
        assertEquals("m1 accept", lastSent());
        // The device echoes accept, yet heard gets no answered-by-other line for m1, because this
        // client answered it itself.
        event("m1", "accept"); // the echo of our own answer
        event("m1", "stop");
        assertEquals(List.of("ring m1 ac_doorbell bell1", "answered m1", "hang up m1"), heard);
        assertNull(manager.getCallModelByMessageId("m1"));

        heard.clear();
        ring("m2", "ac_doorbell");
        event("m2", "accept");
        // m2 was accepted by the device without a local answer, so observers hear answered by
        // other and a local answer is turned down with -2301.
        assertEquals(-2301, manager.answerDoorBellCall("m2"));
        event("m2", "cancel");
        ring("m3", "ac_doorbell");
        // m3 has not been answered, so hanging it up fails with -2305, while refuse both publishes
        // refuse to the device and notifies observers.
        assertEquals(-2305, manager.hangupDoorBellCall("m3"));
        manager.refuseDoorBellCall("m3");
        assertEquals("m3 refuse", lastSent());
        assertEquals(List.of("ring m2 ac_doorbell bell1", "answered by other m2", "canceled m2",
                "ring m3 ac_doorbell bell1", "refused m3"), heard);
    }

    @Test
    public void unansweredCallRingsOutAndAnsweredOneHangsUp() {
        ring("m4", "ac_doorbell");
        ring("m5", "ac_doorbell");
        assertEquals(0, manager.answerDoorBellCall("m5"));
        // Advancing the looper clock by 26 seconds lets unanswered m4 end as canceled with timeout
        // while answered m5 goes on; m4 is then gone, and answering it gives -2300.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26));
        assertEquals(List.of("ring m4 ac_doorbell bell1", "ring m5 ac_doorbell bell1", "answered m5", "canceled m4 timeout"), heard);
        assertEquals(-2300, manager.answerDoorBellCall("m4"));

        // After a further MAX_CALL_SECONDS the answered m5 is ended locally: observers hear hang
        // up, and stop is published to the device.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(CallTimeoutTask.MAX_CALL_SECONDS));
        assertEquals("hang up m5", heard.get(heard.size() - 1));
        assertEquals("m5 stop", lastSent());

        // A plain doorbell only tells the observers
        ring("m6", "doorbell");
        assertEquals("ring m6 doorbell bell1", heard.get(heard.size() - 1));
        // Answering it gives -2300, the same result as for m4 after its timeout.
        assertEquals(-2300, manager.answerDoorBellCall("m6"));
    }
}
