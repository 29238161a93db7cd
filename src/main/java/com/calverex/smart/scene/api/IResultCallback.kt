/*
 * Generic callback: a typed result on success, or a nullable code with a message on error.
 */
package com.calverex.smart.scene.api

interface IResultCallback<T> {
    fun onSuccess(result: T)

    fun onError(errorCode: String?, errorMessage: String?)
}
