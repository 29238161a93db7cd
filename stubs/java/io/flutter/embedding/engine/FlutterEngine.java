// Stand-in for Flutter's engine: no Dart VM, only its executor, messenger, navigation channel and
// plugins. As Flutter does, a new engine registers the app's plugins through the app's
// io.flutter.plugins.GeneratedPluginRegistrant, and destroying it detaches them.
package io.flutter.embedding.engine;

import android.content.Context;
import android.util.Log;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.systemchannels.NavigationChannel;
import io.flutter.plugin.platform.PlatformViewsController;

import java.util.LinkedHashMap;
import java.util.Map;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final NavigationChannel navigationChannel = new NavigationChannel();
    private final Map<Class<?>, FlutterPlugin> plugins = new LinkedHashMap<>();
    private final FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(dartExecutor.getBinaryMessenger());
    private boolean destroyed;

    public FlutterEngine(Context context) {
        this(context, null, null, true, false);
    }

    /**
     * dartVmArgs, platformViewsController and waitForRestorationData are ignored here, and no
     * native engine is started.
     */
    public FlutterEngine(Context context, String[] dartVmArgs, PlatformViewsController platformViewsController,
            boolean automaticallyRegisterPlugins, boolean waitForRestorationData) {
        if (automaticallyRegisterPlugins) {
            try {
                Class.forName("io.flutter.plugins.GeneratedPluginRegistrant").getMethod("registerWith", FlutterEngine.class).invoke(null, this);
            } catch (ReflectiveOperationException e) {
                Log.w("FlutterEngine", "no GeneratedPluginRegistrant", e);
            }
        }
    }

    public PluginRegistry getPlugins() {
        return plugin -> {
            if (plugins.putIfAbsent(plugin.getClass(), plugin) == null) {
                plugin.onAttachedToEngine(binding);
            }
        };
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public NavigationChannel getNavigationChannel() {
        return navigationChannel;
    }

    /**
     * Only the plugins are detached here, whereas Flutter's destroy also stops the Dart executor,
     * platform views and native engine.
     */
    public void destroy() {
        for (FlutterPlugin plugin : plugins.values()) {
            plugin.onDetachedFromEngine(binding);
        }
        plugins.clear();
        destroyed = true;
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
