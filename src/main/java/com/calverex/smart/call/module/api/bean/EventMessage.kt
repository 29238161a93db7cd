package com.calverex.smart.call.module.api.bean

/** A call event as the cloud and the devices send it: from curId to targetId. */
data class EventMessage(
    val event: ThingCallEvent,
    val callType: ThingCallType = ThingCallType.oneToOne,
    val extra: Map<String, Any>,
    val curId: String,
    val targetId: String,
    val sessionId: String,
    val timeout: Long,
    val appDeviceId: String
)
