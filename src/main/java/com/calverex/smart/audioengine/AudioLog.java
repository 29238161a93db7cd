/*
 * Writes the audio engine's info and error lines through one shared instance.
 */
package com.calverex.smart.audioengine;

import android.util.Log;

import com.calverex.smart.audioengine.toolkit.api.ILog;

/** The audio engine's log: to the log that the manager's builder was given, else to Logcat. */
public final class AudioLog {
    private static final AudioLog INSTANCE = new AudioLog();

    private AudioLog() {
    }

    public static AudioLog getInstance() {
        return INSTANCE;
    }

    public void i(String tag, String msg) {
        // The log is looked up on every call rather than stored, so an ILog given to the builder
        // later is used from then on.
        ILog log = ThingAudioEngineManager.Builder().getILog();
        if (log != null) {
            log.i(tag, msg);
        } else {
            Log.i(tag, msg);
        }
    }

    public void e(String tag, String msg) {
        ILog log = ThingAudioEngineManager.Builder().getILog();
        if (log != null) {
            log.e(tag, msg);
        } else {
            Log.e(tag, msg);
        }
    }
}
