/*
 * Assembles a ConditionBase describing a device trigger condition for a scene. Callers configure
 * the builder with the constructor and chained setters, and build() reads those fields at the time
 * it is called. The expression comes from an explicit Rule if one was set. Otherwise it is derived
 * from DeviceConditionData according to the datapoint type, or it becomes a lock-member rule when
 * the entity type is 11. extraInfo follows a similar precedence: a caller-supplied map, then a map
 * assembled from the condition data and the temperature, duration and delay setters, then
 * lock-member extras.
 */
package com.calverex.scene.core.protocol.b.usualimpl

import com.calverex.scene.core.bean.ConditionBase
import com.calverex.scene.core.enumerate.CondType
import com.calverex.scene.core.enumerate.ExprType
import com.calverex.scene.core.protocol.b.IConditionBuilder
import com.calverex.scene.core.protocol.expr.Rule
import com.calverex.scene.core.protocol.expr.usualimpl.BoolRule
import com.calverex.scene.core.protocol.expr.usualimpl.CalculateRule
import com.calverex.scene.core.protocol.expr.usualimpl.EnumRule
import com.calverex.scene.core.protocol.expr.usualimpl.LockMemberRule
import com.calverex.scene.core.protocol.expr.usualimpl.RawRule
import com.calverex.scene.core.protocol.expr.usualimpl.StructPropertyRule
import com.calverex.scene.core.protocol.expr.usualimpl.StructRule
import com.calverex.scene.core.protocol.expr.usualimpl.ValueRule
import com.calverex.scene.core.protocol.extra.usualimpl.DeviceCalculateDpExtra
import com.calverex.scene.core.protocol.extra.usualimpl.DeviceDpCapabilityExtra
import com.calverex.scene.core.protocol.extra.usualimpl.DeviceDpPercent1Extra
import com.calverex.scene.core.protocol.extra.usualimpl.DeviceDpPercentExtra
import com.calverex.scene.core.protocol.extra.usualimpl.DeviceTempDpExtra
import com.calverex.scene.core.protocol.extra.usualimpl.LockMemberExtra
import com.calverex.scene.core.protocol.extra.usualimpl.PirDeviceDpExtra
import com.calverex.scene.core.tool.isMatterColorTempDp
import com.calverex.scene.core.util.DeviceUtils
import com.calverex.scene.core.util.PercentUtils
import com.calverex.scene.core.util.TempUtils
import com.calverex.smart.scene.model.constant.DatapointType
import com.calverex.smart.scene.model.device.DeviceConditionData

/**
 * Needed for the generic interface setters, which return `this as T`; the cast is checked only
 * where the caller uses the result.
 */
@Suppress("UNCHECKED_CAST")
class DeviceConditionBuilder : IConditionBuilder {
    /**
     * entityType 1 matches the default of entityKind. The two VALUE_TYPE constants are compared
     * with the schema inputType in build() to pick a percent extra.
     */
    companion object DEFAULT {
        const val entityName = "deviceName"
        const val entitySubIds = "dpId"
        const val entityId = "deviceId"
        const val entityType = 1

        const val VALUE_TYPE_PERCENT = "percent"
        const val VALUE_TYPE_PERCENT_SECOND = "percent1"
    }

    @Deprecated(message = "not in use")
    private var devName: String = ""
    private var devId: String = ""
    private var dpId: String = ""
    /**
     * The constructor switches this to SIMPLE_MATCH for raw and string datapoints, and setCondType
     * can later override either value.
     */
    private var condType: CondType = CondType.EXPR_MATCH
    /**
     * Copied into conditionBase.entityType. build() replaces it with 30 for struct datapoints and
     * checks for 11 to choose the lock-member path.
     */
    private var entityKind: Int = 1
    private var extraInfo: Map<String, Any?>? = null

    /**
     * convertTemp, dpScale and both unit fields feed DeviceTempDpExtra only, defaulting to an
     * empty map, 0 and "" when unset.
     */
    private var convertTemp: Map<String, Int>? = null
    private var dpScale: Int? = null
    private var originTempUnit: String? = null
    private var tempUnit: String? = null
    /**
     * timeWindow, maxSeconds and calType feed DeviceCalculateDpExtra. maxSeconds is passed on even
     * when null.
     */
    private var timeWindow: Long? = null
    private var maxSeconds: Long? = null
    private var calType: String? = null
    private var delayTime: String? = null
    private var members: String? = null
    private var percent: Map<String, String>? = null
    private var percent1: Map<String, String>? = null

