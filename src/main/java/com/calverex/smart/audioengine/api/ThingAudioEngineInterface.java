package com.calverex.smart.audioengine.api;

/** The audio engine: its voice detector. */
public interface ThingAudioEngineInterface {
    /** The one voice detector. */
    ThingVoiceDetectorInterface getVoiceDetector();
}
