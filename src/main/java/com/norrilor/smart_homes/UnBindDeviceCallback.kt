package com.norrilor.smart_homes

import com.norrilor.smart_homes.util.ToastUtil
import com.calverex.smart.sdk.api.IResultCallback

/**
 * Result callback for unbinding; an error's message goes to a toast.
 */
class UnBindDeviceCallback : IResultCallback {
    override fun onSuccess(
    ) {
        throw NullPointerException()
    }

    override fun onError(code: String, error: String) {
        ToastUtil.showToast(null,error)
    }
}
