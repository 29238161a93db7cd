/*
 * Sends the call module's device-ability request through the app's network Business layer.
 */
package com.calverex.smart.call.module.business

import com.alibaba.fastjson.JSONObject
import com.calverex.smart.android.network.Business
import com.calverex.smart.android.network.ThingApiParams
import com.calverex.smart.home.sdk.callback.IThingResultCallback

class VideoCallBusiness : Business() {

    companion object {
        // Whether the device can take part in two-way video calls: {"enable": Boolean}
        const val TWO_WAY_CALL_ABILITY_API = "m.screen.rtc.ability"
    }

    fun getTwoWayCallAbility(devId: String, callback: IThingResultCallback<Boolean>?) {
        val params = ThingApiParams(TWO_WAY_CALL_ABILITY_API, "1.0", true)
        params.putPostData("devId", devId)
        // The reply is parsed as a JSONObject and passed to TwoWayCallAbilityListener together
        // with the caller's callback, whether or not that callback is null.
        asyncRequest(params, JSONObject::class.java, TwoWayCallAbilityListener(callback))
    }
}
