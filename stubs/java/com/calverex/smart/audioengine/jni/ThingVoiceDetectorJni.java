// Stand-in for the audio engine's native voice detector (JNI, not rebuilt). Each handle is one
// detector: its settings once initialized, and its listener while started. The microphone is the
// host's: hear(voice, ms) says what it picks up next, and each started detector tells its listener
// where speech starts (voice for startDuration ms) and ends (silence for endDuration ms).
package com.calverex.smart.audioengine.jni;

import com.calverex.smart.audioengine.callback.ThingVoiceDetectorListener;

import java.util.HashMap;
import java.util.Map;

public final class ThingVoiceDetectorJni {
    private static final Map<Long, Detector> DETECTORS = new HashMap<>();
    private static long lastHandle;

    private ThingVoiceDetectorJni() {
    }

    private static final class Detector {
        int startDuration, endDuration;
        boolean initialized, speaking;
        /** How long the microphone has heard the opposite of speaking, in ms. */
        int run;
        ThingVoiceDetectorListener listener;
    }

    public static synchronized long create() {
        DETECTORS.put(++lastHandle, new Detector());
        return lastHandle;
    }

    public static synchronized int initialize(long handle, int sampleRate, int channels, int samplesByte, int vadModel, int startDuration, int endDuration) {
        Detector d = DETECTORS.get(handle);
        if (d == null || sampleRate <= 0 || channels < 1 || channels > 2 || samplesByte < 0 || startDuration < 0 || endDuration < 0) {
            return -1;
        }
        d.startDuration = startDuration;
        d.endDuration = endDuration;
        d.initialized = true;
        return 0;
    }

    public static synchronized int start(long handle, ThingVoiceDetectorListener listener) {
        Detector d = DETECTORS.get(handle);
        if (d == null || !d.initialized || listener == null) {
            return -1;
        }
        d.listener = listener;
        d.speaking = false;
        d.run = 0;
        return 0;
    }

    public static synchronized int stop(long handle) {
        Detector d = DETECTORS.get(handle);
        if (d == null || d.listener == null) {
            return -1;
        }
        d.listener = null;
        return 0;
    }

    public static synchronized int destroy(long handle) {
        return DETECTORS.remove(handle) == null ? -1 : 0;
    }

    /** The microphone picks up voice, or silence, for ms milliseconds. */
    public static synchronized void hear(boolean voice, int ms) {
        for (Detector d : DETECTORS.values()) {
            if (d.listener == null) {
                continue;
            }
            d.run = voice != d.speaking ? d.run + ms : 0;
            if (voice && !d.speaking && d.run >= d.startDuration) {
                d.speaking = true;
                d.run = 0;
                d.listener.onVoiceStart();
            } else if (!voice && d.speaking && d.run >= d.endDuration) {
                d.speaking = false;
                d.run = 0;
                d.listener.onVoiceEnd();
            }
        }
    }
}
