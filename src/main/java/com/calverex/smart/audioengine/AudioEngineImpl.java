/*
 * Hands out the one shared voice detector and creates it on the first request.
 */
package com.calverex.smart.audioengine;

import com.calverex.smart.audioengine.api.ThingAudioEngineInterface;
import com.calverex.smart.audioengine.api.ThingVoiceDetectorInterface;

/** The audio engine, one for the app (ThingAudioEngineManager.getInstance). */
public class AudioEngineImpl implements ThingAudioEngineInterface {
    public static AudioEngineImpl instance;

    /** Made on first use, so ThingAudioEngineManager.init(Context) comes first. */
    @Override
    public synchronized ThingVoiceDetectorInterface getVoiceDetector() {
        // The method is synchronized on this engine, so two first calls at once can't each make a
        // detector; later calls return the stored VoiceDetectorImpl.instance.
        if (VoiceDetectorImpl.instance == null) {
            VoiceDetectorImpl.instance = new VoiceDetectorImpl();
        }
        return VoiceDetectorImpl.instance;
    }
}
