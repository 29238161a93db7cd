/*
 * Chooses the message handler for a call; CenterControlMessageHandler always returns itself.
 */
package com.calverex.smart.call.module.api.message

import com.calverex.smart.call.module.api.bean.ThingCall

interface ICallMessageHandlerProvider {
    fun messageHandler(call: ThingCall): ICallMessageHandler
}
