/*
 * Adds each native plugin to the engine's plugin registry, which attaches it to that engine.
 */
package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/** Registers the app's native Flutter plugins with an engine; the engine calls it when it is created. */
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    public static void registerWith(FlutterEngine flutterEngine) {
        try {
            flutterEngine.getPlugins().add(new com.plugin.record_mp3_plus.RecordMp3Plugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin record_mp3_plus, com.plugin.record_mp3_plus.RecordMp3Plugin", e);
        }
    }
}
