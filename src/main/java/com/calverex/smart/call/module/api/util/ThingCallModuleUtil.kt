/*
 * Static helpers for the call module. They give TimeStampManager-based timestamps, this phone's
 * device id and the signed-in user's identifiers. A suspend lookup reads a DeviceBean from the
 * device plugin's cache and falls back to queryDev.
 */
package com.calverex.smart.call.module.api.util

import com.calverex.smart.android.common.utils.L
import com.calverex.sdk.core.PluginManager
import com.calverex.smart.android.common.utils.PhoneUtil
import com.calverex.smart.android.network.util.TimeStampManager
import com.calverex.smart.home.sdk.ThingHomeSdk
import com.calverex.smart.interior.api.IThingDevicePlugin
import com.calverex.smart.sdk.api.IThingDataCallback
import com.calverex.smart.sdk.bean.DeviceBean
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class ThingCallModuleUtil {

    companion object {
        private const val TAG = "ThingCallModuleUtil"

        @JvmStatic
        fun currentTime() = TimeStampManager.instance().currentTimeStamp

        /**
         * Multiplies currentTime by 1000, so 1700 becomes 1700000.
         */
        @JvmStatic
        fun currentTimeMillis() = TimeStampManager.instance().currentTimeStamp * 1000

        @JvmStatic
        val appDeviceId: String
            get() = PhoneUtil.getDeviceID(null)

        @JvmStatic
        fun getPartnerIdentity(): String {
            // Returns an empty string, not null, when there is no user.
            return ThingHomeSdk.getUserInstance().user?.partnerIdentity ?: ""
        }

        @JvmStatic
        val uid: String
            get() = ThingHomeSdk.getUserInstance().user?.uid ?: ""

        /**
         * 允许同时有多个查询请求
         */
        @JvmStatic
        suspend fun queryDeviceBean(devId: String) =
            suspendCancellableCoroutine<Result<DeviceBean>> { cont ->
                val deviceInstance =
                    PluginManager.service(IThingDevicePlugin::class.java)?.thingSmartDeviceInstance

                // Resumes with a failure rather than throwing, so callers must check the Result.
                if (null == deviceInstance) {
                    cont.resume(Result.failure(Exception("deviceInstance is null")))
                    return@suspendCancellableCoroutine
                }
                // A cached bean resumes at once, and only a cache miss calls queryDev.
                val original = deviceInstance.getDeviceBean(devId)
                if (null == original) {
                    L.d(TAG, "deviceBean cache is null")
                    deviceInstance.queryDev(devId, object : IThingDataCallback<DeviceBean> {
                        override fun onSuccess(result: DeviceBean?) {
                            // A null success result is treated as a failure.
                            if (result == null) {
                                cont.resume(Result.failure(Exception("deviceBean is null")))
                            } else {
                                cont.resume(Result.success(result))
                            }
                        }

                        override fun onError(errorCode: String?, errorMessage: String?) {
                            // Both values go into the message, e.g. "500, timeout", and a null
                            // shows as "null".
                            cont.resume(Result.failure(Exception("$errorCode, $errorMessage")))
                        }

                    })
                    // Leaves without resuming, and the caller stays suspended until a callback
                    // resumes it.
                    return@suspendCancellableCoroutine
                } else {
                    cont.resume(Result.success(original))
                }
            }
    }
}
