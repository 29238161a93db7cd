/*
 * Wraps one native voice-activity detector, held as nativeHandle. create makes a new handle,
 * replacing any handle already held, and switches the audio mode to in-communication after saving
 * the earlier mode. destroy releases the handle and restores that mode. initialize, start and stop
 * act on the held handle and return -1 when none is held, else the native result.
 */
package com.calverex.smart.audioengine;

import android.content.Context;
import android.media.AudioManager;

import com.calverex.smart.audioengine.api.ThingVoiceDetectorInterface;
import com.calverex.smart.audioengine.callback.ThingVoiceDetectorListener;
import com.calverex.smart.audioengine.jni.ThingVoiceDetectorJni;

import java.util.concurrent.locks.ReentrantLock;

/**
 * @des implementation class of the voice detect interface
 * @see ThingVoiceDetectorInterface
 */
public class VoiceDetectorImpl implements ThingVoiceDetectorInterface {

    public static VoiceDetectorImpl instance = null;
    /**
     * Handle from ThingVoiceDetectorJni.create; 0 means no detector is held.
     */
    public long nativeHandle = 0;
    /**
     * Fair lock that guards replacing and clearing nativeHandle, and each native call made with
     * it, so destroy() can't release the handle between another call's check and its use.
     */
    public ReentrantLock lock = new ReentrantLock(true);

    /**
     * Read once when the detector is constructed; if ThingAudioEngineManager.context is still null
     * then, the audio mode is never changed.
     */
    public final Context context = ThingAudioEngineManager.context;
    /**
     * Mode in effect before create switched to communication; destroy puts it back.
     */
    public int savedAudioMode = AudioManager.MODE_NORMAL;

    /**
     * Returns 0 on success and -1 when native create yields no handle; in that case any earlier
     * handle is already released and nativeHandle stays 0.
     */
    @Override
    public int create() {
        AudioLog.getInstance().i("ThingVoiceDetectorImpl", "create VAD engine .this =" + this + " Context=" + context + " =============");
        if (context != null) {

            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // A detector already held has switched the mode, so the mode saved then stays.
            if (nativeHandle == 0) {
                savedAudioMode = audioManager.getMode();
            }

            AudioLog.getInstance().i("ThingVoiceDetectorImpl", "set audio mode. Context:" + context);
            AudioLog.getInstance().i("ThingVoiceDetectorImpl", "set audio mode communication...");
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        lock.lock();
        // A detector already held is stopped and destroyed before the new one is made, so a second
        // create leaves no earlier handle live.
        if (nativeHandle != 0) {
            ThingVoiceDetectorJni.stop(nativeHandle);
            ThingVoiceDetectorJni.destroy(nativeHandle);
            nativeHandle = 0;
        }
        long voiceDetectorHandle = ThingVoiceDetectorJni.create();
        if (voiceDetectorHandle == 0) {
            lock.unlock();
            return -1;
        }
        nativeHandle = voiceDetectorHandle;
        AudioLog.getInstance().i("ThingVoiceDetectorImpl", "create VAD engine .this =" + this + " nativeHandle=" + nativeHandle + " =============");
        lock.unlock();
        return 0;
    }

    /**
     * Passes 0 for sample bytes and 600 for end duration to native initialize, and returns -1 when
     * no handle is held.
     */
    @Override
    public int initialize(final int sampleRate, final int channels, final int vadModel, final int startDuration) {
        AudioLog.getInstance().i("ThingVoiceDetectorImpl", "initialize sampleRate:" + sampleRate + " channels:" + channels + ". this =" + this + " nativeHandle=" + nativeHandle);
        lock.lock();
        try {
            if (nativeHandle != 0) {
                return ThingVoiceDetectorJni.initialize(nativeHandle, sampleRate, channels, 0, vadModel, startDuration, 600);
            }
            return -1;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the native initialize result, or -1 when no handle is held.
     */
    @Override
    public int initialize(final int sampleRate, final int channels, final int samplesByte, final int vadModel, final int startDuration, final int endDuration) {
        AudioLog.getInstance().i("ThingVoiceDetectorImpl", " initialize sampleRate:" + sampleRate + " codec:" + samplesByte + " channels:" + channels + ". this =" + this + " nativeHandle=" + nativeHandle);
        lock.lock();
        try {
            if (nativeHandle != 0) {
                return ThingVoiceDetectorJni.initialize(nativeHandle, sampleRate, channels, samplesByte, vadModel, startDuration, endDuration);
            }
            return -1;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Releases the handle without a stop call and returns the native destroy result, or -1 when no
     * handle is held. The audio mode is restored even then, after the lock is released.
     */
    @Override
    public int destroy() {
        AudioLog.getInstance().i("ThingVoiceDetectorImpl", " destroy .this = " + this + " nativeHandle=" + nativeHandle);
        int ret;
        lock.lock();

        if (nativeHandle != 0) {
            ret = ThingVoiceDetectorJni.destroy(nativeHandle);
            nativeHandle = 0;
        } else {
            ret = -1;
        }
        lock.unlock();
        if (context != null) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(savedAudioMode);
        }
        return ret;
    }

    /**
     * Passes the listener to native start with the held handle, or returns -1 when no handle is
     * held.
     */
    @Override
    public int start(final ThingVoiceDetectorListener listener) {
        AudioLog.getInstance().i("ThingVoiceDetectorImpl", " start .this = " + this + " nativeHandle=" + nativeHandle);
        lock.lock();
        try {
            if (nativeHandle != 0) {
                return ThingVoiceDetectorJni.start(nativeHandle, listener);
            }
            return -1;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Leaves nativeHandle set; only destroy and create clear it.
     */
    @Override
    public int stop() {
        AudioLog.getInstance().i("ThingVoiceDetectorImpl", " stop .this = " + this + " nativeHandle=" + nativeHandle);
        lock.lock();
        try {
            if (nativeHandle != 0) {
                return ThingVoiceDetectorJni.stop(nativeHandle);
            }
            return -1;
        } finally {
            lock.unlock();
        }
    }
}
