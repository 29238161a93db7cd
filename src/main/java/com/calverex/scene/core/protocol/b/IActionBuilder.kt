/*
 * Setters return the builder as whatever type T the caller names, so calls chain; nothing here
 * checks T.
 */
package com.calverex.scene.core.protocol.b

/** Builds an action: build() gives its ActionBase. */
interface IActionBuilder {
    fun <T : IActionBuilder> setExecutorProperty(executorProperty: Map<String, Any?>?): T

    fun <T : IActionBuilder> setExtraProperty(extraProperty: Map<String, Any>?): T

    fun build(): Any
}
