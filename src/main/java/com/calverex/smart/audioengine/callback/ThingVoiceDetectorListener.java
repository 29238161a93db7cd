/*
 * Callbacks that mark the two edges of detected speech.
 */
package com.calverex.smart.audioengine.callback;

/** Hears where speech starts and ends in the microphone's sound. */
public interface ThingVoiceDetectorListener {
    void onVoiceStart();

    void onVoiceEnd();
}
