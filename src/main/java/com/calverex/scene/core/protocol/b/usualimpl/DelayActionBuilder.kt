/*
 * Builds a delay action as an ActionBase whose executor name and entity id are both "delay". The
 * delay time comes from the two-argument constructor or the chained setters, and both parts
 * default to zero. build() turns the delay time into string-valued executor properties unless a
 * non-empty executor map was supplied, in which case that map wins. Extra properties are passed
 * through unchanged, and may be null.
 */
package com.calverex.scene.core.protocol.b.usualimpl

import com.calverex.scene.core.bean.ActionBase
import com.calverex.scene.core.protocol.b.IActionBuilder

open class DelayActionBuilder() : IActionBuilder {
    private var executorProperty: Map<String, Any?>? = null
    private var extraProperty: Map<String, Any?>? = null
    private var minutes = 0
    private var seconds = 0

    constructor(minutes: Int, seconds: Int) : this() {
        this.minutes = minutes
        this.seconds = seconds
    }

    companion object DEFAULT {
        const val actionExecutor = "delay"
        const val entityId = "delay"
    }

    fun setMinutes(minutes: Int): DelayActionBuilder {
        this.minutes = minutes
        return this
    }

    fun setSeconds(seconds: Int): DelayActionBuilder {
        this.seconds = seconds
        return this
    }

    /**
     * The receiver is returned as whatever builder type the caller asks for, so chained calls keep
     * going on this same instance.
     */
    override fun <T : IActionBuilder> setExecutorProperty(executorProperty: Map<String, Any?>?): T {
        this.executorProperty = executorProperty
        return this as T
    }

    override fun <T : IActionBuilder> setExtraProperty(extraProperty: Map<String, Any>?): T {
        this.extraProperty = extraProperty
        return this as T
    }

    override fun build(): Any {
        val actionBase = ActionBase()
        actionBase.setActionExecutor(actionExecutor)
        // A null map and an empty map are handled the same way: either one falls back to the
        // minutes and seconds.
        actionBase.setExecutorProperty(
            if (executorProperty == null || executorProperty!!.isEmpty()) {
                // No explicit executor properties: derive them from the delay time
                val executorPropertyConstruct: MutableMap<String, Any?> = LinkedHashMap()
                // Example: minutes 1 and seconds 30 give {minutes="1", seconds="30"}. The values
                // are strings, and the LinkedHashMap keeps them in that order.
                executorPropertyConstruct["minutes"] = minutes.toString()
                executorPropertyConstruct["seconds"] = seconds.toString()
                executorPropertyConstruct
            } else executorProperty
        )
        actionBase.setExtraProperty(extraProperty)
        actionBase.setEntityId(entityId)
        return actionBase
    }


}
