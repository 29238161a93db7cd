/*
 * Wraps two server calls for a central-control call session: triggering a call event and checking
 * whether a session is still calling. Each method suspends in syncRequest and turns the business
 * response into a Kotlin Result. A failed response becomes an Exception holding the error code and
 * message.
 */
package com.calverex.smart.call.module.message

import com.calverex.smart.android.network.Business
import com.calverex.smart.android.network.ThingApiParams
import com.calverex.smart.call.module.api.bean.EventMessage
import com.calverex.smart.call.module.api.bean.ThingCallEvent
import com.calverex.smart.call.module.bean.SessionStatus

/**
 * 中控呼叫的业务类
 * 
 * 主要用于：
 * 1. 触发中控事件
 * 
 * 2. 状态查询
 *    - 查询当前会话状态
 */
class CenterControlCallBusiness : Business() {

    companion object {
        //触发中控事件
        const val TRIGGER_API = "m.screen.rtc.trigger"

        //获取当前会话状态
        const val STATUS_API = "m.screen.rtc.status"
    }

    // 会话状态为 CALLING 时返回 true
    suspend fun checkStatus(sessionId: String): Result<Boolean> {

        val param = ThingApiParams(STATUS_API, "1.0", true)
        // The status query sends sessionId as a GET parameter, while sendEvent puts its fields in
        // POST data.
        param.putGetData("sessionId", sessionId)

        val response = syncRequest(param, SessionStatus::class.java)
        // A successful query with any status other than "CALLING" yields success(false), not
        // failure. Callers must therefore tell a finished session apart from a failed request.
        return if (response.bizResponse.success) {
            Result.success(
                response.bizResult.status == "CALLING"
            )
        } else {
            Result.failure(
                Exception("code<${response.bizResponse.errorCode}>, msg:<${response.bizResponse.errorMsg}>")
            )
        }
    }

    suspend fun sendEvent(event: EventMessage): Result<Unit> {

        val params = ThingApiParams(TRIGGER_API, "1.0", true)
        params.putPostData("event", event.event.value)
        // callType and extra are sent only for CALL events. Every other event carries just the
        // shared fields below.
        if(event.event == ThingCallEvent.CALL){
            params.putPostData("callType", event.callType.value)
            params.putPostData("extra", event.extra)
        }
        params.putPostData("curId", event.curId)
        params.putPostData("targetId", event.targetId)
        params.putPostData("sessionId", event.sessionId)
        params.putPostData("timeout", event.timeout)
        params.putPostData("appDeviceId", event.appDeviceId)

        // The body is parsed as Any and then dropped, because only the success flag decides the
        // result.
        val response = syncRequest(params, Any::class.java).bizResponse
        return if (response.success) {
            Result.success(Unit)
        } else {
            Result.failure(
                Exception("code<${response.errorCode}>, msg:<${response.errorMsg}>")
            )
        }
    }
}
