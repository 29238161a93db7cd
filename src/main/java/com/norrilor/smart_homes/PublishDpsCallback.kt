/*
 * Logs only whether a dp publish succeeded or failed, under the CameraPanelActivity tag, ignoring
 * the error code and message.
 */
package com.norrilor.smart_homes

import android.util.Log
import com.calverex.smart.sdk.api.IResultCallback

class PublishDpsCallback : IResultCallback {
    override fun onError(code: String, error: String) {
        Log.e("CameraPanelActivity", "publishDps err null");
    }

    override fun onSuccess() {
        Log.i("CameraPanelActivity", "publishDps suc null");

    }

}
