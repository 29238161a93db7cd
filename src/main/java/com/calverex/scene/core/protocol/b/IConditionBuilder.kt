/*
 * Setters return the builder as whatever T the caller names, so calls can chain; build() returns
 * Any, which the caller casts.
 */
package com.calverex.scene.core.protocol.b

import com.calverex.scene.core.enumerate.CondType

/** Builds a condition: build() gives its ConditionBase. */
interface IConditionBuilder {
    fun <T : IConditionBuilder?> setCondType(condType: CondType): T

    fun <T : IConditionBuilder?> setExtraInfo(extraInfo: Map<String, Any?>?): T

    fun build(): Any
}
