/*
 * Pairs a category's message handler provider with its UI provider. The first defaults to
 * CenterControlMessageHandler, so only the UI provider must be given.
 */
package com.calverex.smart.call.module.bean

import com.calverex.smart.call.module.api.message.ICallMessageHandlerProvider
import com.calverex.smart.call.module.api.ui.ICallInterfaceProvider
import com.calverex.smart.call.module.message.CenterControlMessageHandler

data class ProviderContext(
    val messageHandlerProvider: ICallMessageHandlerProvider = CenterControlMessageHandler,
    val interfaceProvider: ICallInterfaceProvider
)
