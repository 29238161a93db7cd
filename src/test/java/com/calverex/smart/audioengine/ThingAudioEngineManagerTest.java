/*
 * Builds ThingAudioEngineManager with a library loader that fails on its first call and a logger
 * that records messages. It then checks library loading, audio-mode handling and voice detection.
 * ThingVoiceDetectorJni.hear pushes voiced and unvoiced events with a number, and the listener
 * records onVoiceStart and onVoiceEnd. create switches the audio mode for calls, and destroy
 * restores it. Events pushed after stop reach no listener.
 */
package com.calverex.smart.audioengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

import com.calverex.smart.audioengine.api.ThingVoiceDetectorInterface;
import com.calverex.smart.audioengine.callback.ThingVoiceDetectorListener;
import com.calverex.smart.audioengine.jni.ThingVoiceDetectorJni;
import com.calverex.smart.audioengine.toolkit.api.ILog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThingAudioEngineManagerTest {
    @Test
    public void loadsItsLibrariesAndDetectsVoiceBetweenStartAndStop() {
        List<String> loaded = new ArrayList<>();
        List<String> log = new ArrayList<>();
        new ThingAudioEngineManager.Builder()
                .setILibLoader(name -> {
                    // Fails only on the very first load and records it as missing, so the list
                    // shows whether that library is tried again.
                    if (loaded.isEmpty()) {
                        loaded.add("missing " + name);
                        throw new Exception(name + " not found");
                    }
                    loaded.add(name);
                })
                .setILog(new ILog() {
                    @Override
                    public void i(String tag, String msg) {
                        log.add(msg);
                    }

                    @Override
                    public void e(String tag, String msg) {
                        log.add("error " + msg);
                    }
                })
                .build();
        // The failure is the second message logged. It arrives through e(), with the loader's
        // exception message appended.
        assertEquals("error loadLibrary failed :ThingAvLogSDK not found", log.get(1));
        Application app = RuntimeEnvironment.getApplication();
        ThingAudioEngineManager.init(app);
        // The failed ThingAvLogSDK is loaded again before ThingAudioEngineSDK.
        assertEquals(List.of("missing ThingAvLogSDK", "ThingAvLogSDK", "ThingAudioEngineSDK"), loaded);

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setMode(AudioManager.MODE_NORMAL);
        ThingVoiceDetectorInterface detector = ThingAudioEngineManager.getInstance().getVoiceDetector();
        assertEquals(0, detector.create());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        // A second create also succeeds.
        assertEquals(0, detector.create());
        assertEquals(0, detector.initialize(16000, 1, 2, 200, 300, 500));
        List<String> heard = new ArrayList<>();
        assertEquals(0, detector.start(new ThingVoiceDetectorListener() {
            @Override
            public void onVoiceStart() {
                heard.add("start");
            }

            @Override
            public void onVoiceEnd() {
                heard.add("end");
            }
        }));
        ThingVoiceDetectorJni.hear(true, 100);
        ThingVoiceDetectorJni.hear(true, 300);
        // The three events before stop yield exactly one start followed by one end.
        ThingVoiceDetectorJni.hear(false, 600);
        assertEquals(0, detector.stop());
        // Sent after stop, this voiced event reaches no listener.
        ThingVoiceDetectorJni.hear(true, 1000);
        assertEquals(List.of("start", "end"), heard);

        assertEquals(0, detector.destroy());
        // destroy puts back the mode that was set before create.
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        // Successful loads are logged through i().
        assertTrue(log.contains("loadLibrary ThingAudioEngineSDK libs"));
    }
}
