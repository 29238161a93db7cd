/*
 * Declares the voice detector's lifecycle, its two ways of being configured, and the start call
 * that binds a listener.
 */
package com.calverex.smart.audioengine.api;

import com.calverex.smart.audioengine.callback.ThingVoiceDetectorListener;

/**
 * Detects voice in the microphone's sound: create, initialize, then start with a listener and
 * stop; destroy at the end. Each call answers 0, or a negative code.
 */
public interface ThingVoiceDetectorInterface {
    int create();

    /** durations in milliseconds: voice for startDuration starts speech. */
    int initialize(int sampleRate, int channels, int vadModel, int startDuration);

    /** and silence for endDuration ends it; samplesByte is the bytes of a sample, 0 for the default. */
    int initialize(int sampleRate, int channels, int samplesByte, int vadModel, int startDuration, int endDuration);

    int destroy();

    /**
     * While the detector runs, until stop, the listener hears onVoiceStart and onVoiceEnd.
     */
    int start(ThingVoiceDetectorListener listener);

    int stop();
}
