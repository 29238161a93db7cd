/*
 * Groups the dps that one action sets. functionType defaults to the common key, and currentValue
 * stays null until a value is chosen.
 */
package com.calverex.smart.scene.model.device

import com.calverex.smart.scene.model.constant.DeviceType

/** The dps an action sets on a device, and the value chosen for them. */
class DeviceActionDetailBean(
    val deviceActionDataList: List<DeviceActionData?>,
    val functionType: String = DpCodeType.FUNCTION_TYPE_COMMON.type,
    val deviceType: DeviceType? = null
) {
    var currentValue: Any? = null
}
