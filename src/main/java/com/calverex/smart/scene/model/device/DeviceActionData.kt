/*
 * Every optional part has a default, so dpId and datapointType alone are enough to build one. The
 * chosen value lives in the nested parts: as a key for numbers and as an index for lists.
 */
package com.calverex.smart.scene.model.device

import com.calverex.smart.scene.model.constant.DatapointType
import com.calverex.smart.scene.model.constant.DeviceDpValueType
import com.calverex.smart.scene.model.constant.LightType

/** One dp that an action sets: its type, range or values, and what is chosen. */
class DeviceActionData(
    val dpId: String,
    val datapointType: DatapointType,
    val dpValueType: DeviceDpValueType = DeviceDpValueType.DP_VALUE_TYPE_NORMAL,
    val capability: String? = null,
    val lightType: LightType? = null,
    val dpValueTypeData: DpValueTypeData = DpValueTypeData(),
    val dpEnumTypeData: DpEnumTypeData = DpEnumTypeData()
) {
    var step: Int = 0
    var type: String = ""

    class DpValueTypeData(val min: Int = 0, val max: Int = 0, val unit: String? = null) {
        var currentValueKey: Any? = null
    }

    /** The values of a boolean or enum dp, in the order that the chosen index counts. */
    class DpEnumTypeData(val valueKey: List<Any?> = emptyList()) {
        /**
         * Starts at 0, but with the default empty valueKey even index 0 is out of range.
         */
        var currentIndex: Int = 0
    }
}
