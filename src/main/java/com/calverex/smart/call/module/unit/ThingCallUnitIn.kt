/*
 * Drives the receiving side of a call. launchCallUI first checks whether the call's absolute
 * deadline has already passed, then queries the target device; on success it launches the UI and
 * starts a CallResponseTimer for the remaining time. answerClick sends an answer event and starts
 * an AnswerResponseTimer that waits for the ALREADY_ANSWERED event. onAlreadyAnswered cancels
 * either timer, records which device answered, and pushes the new state to the call interface. The
 * timers, the timeout callback and the call interface come from the base class.
 */
package com.calverex.smart.call.module.unit

import com.calverex.smart.call.module.api.bean.EventMessage
import com.calverex.smart.call.module.api.bean.ThingCall
import com.calverex.smart.call.module.api.bean.ThingCallError
import com.calverex.smart.call.module.api.bean.ThingCallEvent
import com.calverex.smart.call.module.api.bean.ThingTargetState
import com.calverex.smart.call.module.api.message.ICallMessageHandler
import com.calverex.smart.call.module.api.ui.ICallInterfaceProvider
import com.calverex.smart.call.module.api.unit.ICallUnitListener
import com.calverex.smart.call.module.api.util.AnswerResponseTimer
import com.calverex.smart.call.module.api.util.CallResponseTimer
import com.calverex.smart.android.common.utils.L
import com.calverex.smart.call.module.api.util.ThingCallModuleUtil
import com.calverex.smart.call.module.api.util.callModuleScope

import kotlinx.coroutines.launch

class ThingCallUnitIn(
    call: ThingCall,
    messageHandler: ICallMessageHandler,
    listener: ICallUnitListener
) : AbsThingCallUnit(
    call, messageHandler, listener
) {
    private val TAG = "ThingCallUnitIn"
    /**
     * call.timeout is treated as an absolute time in milliseconds, and the test is strictly
     * greater, so a call whose deadline equals the current time still counts as live.
     */
    private fun isAlreadyTimeout():Boolean {
        val now = ThingCallModuleUtil.currentTimeMillis()
        val isTimeout = now > call.timeout
        if (isTimeout) {
            L.w(TAG, "This call is already timeout:${call.timeout} current:$now")
        }
        return isTimeout
    }

    private fun onAlreadyAnswered(event: EventMessage) {
        // Only these two timer types are cancelled; a timer of any other type keeps running.
        if (timer is CallResponseTimer) {
            // 关闭呼叫超时
            cancelTimer()
        }
        if (timer is AnswerResponseTimer) {
            cancelTimer()
        }

        L.i(TAG, "onAlreadyAnswered --${ThingCallModuleUtil.appDeviceId}")
        // A matching appDeviceId means this device sent the answer; any other id means another
        // device took the call.
        if (event.appDeviceId == ThingCallModuleUtil.appDeviceId) {
            // 本机接听
            call.targetState = ThingTargetState.ALREADY_ANSWERED
        } else {
            // 其他设备接听
            call.targetState = ThingTargetState.OTHER_ANSWERED
        }
        // 刷新对端状态
        callInterface?.callUpdate(call)
    }

    override fun getTAG(): String {
        return TAG
    }

    override fun handleUniqueMessage(message: EventMessage) {
        // Only ALREADY_ANSWERED is handled here, and every other event is ignored by this unit.
        when (message.event) {
            ThingCallEvent.ALREADY_ANSWERED -> {
                onAlreadyAnswered(message)
            }
            else -> {

            }
        }
    }

    override fun hangupClick() {
        // The hang-up event is sent while isCalling() is true, and a reject is sent otherwise;
        // both callbacks are empty, so the outcome is not observed.
        if (isCalling()) {
            messageHandler.sendHangUpEvent(
                call,
                {},
                {}
            )
        } else {
            messageHandler.sendRejectEvent(
                call,
                {},
                {}
            )
        }
    }

    override fun launchUISuccess() {
        // nothing to do
    }

    /** The user answered: the cloud's ALREADY_ANSWERED is awaited for as long as AnswerResponseTimer runs. */
    fun answerClick() {
        messageHandler.sendAnswerEvent(call, {}, {})
        // The timer starts right after the send is issued, without waiting for the send's result.
        startTimer(AnswerResponseTimer { timeout.invoke() })
    }

    /**
     * 呼入入口
     *
     * 如果呼叫过来的时候，呼叫已经超时，应该在正常startTimer(CallResponseTimer) 逻辑触发之前，就直接触发
     * CallResponseTimer的超时回调。
     *
     */
    override fun launchCallUI(
        interfaceProvider: ICallInterfaceProvider,
        success: () -> Unit,
        failure: (ThingCallError) -> Unit
    ) {
        L.d(TAG, "launchCallUI call:$call")
        // An expired call fires the timeout callback and fails with TIMEOUT at once, so no UI is
        // launched and no device query is made.
        if (isAlreadyTimeout()) {
            L.i(TAG, "launchCallUI this call is timeout")
            timeout.invoke()
            failure(ThingCallError.TIMEOUT)
            return
        }
        // The device query runs in a coroutine, so success or failure is reported after
        // launchCallUI has already returned.
        callModuleScope.launch {
            val result = ThingCallModuleUtil.queryDeviceBean(call.targetId)
            if (result.isFailure) {
                L.e(TAG, "query device error")
                failure(ThingCallError.GENERAL)
            } else {
                interfaceProvider.launchUI(call)
                // 拉起起成功，开始启动超时timer
                startTimer(
                    CallResponseTimer(
                        call.timeout - ThingCallModuleUtil.currentTimeMillis()
                    ) {
                        timeout.invoke()
                    }
                )
                success.invoke()
            }
        }
    }
}
