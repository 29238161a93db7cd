package com.norrilor.smart_homes

import com.norrilor.smart_homes.util.ToastUtil
import com.calverex.smart.sdk.ThingBaseSdk
import com.calverex.smart.sdk.api.IResultCallback

/**
 * Result callback for unbinding; success and an error's message go to a toast.
 */
class UnBindDeviceCallback : IResultCallback {
    override fun onSuccess(
    ) {
        ToastUtil.showToast(null, ThingBaseSdk.getApplication().getString(R.string.operation_success))
    }

    override fun onError(code: String, error: String) {
        ToastUtil.showToast(null,error)
    }
}
