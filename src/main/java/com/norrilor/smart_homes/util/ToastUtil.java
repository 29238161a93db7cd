/*
 * Static helper only; Toast.makeText needs a thread with a Looper, so in practice it is called on
 * the main thread.
 */
package com.norrilor.smart_homes.util;

import android.content.Context;
import android.widget.Toast;

import com.calverex.smart.sdk.ThingBaseSdk;

public final class ToastUtil {
    private ToastUtil() {
    }

    /** Shows a short toast; with no context, on the application's. */
    public static void showToast(Context context, String message) {
        Toast.makeText(context != null ? context : ThingBaseSdk.getApplication(), message, Toast.LENGTH_SHORT).show();
    }
}