    /**
     * When no rule is set, build() derives both the expression and the extra map from this.
     */
    private var deviceConditionData: DeviceConditionData? = null

    /**
     * Read as an Int threshold for value datapoints, where any non-Int gives 0. Read as a String
     * member for lock conditions, where any non-String gives "".
     */
    private var chooseValue: Any? = null

    @Deprecated(message = "not in use")
    fun setDevName(devName: String): DeviceConditionBuilder {
        this.devName = devName
        return this
    }

    fun setDevId(devId: String): DeviceConditionBuilder {
        this.devId = devId
        return this
    }

    fun setDpId(dpId: String): DeviceConditionBuilder {
        this.dpId = dpId
        return this
    }

    override fun <T : IConditionBuilder?> setCondType(condType: CondType): T {
        this.condType = condType
        return this as T
    }

    /**
     * A non-empty map set here replaces the whole derived extraInfo in build(). A null or empty
     * map falls through to derivation.
     */
    override fun <T : IConditionBuilder?> setExtraInfo(extraInfo: Map<String, Any?>?): T {
        this.extraInfo = extraInfo
        return this as T
    }

    /**
     * When set, this takes precedence over deviceConditionData for the expression, but it does not
     * affect how extraInfo is derived.
     */
    private var rule: Rule? = null
    fun setRule(rule: Rule): DeviceConditionBuilder {
        this.rule = rule
        return this
    }

    fun setDpScale(dpScale: Int): DeviceConditionBuilder {
        this.dpScale = dpScale
        return this
    }

    fun setConvertTemp(convertTemp: Map<String, Int>): DeviceConditionBuilder {
        this.convertTemp = convertTemp
        return this
    }

    constructor(
        deviceId: String,
        dpId: String,
        entityType: Int,
        deviceConditionData: DeviceConditionData? = null,
        chooseValue: Any? = null,
    ) {
        this.devId = deviceId
        this.dpId = dpId
        this.entityKind = entityType
        this.deviceConditionData = deviceConditionData
        this.chooseValue = chooseValue
        // Raw and string datapoints are built into a RawRule, which is paired here with simple
        // matching.
        if (deviceConditionData?.datapointType == DatapointType.DATAPOINT_TYPE_RAW
            || deviceConditionData?.datapointType == DatapointType.DATAPOINT_TYPE_STRING
        ) {
            this.condType = CondType.SIMPLE_MATCH
        }
    }

    /**
     * Leaves every default in place. Without a rule, condition data or entityKind 11, build()
     * produces a null expr.
     */
    constructor()

