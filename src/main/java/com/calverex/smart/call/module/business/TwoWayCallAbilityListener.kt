/*
 * Adapts a network result listener into a callback that reports whether two-way calling is
 * enabled. On failure it passes the response's error code and message through. On success it reads
 * the "enable" field of the returned JSON.
 */
package com.calverex.smart.call.module.business

import com.alibaba.fastjson.JSONObject
import com.calverex.smart.android.network.Business
import com.calverex.smart.android.network.http.BusinessResponse
import com.calverex.smart.home.sdk.callback.IThingResultCallback

class TwoWayCallAbilityListener(private val callback: IThingResultCallback<Boolean>?) : Business.ResultListener<JSONObject> {

    override fun onFailure(bizResponse: BusinessResponse?, bizResult: JSONObject?, apiName: String?) {
        callback?.onError(bizResponse?.errorCode, bizResponse?.errorMsg)
    }

    override fun onSuccess(bizResponse: BusinessResponse?, bizResult: JSONObject?, apiName: String?) {
        // A null result or a missing "enable" key gives onSuccess(null). A non-Boolean value makes
        // the safe-typed cast throw ClassCastException.
        val enable = bizResult?.get("enable") as Boolean?
        callback?.onSuccess(enable)
    }
}
