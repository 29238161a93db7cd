/*
 * Runs a virtual camera's connect and preview against a local cloud and the native stub. connect
 * fetches the video URL and key for the device from the virtual-video endpoint. startPreview then
 * answers with that URL once the native stub has a message registered for it. A failed lookup or
 * an empty URL makes connect fail.
 */
package com.calverex.smart.camera.middleware.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.calverex.smart.android.network.ThingSmartNetWork;
import com.calverex.smart.camera.camerasdk.thingplayer.callback.OperationDelegateCallBack;
import com.calverex.smart.camera.nativeapi.ThingCameraNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class VirtualCameraP2PTest {
    private static final String VIDEO = "https://videos/demo.mp4";

    /** The answer, "ok <data>" or "fail <code>", once the cloud has answered. */
    private static String answer(Consumer<OperationDelegateCallBack> op) throws InterruptedException {
        List<String> answers = new ArrayList<>();
        op.accept(new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                answers.add("ok " + data);
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errCode) {
                answers.add("fail " + errCode);
            }
        });
        // Up to 500 rounds of idling the main looper and sleeping 10 ms; get(0) throws if nothing
        // has answered by then.
        for (int i = 0; i < 500 && answers.isEmpty(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answers.get(0);
    }

    @Test
    public void connectsToTheCloudVideoAndPlaysIt() throws Exception {
        try (CloudServer cloud = CloudServer.start("{\"thing.m.ipc.virtual.video.get\":{\"result\":{\"url\":\"" + VIDEO + "\",\"secretKey\":\"k1\"}}}")) {
            ThingSmartNetWork.setBaseUrl(cloud.url());
            // The native stub keys the video by its URL and is given the same key, k1, that the
            // cloud returns.
            ThingCameraNative.device("demo1").messages.put(VIDEO, new ThingCameraNative.Message("k1", 8000, true));
            VirtualCameraP2P camera = new VirtualCameraP2P(4, "demo1");

            assertTrue(answer(cb -> camera.connect("demo1", cb)).startsWith("ok "));
            assertEquals("demo1", cloud.calls("thing.m.ipc.virtual.video.get").get(0).getJSONObject("postData").getString("devId"));
            assertEquals("ok " + VIDEO, answer(cb -> camera.startPreview(4, cb)));
            // Starting preview opens a native session whose feature string includes cloudStorage
            // set to 1.
            assertTrue(ThingCameraNative.sessionOf("demo1").features.contains("\"cloudStorage\":1"));

            // cloud.put swaps the endpoint's reply on the running server, so the next connect sees
            // an error response and fails with -10001; an empty url then fails the same way.
            cloud.put("thing.m.ipc.virtual.video.get", "{\"errorCode\":\"NOT_FOUND\",\"errorMsg\":\"no video\"}");
            assertEquals("fail -10001", answer(cb -> camera.connect("demo1", cb)));
            cloud.put("thing.m.ipc.virtual.video.get", "{\"result\":{\"url\":\"\",\"secretKey\":\"k1\"}}");
            assertEquals("fail -10001", answer(cb -> camera.connect("demo1", cb)));
        }
    }
}