    override fun build(): Any {
        val conditionBase = ConditionBase()
        conditionBase.entityId = this.devId
        conditionBase.entityType = this.entityKind
        conditionBase.entitySubIds = this.dpId
        conditionBase.expr = if (rule != null) {
            mutableListOf(rule?.expr)
        } else if (deviceConditionData != null) {
            // Uses the first checked option. For boolean datapoints only the text "true"
            // (case-insensitive) gives true. For other types a missing option gives the text
            // "null", because toString is called on a nullable value.
            val ope = deviceConditionData?.otherTypeData?.find { it.checked }
            val opeValue = if (deviceConditionData?.datapointType == DatapointType.DATAPOINT_TYPE_BOOLEAN) {
                ope?.datapointKey.toBoolean()
            } else {
                ope?.datapointKey.toString()
            }
            // Struct conditions carry entity type 30. A null structTypeData leaves expr null,
            // because run is skipped.
            if (deviceConditionData?.datapointType == DatapointType.DATAPOINT_TYPE_STRUCT) {
                conditionBase.entityType = 30
                deviceConditionData?.structTypeData?.run {
                    mutableListOf(
                        StructRule.newInstance(
                            properties.mapNotNull {
                                (if (it.basicData.type == DatapointType.DATAPOINT_TYPE_VALUE) {
                                    // A value property uses the first operator flagged true. If
                                    // that property has no value, the whole property is dropped
                                    // from the struct rule.
                                    it.valueData?.operators?.find { pair -> pair.second }?.first?.let {
                                            operation -> operation to (it.valueData?.value ?: return@mapNotNull null)
                                    }
                                } else if (it.basicData.type == DatapointType.DATAPOINT_TYPE_ENUM
                                    || it.basicData.type == DatapointType.DATAPOINT_TYPE_BOOLEAN) {
                                    // Parsing is strict: only "true" and "false" are accepted, so
                                    // "TRUE" or any other text compares against false.
                                    it.optionsData?.propertyValues?.find { value -> value.checked }?.propertyValueKey?.let {
                                        result ->
                                        if (it.basicData.type == DatapointType.DATAPOINT_TYPE_BOOLEAN) {
                                            "==" to (result.toBooleanStrictOrNull() ?: false)
                                        } else {
                                            "==" to result
                                        }
                                    }
                                } else {
                                    // Properties of any other type, or without a selection, map to
                                    // null and are removed by mapNotNull.
                                    null
                                })?.let { pair ->
                                    StructPropertyRule.newInstance(it.basicData.propertyKey, pair.first, pair.second)
                                }
                            }
                        ).expr
                    )
                }
            } else if (deviceConditionData?.datapointType == DatapointType.DATAPOINT_TYPE_VALUE) {
                // If no operator is flagged, let passes null through, so the operator falls back
                // to "==".
                mutableListOf(
                    ValueRule.newInstance(
                        deviceConditionData?.datapointId.toString(),
                        deviceConditionData?.valueTypeData?.operators?.find { it.second }?.first.let {
                            // temperature-like dps compare in the reverse direction
                            if ((deviceConditionData?.capability == "temp"
                                && (deviceConditionData?.isMatterColorTempDp() ?: false)) || (deviceConditionData?.capability?.contains("mattertemp") == true)) {
                                // For Matter colour-temperature datapoints the direction is
                                // flipped, so a chosen ">" is emitted as "<". This matches the
                                // shouldReverse flag set in the extras.
                                if (it == ">") {
                                    "<"
                                } else if (it == "<") {
                                    ">"
                                } else {
                                    it
                                }
                            } else {
                                it
                            }
                        } ?: "==",
                        chooseValue as? Int ?: 0,
                        ExprType.DEVICE
                    ).expr
                )
            } else if (deviceConditionData?.datapointType == DatapointType.DATAPOINT_TYPE_RAW
                 || deviceConditionData?.datapointType == DatapointType.DATAPOINT_TYPE_STRING
            ) {
                // No comparison value is attached; the rule is built from the datapoint id alone.
                mutableListOf(RawRule.newInstance(deviceConditionData?.datapointId.toString(), ExprType.DEVICE).expr)
            } else if ("duration" == (deviceConditionData?.extraInfo)?.calType
                && ope?.virtualItem == true) {
                mutableListOf(CalculateRule.newInstance(deviceConditionData?.datapointId.toString(), opeValue).expr)
            } else if (opeValue is Boolean) {
                mutableListOf(BoolRule.newInstance(deviceConditionData?.datapointId.toString(), opeValue, ExprType.DEVICE).expr)
            } else {
                // opeValue is a String at this point, because the Boolean case was taken just
                // above.
                mutableListOf(EnumRule.newInstance(deviceConditionData?.datapointId.toString(), opeValue as String, ExprType.DEVICE).expr)
            }
        } else if (conditionBase.entityType == 11) {
            mutableListOf(LockMemberRule.newInstance(chooseValue as? String ?: "").expr)
        } else {
            null
        }
        conditionBase.condType = condType.type
        conditionBase.extraInfo = if (!this.extraInfo.isNullOrEmpty()) {
            this.extraInfo
        } else if (deviceConditionData != null) {
            val map = mutableMapOf<String, Any?> ()
            // Uses the same checked option as the expression branch, so the duration extra appears
            // exactly when a CalculateRule was built.
            val ope = deviceConditionData?.otherTypeData?.find { it.checked }
            // The temperature extra depends only on the unit of the value data. It uses the
            // builder's unit, scale and conversion settings.
            if (TempUtils.isTempUnit((deviceConditionData?.valueTypeData)?.unit)) {
                map.putAll(
                    DeviceTempDpExtra(tempUnit ?: "",
                        originTempUnit ?: "",
                        dpScale ?: 0,
                        convertTemp ?: mapOf()).extra
                )
            }
            // The check reads calType from the condition data, while the extra itself carries the
            // builder's calType field.
            if ("duration" == (deviceConditionData?.extraInfo)?.calType
                && ope?.virtualItem == true) {
                map.putAll(
                    DeviceCalculateDpExtra(calType ?: "", timeWindow ?: 0L, maxSeconds).extra
                )
            }
            // The PIR delay is keyed on the entity type of the condition data, not on entityKind.
            if (deviceConditionData?.entityType == 7) {
                map.putAll(
                    PirDeviceDpExtra(delayTime ?: "").extra
                )
            }
            if (deviceConditionData?.datapointType == DatapointType.DATAPOINT_TYPE_VALUE) {
                deviceConditionData?.valueTypeData?.let { valueTypeData ->
                    val show = valueTypeData.displayValue
                    // datapointId must parse as an Int here for the schema lookup.
                    val schemaExt = DeviceUtils.getSchemaMap(deviceConditionData?.deviceId)[deviceConditionData?.datapointId?.toInt()]
                    // Only one display extra is added, in this order of priority: a temperature
                    // capability with a display value, then percent, then percent1. The percent
                    // extras prefer displayValue and otherwise compute the value from value, min
                    // and max.
                    if (deviceConditionData?.capability == "temp" && show != null) {
                        map.putAll(
                            DeviceDpCapabilityExtra(
                            deviceConditionData?.capability,
                            deviceConditionData?.datapointId.toString(),
                            show
                        ).extra
                        )
                    } else if (schemaExt?.inputType == VALUE_TYPE_PERCENT) {
                        map.putAll(
                            DeviceDpPercentExtra(
                                deviceConditionData?.datapointId.toString(),
                                show ?: PercentUtils.getPercent(valueTypeData.value, valueTypeData.min, valueTypeData.max)
                            ).extra
                        )
                    } else if (schemaExt?.inputType == VALUE_TYPE_PERCENT_SECOND) {
                        map.putAll(
                            DeviceDpPercent1Extra(
                                deviceConditionData?.datapointId.toString(),
                                show ?: PercentUtils.getPercentFromOne(valueTypeData.value, valueTypeData.min, valueTypeData.max)
                            ).extra
                        )
                    }

                    // Same condition as the operator swap in the expression branch, so consumers
                    // can tell that the comparison was inverted.
                    if ((deviceConditionData?.capability == "temp"
                        && (deviceConditionData?.isMatterColorTempDp() ?: false))
                        || (deviceConditionData?.capability?.contains("mattertemp") == true)) {
                        map.put("shouldReverse", true)
                    }
                }
            }
            // This may be an empty map rather than null when no extra applies.
            map
        } else if (conditionBase.entityType == 11) {
            // Only used when there is no condition data and the entity type is 11; members
            // defaults to "".
            LockMemberExtra(members ?: "").extra
        } else {
            null
        }
        return conditionBase
    }

