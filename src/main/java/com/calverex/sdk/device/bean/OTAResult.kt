package com.calverex.sdk.device.bean

/**
 * Wraps for ota function returns.
 */
sealed class OTAResult<out R> {

    /**
     * Wraps on ota function return success.
     * @param data wraps the returned value
     */
    data class Success<out T>(val data: T) : OTAResult<T>()

    /**
     * Wraps on ota function return failure.
     * @param exception wraps the returned exception
     */
    data class Error(val exception: Exception) : OTAResult<Nothing>()

    // Final, or each data class would generate its own and this would never run.
    final override fun toString(): String {
        /**
         * The when needs no else branch because the class is sealed. Adding a subclass stops this
         * compiling until it is handled here.
         */
        return when (this) {
            is Success<*> -> "Success[data=$data]"
            is Error -> "Error[exception=$exception]"
        }
    }
 }
