/*
 * Serves as the one message handler for all central-control calls and as their MQTT listener.
 * Outgoing events and the session check run as coroutines in callModuleScope, so results reach
 * callers only through the success and failure lambdas. Incoming messages are filtered by protocol
 * and parsed into an EventMessage before any call state is touched. Events arrive only between
 * registerMQListener and unRegisterMQListener.
 */
package com.calverex.smart.call.module.message

import com.calverex.sdk.core.PluginManager
import com.calverex.smart.android.common.utils.L
import com.calverex.smart.android.mqtt.IThingMqttRetainChannelListener
import com.calverex.smart.android.mqtt.MqttMessageBean
import com.calverex.smart.call.module.ThingCallManager
import com.calverex.smart.call.module.api.bean.EventMessage
import com.calverex.smart.call.module.api.bean.ThingCall
import com.calverex.smart.call.module.api.bean.ThingCallError
import com.calverex.smart.call.module.api.bean.ThingCallEvent
import com.calverex.smart.call.module.api.message.ICallMessageHandler
import com.calverex.smart.call.module.api.message.ICallMessageHandlerProvider
import com.calverex.smart.call.module.api.util.ThingCallModuleUtil
import com.calverex.smart.call.module.api.util.callModuleScope
import com.calverex.smart.call.module.unit.AbsThingCallUnit
import com.calverex.smart.interior.api.IThingMqttPlugin
import kotlinx.coroutines.launch

/**
 * Calls with central-control screens: events go out through the cloud (CenterControlCallBusiness)
 * and come in over MQTT, as an EventMessage in the data of a PROTOCOL message. A CALL starts an
 * incoming call; the other events go to the active call of their session.
 */
object CenterControlMessageHandler : ICallMessageHandler, ICallMessageHandlerProvider, IThingMqttRetainChannelListener {
    private const val TAG = "CenterControlMessageHandler"
    const val PROTOCOL = 312

    /**
     * The MQTT server is looked up on every access, so when the MQTT plugin is absent, registering
     * and removing the listener quietly do nothing.
     */
    private val mqttServer
        get() = PluginManager.service(IThingMqttPlugin::class.java)?.mqttServerInstance

    fun registerMQListener() {
        mqttServer?.registerMqttRetainChannelListener(this)
    }

    fun unRegisterMQListener() {
        mqttServer?.removeMqttRetainChannelListener(this)
    }

    /**
     * The same object serves every call, since it keeps no per-call state.
     */
    override fun messageHandler(call: ThingCall): ICallMessageHandler = this

    override fun onMessageReceived(message: MqttMessageBean) {
        if (message.protocol != PROTOCOL) {
            return
        }
        val data = message.data.getJSONObject("data")
        // An unknown event name returns without acting, and a missing extra becomes an empty map.
        // callType is never read from the message, so it stays oneToOne.
        val event = EventMessage(
            event = ThingCallEvent.values().find { it.value == data.getString("event") } ?: return,
            extra = data.getJSONObject("extra") ?: emptyMap(),
            curId = data.getString("curId"),
            targetId = data.getString("targetId"),
            sessionId = data.getString("sessionId"),
            timeout = data.getLongValue("timeout"),
            appDeviceId = data.getString("appDeviceId")
        )
        L.i(TAG, "onMessageReceived $event")
        callModuleScope.launch {
            // A CALL becomes a new incoming call. Any other event is acted on only if the current
            // unit is an AbsThingCallUnit with this session id, and is dropped otherwise.
            if (event.event == ThingCallEvent.CALL) {
                // The sender's curId serves as both from and targetId, so replies go back to the
                // sender. appDeviceId is this app's own id, and no callbacks are passed.
                ThingCallManager.receiveCall(
                    ThingCall(
                        appDeviceId = ThingCallModuleUtil.appDeviceId,
                        type = event.callType,
                        from = event.curId,
                        targetId = event.curId,
                        sessionId = event.sessionId,
                        timeout = event.timeout,
                        extra = event.extra,
                        isCaller = false
                    ), null, null
                )
            } else {
                (ThingCallManager.curCallUnit as? AbsThingCallUnit)
                    ?.takeIf { it.sessionId == event.sessionId }
                    ?.handleMessage(event)
            }
        }
    }

    /** Takes the call if the cloud says its session is still calling. */
    fun setup(call: ThingCall, success: () -> Unit, failure: (ThingCallError) -> Unit) {
        callModuleScope.launch {
            // checkStatus answers with a Result that holds true while the session is still
            // calling. The fold hands true to receiveCall with the caller's callbacks, turns false
            // into TIMEOUT, and turns a failed request into GENERAL after logging it.
            CenterControlCallBusiness().checkStatus(call.sessionId).fold({ calling ->
                if (calling) {
                    ThingCallManager.receiveCall(call, success, failure)
                } else {
                    failure(ThingCallError.TIMEOUT)
                }
            }, {
                L.e(TAG, "checkStatus ${it.message}")
                failure(ThingCallError.GENERAL)
            })
        }
    }

    override fun sendCallEvent(call: ThingCall, success: () -> Unit, failure: (ThingCallError) -> Unit) =
        send(ThingCallEvent.CALL, call, success, failure)

    override fun sendAnswerEvent(call: ThingCall, success: () -> Unit, failure: (ThingCallError) -> Unit) =
        send(ThingCallEvent.ANSWER, call, success, failure)

    override fun sendRejectEvent(call: ThingCall, success: () -> Unit, failure: (ThingCallError) -> Unit) =
        send(ThingCallEvent.REJECT, call, success, failure)

    override fun sendHangUpEvent(call: ThingCall, success: () -> Unit, failure: (ThingCallError) -> Unit) =
        send(ThingCallEvent.HANGUP, call, success, failure)

    override fun sendHeartBeatEvent(call: ThingCall, success: () -> Unit, failure: (ThingCallError) -> Unit) =
        send(ThingCallEvent.HEARTBEAT, call, success, failure)

    private fun send(event: ThingCallEvent, call: ThingCall, success: () -> Unit, failure: (ThingCallError) -> Unit) {
        callModuleScope.launch {
            // The event carries this user's uid as curId and this app's appDeviceId, with the rest
            // copied from the call, so the peer sees this app as the sender.
            CenterControlCallBusiness().sendEvent(
                EventMessage(
                    event, call.type, call.extra, ThingCallModuleUtil.uid, call.targetId,
                    call.sessionId, call.timeout, ThingCallModuleUtil.appDeviceId
                )
            ).fold({ success() }, {
                // Every failure reaches the caller as GENERAL, whatever its cause; the exact
                // message goes only to the log.
                L.e(TAG, "send $event ${it.message}")
                failure(ThingCallError.GENERAL)
            })
        }
    }
}
