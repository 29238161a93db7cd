/*
 * Gives this install a random UUID. The UUID is stored in private preferences on first use and
 * read back on every later call.
 */
package com.calverex.smart.android.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.calverex.smart.sdk.ThingBaseSdk;

import java.util.UUID;

public final class PhoneUtil {
    private PhoneUtil() {
    }

    /** This install's id: made once and kept; a null context means the SDK's. */
    public static synchronized String getDeviceID(Context context) {
        Context app = context != null ? context : ThingBaseSdk.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("thing_phone", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        // This runs only when no id is stored yet. The method's lock keeps two first callers in
        // one process from storing two different ids.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }
}
