/*
 * Tests incoming video calls from a screen device. Call events are published on the device's MQTT
 * topic, the app is expected to open CameraVideoCallActivity, and the ANSWER and HANGUP events it
 * sends are read back as m.screen.rtc.trigger calls recorded by the local cloud. Each test first
 * stores device screen1 and logs in user u1. The call module's isCalling shows whether a call is
 * active.
 */
package com.norrilor.smart_homes;

import static com.norrilor.smart_homes.CameraPanelActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.calverex.sdk.core.PluginManager;
import com.calverex.smart.android.common.utils.PhoneUtil;
import com.calverex.smart.android.network.ThingSmartNetWork;
import com.calverex.smart.android.user.bean.User;
import com.calverex.smart.call.module.api.IThingCallModule;
import com.calverex.smart.home.sdk.ThingHomeSdk;
import com.calverex.smart.mqtt.ThingMqttServer;
import com.calverex.smart.sdk.bean.DeviceBean;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

import cloud.CloudServer;
import cloud.MqttBroker;

@RunWith(RobolectricTestRunner.class)
public class CameraVideoCallActivityTest {
    private static CloudServer cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        // Only the trigger API is stubbed, and every event the app sends for a session goes
        // through it.
        cloud = CloudServer.start("{\"m.screen.rtc.trigger\": {\"result\": true}}");
    }

    @AfterClass
    public static void stopCloud() {
        cloud.close();
    }

    @Before
    public void screenAndLogin() {
        ThingSmartNetWork.setBaseUrl(cloud.url());
        DeviceBean screen = new DeviceBean();
        screen.devId = "screen1";
        ThingHomeSdk.getDataInstance().putDeviceBean(screen);
        User user = new User();
        user.uid = "u1";
        // The events built by receive name u1 as their targetId, which matches this login.
        ThingHomeSdk.getUserInstance().loginSuccess(user);
    }

    /** A call event from the screen, on its MQTT topic. */
    static void receive(String event, String session, long deadline, String appDeviceId) {
        // The message is built by concatenation, so event, session and appDeviceId must not
        // contain quotes; callers pass the deadline as currentTimeMillis plus an offset.
        MqttBroker.getInstance().publish(ThingMqttServer.deviceTopic("screen1"), "{\"protocol\": 312, \"t\": 0, \"data\": {"
                + "\"event\": \"" + event + "\", \"extra\": {\"category\": \"screen\"}, \"curId\": \"screen1\", \"targetId\": \"u1\","
                + " \"sessionId\": \"" + session + "\", \"timeout\": " + deadline + ", \"appDeviceId\": \"" + appDeviceId + "\"}}");
    }

    /** The call screen that the app opened. */
    public static CameraVideoCallActivity opened() throws InterruptedException {
        Intent[] started = new Intent[1];
        // Assigning inside the condition keeps the first started intent. Once it is set, the
        // short-circuit stops further calls to getNextStartedActivity, which would take intents
        // off the queue.
        await(() -> started[0] != null || (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(CameraVideoCallActivity.class, started[0]).setup().get();
    }

    /** The events sent to the cloud for a session. */
    public static List<String> sent(CloudServer cloud, String session) {
        // Keeps the trigger calls for one session in the order the cloud received them and returns
        // their event names.
        return cloud.calls("m.screen.rtc.trigger").stream().map(c -> c.getJSONObject("postData"))
                .filter(data -> session.equals(data.getString("sessionId"))).map(data -> data.getString("event"))
                .collect(Collectors.toList());
    }

    private static boolean calling() {
        return PluginManager.service(IThingCallModule.class).isCalling();
    }

    @Test
    public void anIncomingCallOpensTheCallScreenWhichAnswersAndHangsUp() throws Exception {
        receive("CALL", "in1", System.currentTimeMillis() + 30_000, "");
        CameraVideoCallActivity screen = opened();
        TextView status = screen.findViewById(R.id.call_status);
        assertEquals("screen1 来电", status.getText().toString());
        assertTrue(calling());

        screen.findViewById(R.id.call_answer).performClick();
        await(() -> sent(cloud, "in1").contains("ANSWER"));
        // ALREADY_ANSWERED is sent with this phone's own PhoneUtil device id, and the status must
        // then read call_in_progress.
        receive("ALREADY_ANSWERED", "in1", 0, PhoneUtil.getDeviceID(null));
        await(() -> screen.getString(R.string.call_in_progress).equals(status.getText().toString()));

        screen.findViewById(R.id.call_hangup).performClick();
        // After hanging up, the session's events must be exactly ANSWER then HANGUP, and the call
        // module must no longer be calling.
        await(() -> sent(cloud, "in1").equals(List.of("ANSWER", "HANGUP")) && !calling());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRingWithNoAnswerTimesOut() throws Exception {
        // With a deadline one second ahead and no answer, the screen must finish on its own well
        // within await's limit.
        receive("CALL", "in2", System.currentTimeMillis() + 1_000, "");
        CameraVideoCallActivity screen = opened();
        await(screen::isFinishing);
        assertFalse(calling());
        // A ring that timed out sends no event at all for its session.
        assertEquals(List.of(), sent(cloud, "in2"));
    }

    @Test
    public void afterLogoutCallsAreNoLongerHeard() throws Exception {
        ThingHomeSdk.getUserInstance().logout();
        receive("CALL", "in3", System.currentTimeMillis() + 30_000, "");
        // Nothing should happen here, so there is no condition to await; a fixed real sleep plus
        // an idle gives a wrongly accepted call time to start an activity.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
