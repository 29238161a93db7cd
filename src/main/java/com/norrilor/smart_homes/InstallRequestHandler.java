/*
 * Answers Flutter's request for permission to install packages. When the app may already install
 * them, it replies at once. Otherwise it opens the system settings page for this package and
 * stores the Result on the MainActivity it was built with, so that screen's activity-result
 * handling can reply once the user comes back. The request code comes from the same activity,
 * which ties the request to its result.
 */
package com.norrilor.smart_homes;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Handles "baseApplication3" calls; only "requestInstall" on API 26 or later is acted on.
 */
class InstallRequestHandler implements MethodChannel.MethodCallHandler {
    public final MainActivity activity;

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("requestInstall")) {
            // canRequestPackageInstalls and the MANAGE_UNKNOWN_APP_SOURCES settings action exist
            // only from API 26.
            if (Build.VERSION.SDK_INT >= 26) {
                MainActivity mainActivity = this.activity;
                // Permission already granted, so answer "1" at once without opening settings.
                if (mainActivity.getPackageManager().canRequestPackageInstalls()) {
                    result.success("1");
                    return;
                }
                // The package: URI opens the settings screen on this app's own entry instead of
                // the list of all apps.
                Uri packageUri = Uri.parse("package:" + mainActivity.getPackageName());
                mainActivity.startActivityForResult(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", packageUri), mainActivity.installRequestCode);
                // Kept so onActivityResult can answer the call once the settings screen returns.
                mainActivity.pendingResult = result;
            }
        }
    }

    public InstallRequestHandler(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
