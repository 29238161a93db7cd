/*
 * Lets the app receive the engine's log lines; AudioLog falls back to Logcat without it.
 */
package com.calverex.smart.audioengine.toolkit.api;

/** Where the audio engine's log lines go. */
public interface ILog {
    void i(String tag, String msg);

    void e(String tag, String msg);
}
