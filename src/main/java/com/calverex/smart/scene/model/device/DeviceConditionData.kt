/*
 * Holds one watched dp, with a typed part for each kind of dp. Every part defaults to null, so a
 * reader checks the part that its datapointType needs. A struct dp lists its properties, and each
 * property names its key and type.
 */
package com.calverex.smart.scene.model.device

import com.calverex.smart.scene.model.constant.DatapointType

/** A device dp that a condition watches, with the options and the values chosen for it. */
class DeviceConditionData(
    val deviceId: String?,
    val datapointId: String,
    val datapointType: DatapointType,
    val capability: String? = null,
    val entityType: Int? = null,
    val extraInfo: ExtraInfo? = null,
    val otherTypeData: List<OtherTypeData>? = null,
    val valueTypeData: ValueTypeData? = null,
    val structTypeData: StructTypeData? = null
) {
    /** calType "duration": the dp must hold its value for a time. */
    class ExtraInfo(val calType: String?)

    /** One option of a boolean or enum dp; a virtual one stands for a calculated condition. */
    class OtherTypeData(val datapointKey: String?, val checked: Boolean = false, val virtualItem: Boolean? = null)

    /** operators pairs each operator with whether it is chosen. */
    class ValueTypeData(
        val value: Int,
        val min: Int,
        val max: Int,
        val unit: String? = null,
        val displayValue: String? = null,
        val operators: List<Pair<String, Boolean>>? = null
    )

    class StructTypeData(val properties: List<StructProperty>)

    /**
     * A property may carry valueData, optionsData, both or neither, since both default to null.
     */
    class StructProperty(val basicData: BasicData, val valueData: ValueData? = null, val optionsData: OptionsData? = null)

    class BasicData(val type: DatapointType, val propertyKey: String)

    /**
     * Each operator is paired with whether it is chosen, as in ValueTypeData.
     */
    class ValueData(val operators: List<Pair<String, Boolean>>?, val value: Any?)

    class OptionsData(val propertyValues: List<PropertyValue>?)

    /**
     * checked defaults to false, so each value starts unchosen.
     */
    class PropertyValue(val propertyValueKey: String?, val checked: Boolean = false)
}
