// Stand-in for Flutter's PluginRegistry: an engine's plugins.
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    /** Attaches the plugin to the engine, unless a plugin of its class is already there. */
    void add(FlutterPlugin plugin);
}