    fun setTimeWindow(timeWindow: Long): DeviceConditionBuilder {
        this.timeWindow = timeWindow
        return this
    }

    fun setMaxSeconds(maxSeconds: Long): DeviceConditionBuilder {
        this.maxSeconds = maxSeconds
        return this
    }

    fun setTempUnit(tempUnit: String): DeviceConditionBuilder {
        this.tempUnit = tempUnit
        return this
    }

    fun setOriginTempUnit(originTempUnit: String): DeviceConditionBuilder {
        this.originTempUnit = originTempUnit
        return this
    }

    fun setCalType(calType: String): DeviceConditionBuilder {
        this.calType = calType
        return this
    }

    fun setDelayTime(delayTime: String): DeviceConditionBuilder {
        this.delayTime = delayTime
        return this
    }

    fun setMembers(members: String): DeviceConditionBuilder {
        this.members = members
        return this
    }

    /**
     * The runtime type matters: Int is used for value thresholds and String for lock members.
     */
    fun setChooseValue(chooseValue: Any): DeviceConditionBuilder {
        this.chooseValue = chooseValue
        return this
    }

    fun setPercent(percent: Map<String, String>): DeviceConditionBuilder {
        this.percent = percent
        return this
    }

    fun setPercent1(percent1: Map<String, String>): DeviceConditionBuilder {
        this.percent1 = percent1
        return this
    }
}
