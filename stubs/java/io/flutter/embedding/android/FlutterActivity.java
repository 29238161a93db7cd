// Stand-in for Flutter's FlutterActivity: takes the cached engine named by the intent or
// creates one on the activity's initial route, then lets the subclass configure it.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

public class FlutterActivity extends Activity {
    public static final String EXTRA_CACHED_ENGINE_ID = "cached_engine_id";
    public static final String EXTRA_INITIAL_ROUTE = "route";
    private FlutterEngine flutterEngine;
    private boolean cachedEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String cachedId = getIntent().getStringExtra(EXTRA_CACHED_ENGINE_ID);
        // An id that is not in the cache falls back to a new engine here, whereas Flutter throws
        // IllegalStateException.
        cachedEngine = cachedId != null && FlutterEngineCache.getInstance().get(cachedId) != null;
        if (cachedEngine) {
            flutterEngine = FlutterEngineCache.getInstance().get(cachedId);
        } else {
            // Unlike Flutter, this never starts a Dart entrypoint on the new engine.
            flutterEngine = new FlutterEngine(this);
            flutterEngine.getNavigationChannel().setInitialRoute(getInitialRoute());
        }
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public String getInitialRoute() {
        String route = getIntent().getStringExtra(EXTRA_INITIAL_ROUTE);
        return route != null ? route : "/";
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!cachedEngine && flutterEngine != null) {
            flutterEngine.destroy();
        }
    }
}
