/*
 * Routes the cloud's answer for a camera service page back to a caller's OperationCallBack. A
 * success goes to ThingIPCVASImpl.onGetUrlSuccess with the hybrid type and extInfo. An error is
 * logged under the service's name and answered as failure -1301, with session and request ids 0.
 * The subclasses differ only in that name.
 */
package com.calverex.smart.camera.middleware

import com.alibaba.fastjson.JSONObject
import com.calverex.smart.android.common.utils.L
import com.calverex.smart.camera.camerasdk.thingplayer.callback.OperationCallBack
import com.calverex.smart.home.sdk.callback.IThingResultCallback

/**
 * Hands the cloud's answer {type, url} for a service's page on to the caller, who gets the url
 * when the type is the hybrid type asked for; a cloud error is -1301, as a bad answer is.
 */
open class VASUrlCallback(
    private val service: String,
    private val vas: ThingIPCVASImpl,
    private val callBack: OperationCallBack?,
    private val extInfo: Any?,
    private val hybridType: Int
) : IThingResultCallback<JSONObject> {
    override fun onSuccess(result: JSONObject?) {
        // result may be null and is passed on as it is.
        ThingIPCVASImpl.onGetUrlSuccess(vas, hybridType, result, callBack, extInfo)
    }

    override fun onError(errorCode: String?, errorMessage: String?) {
        L.e("ThingIPCVAS", "$service url failed, code:$errorCode, msg:$errorMessage")
        // A null callBack drops the failure after it has been logged.
        callBack?.onFailure(0, 0, -1301, extInfo)
    }
}

class InspectionUrlCallback(vas: ThingIPCVASImpl, callBack: OperationCallBack?, extInfo: Any?, hybridType: Int) :
    VASUrlCallback("inspection", vas, callBack, extInfo, hybridType)

class CloudStorageUrlCallback(vas: ThingIPCVASImpl, callBack: OperationCallBack?, extInfo: Any?, hybridType: Int) :
    VASUrlCallback("cloud storage", vas, callBack, extInfo, hybridType)

class AiServiceUrlCallback(vas: ThingIPCVASImpl, callBack: OperationCallBack?, extInfo: Any?, hybridType: Int) :
    VASUrlCallback("ai service", vas, callBack, extInfo, hybridType)

class TrafficServiceUrlCallback(vas: ThingIPCVASImpl, callBack: OperationCallBack?, extInfo: Any?, hybridType: Int) :
    VASUrlCallback("traffic service", vas, callBack, extInfo, hybridType)

class AiInspectionUrlCallback(vas: ThingIPCVASImpl, callBack: OperationCallBack?, extInfo: Any?, hybridType: Int) :
    VASUrlCallback("ai inspection", vas, callBack, extInfo, hybridType)
