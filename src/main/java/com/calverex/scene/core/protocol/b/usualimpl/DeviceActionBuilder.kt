/*
 * Builds a device data-point action as an ActionBase from a selected raw value and its display
 * form. build() picks the executor name from the step flag and the device type. It then fills the
 * executor and extra properties either from maps the caller set or, when those are null or empty,
 * from construct(). construct() reads the DeviceActionDetailBean and also writes the chosen values
 * back into it, so each call changes the bean. build() calls construct() once for each empty map,
 * which means two calls when both are empty. All setters return this for chaining and must be
 * called before build().
 */
package com.calverex.scene.core.protocol.b.usualimpl

import com.calverex.scene.core.bean.ActionBase
import com.calverex.scene.core.protocol.b.IActionBuilder
import com.calverex.scene.core.util.TempUtils
import com.calverex.smart.scene.model.constant.DatapointType
import com.calverex.smart.scene.model.constant.DeviceDpValueType
import com.calverex.smart.scene.model.constant.DeviceStepType
import com.calverex.smart.scene.model.constant.DeviceType
import com.calverex.smart.scene.model.constant.LightType
import com.calverex.smart.scene.model.device.DeviceActionData
import com.calverex.smart.scene.model.device.DeviceActionDetailBean
import com.calverex.smart.scene.model.device.DpCodeType
import com.calverex.smart.scene.model.device.LightDeviceChooseBean

open class DeviceActionBuilder : IActionBuilder {
    /**
     * Maps set by the caller. When one is non-null and non-empty, it replaces the map that
     * construct() would otherwise derive for that slot.
     */
    private var executorProperty: Map<String, Any?>? = null
    private var extraProperty: Map<String, Any?>? = null

    companion object DEFAULT {
        const val actionExecutor = "dpIssue"
        const val entityId = "devId"
    }

    /**
     * Becomes the entity id in build(). It stays an empty string if it is never set.
     */
    private var devId: String? = ""
    /**
     * Holds the data-point metadata. When it is null, construct() produces two empty maps.
     * Otherwise construct() writes currentValue and the per-point current keys back into this
     * bean.
     */
    private var deviceActionDetailData: DeviceActionDetailBean? = null
    /**
     * Most branches parse this through its string form with toInt(), so it must print as an
     * integer. The temperature-unit branch uses it as is, and the light branches require a
     * LightDeviceChooseBean.
     */
    private var selDpValue: Any? = null
    /**
     * Stored as the bean's currentValue. For light functions it is also sent as the "rgba" extra
     * property.
     */
    private var selDpDisplayValue: Any? = null
    /**
     * Selects the "dpStep" executor and the step branch in construct().
     */
    private var isStep = false;
    /**
     * Only its type string is sent. When it is unset, the step type becomes an empty string.
     */
    private var type: DeviceStepType? = null;

    /**
     * These three values are copied into the extra properties only by the temperature-unit branch.
     * They stay null unless their setters are called.
     */
    private var originTempUnit: String? = null
    private var dpScale: Int? = null
    private var convertTemp: Map<String, Int>? = null


    constructor() {}

    fun setType(type: DeviceStepType): DeviceActionBuilder {
        this.type = type;
        return this;
    }


    fun setOriginTempUnit(originTempUnit: String): DeviceActionBuilder {
        this.originTempUnit = originTempUnit
        return this
    }

    fun setDpScale(dpScale: Int): DeviceActionBuilder {
        this.dpScale = dpScale
        return this
    }

    fun setConvertTemp(convertTemp: Map<String, Int>): DeviceActionBuilder {
        this.convertTemp = convertTemp
        return this
    }

    /**
     * isStep defaults to false, so a caller who omits it gets a plain data-point issue rather than
     * a step action.
     */
    constructor(
        devId: String,
        deviceActionDetailData: DeviceActionDetailBean,
        selDpValue: Any?,
        selDpDisplayValue: Any,
        isStep: Boolean = false
    ) : this() {
        this.devId = devId
        this.deviceActionDetailData = deviceActionDetailData
        this.selDpValue = selDpValue
        this.selDpDisplayValue = selDpDisplayValue
        this.isStep = isStep;
    }

    fun setDevId(devId: String): DeviceActionBuilder {
        this.devId = devId
        return this
    }

    fun setDeviceActionDetailData(deviceActionDetailData: DeviceActionDetailBean): DeviceActionBuilder {
        this.deviceActionDetailData = deviceActionDetailData
        return this
    }

    fun setSelDpValue(selDpValue: Any?): DeviceActionBuilder {
        this.selDpValue = selDpValue
        return this
    }

    fun setSelDpDisplayValue(selDpDisplayValue: Any): DeviceActionBuilder {
        this.selDpDisplayValue = selDpDisplayValue
        return this
    }

    /**
     * Both maps are filled on every call, but only the requested ones are returned. executor and
     * extra together give [executor, extra]. executor alone gives [executor]. Any other
     * combination, including both false, gives [extra]. build() only ever reads index 0.
     */
    private fun construct(executor: Boolean = false, extra: Boolean = false):
            Array<Map<String, Any?>> {
        val executorPropertyConstruct: MutableMap<String, Any?> = LinkedHashMap()
        val extraPropertyConstruct: MutableMap<String, Any?> = LinkedHashMap()
        // Without detail data, no branch runs and both maps stay empty.
        if (null != deviceActionDetailData) {
            val deviceActionData: DeviceActionData?
            if (isStep) {
                // Only the first entry of the list is used, so the list must contain at least one
                // entry.
                deviceActionData = deviceActionDetailData!!.deviceActionDataList[0]
                if (null != deviceActionData) {
                    // Example: a selDpValue of 5 or "5" gives a step of 5. A value whose string
                    // form is not an integer, null included, makes toInt() throw
                    // NumberFormatException.
                    deviceActionData.step = selDpValue.toString().toInt()
                    deviceActionData.type = type?.type ?: ""
                    deviceActionDetailData!!.currentValue = selDpDisplayValue;
                    // Step actions send the point's dpId, its min and max bounds, the step size
                    // and the step type under fixed keys, instead of keying the value by dpId.
                    executorPropertyConstruct["dpId"] = deviceActionData.dpId
                    executorPropertyConstruct["min"] = deviceActionData.dpValueTypeData.min
                    executorPropertyConstruct["max"] = deviceActionData.dpValueTypeData.max
                    executorPropertyConstruct["step"] = deviceActionData.step
                    executorPropertyConstruct["type"] = deviceActionData.type
                }
            } else {
                // Any function type other than common or light leaves both maps empty.
                when (deviceActionDetailData!!.functionType) {
                    DpCodeType.FUNCTION_TYPE_COMMON.type -> {
                        deviceActionData = deviceActionDetailData!!.deviceActionDataList[0]
                        if (null != deviceActionData) {
                            // Value points go through the inner when block. Every other datapoint
                            // type is handled as an enum index.
                            when (deviceActionData.datapointType) {
                                DatapointType.DATAPOINT_TYPE_VALUE -> {
                                    when {
                                        "temp" == deviceActionData.capability && selDpDisplayValue != null -> {
                                            deviceActionData.dpValueTypeData.currentValueKey = "$selDpValue".toInt()
                                            deviceActionDetailData!!.currentValue = selDpDisplayValue
                                            // Example: dpId 3, display value 4000 and selDpValue
                                            // 20 give the extra property kelvin={"3":"4000"} and
                                            // the executor property {"3":20}.
                                            extraPropertyConstruct["kelvin"] = mapOf(
                                                Pair(
                                                    "${deviceActionData.dpId}",
                                                    "${deviceActionDetailData!!.currentValue}"
                                                )
                                            )
                                            executorPropertyConstruct["${deviceActionData.dpId}"] =
                                                "$selDpValue".toInt()
                                        }

                                        deviceActionData.dpValueType == DeviceDpValueType.DP_VALUE_TYPE_PERCENT || deviceActionData.dpValueType == DeviceDpValueType.DP_VALUE_TYPE_PERCENT_1 ||
                                                deviceActionData.dpValueType == DeviceDpValueType.DP_VALUE_TYPE_COUNTDOWN || deviceActionData.dpValueType == DeviceDpValueType.DP_VALUE_TYPE_COUNTDOWN_1 -> {
                                            deviceActionData.dpValueTypeData.currentValueKey = "$selDpValue".toInt()
                                            deviceActionDetailData!!.currentValue = selDpDisplayValue
                                            // The extra key is the value type's own type string,
                                            // so percent and countdown points each get their own
                                            // entry.
                                            extraPropertyConstruct[deviceActionData.dpValueType.type] =
                                                mapOf(
                                                    Pair(
                                                        "${deviceActionData.dpId}",
                                                        "${deviceActionDetailData!!.currentValue}"
                                                    )
                                                )
                                            executorPropertyConstruct["${deviceActionData.dpId}"] =
                                                "$selDpValue".toInt()
                                        }

                                        // Temperature values carry their unit conversion info in the extra properties
                                        TempUtils.isTempUnit(deviceActionData.dpValueTypeData.unit) -> {
                                            // Unlike the other branches, selDpValue is passed on
                                            // without Int conversion. When it is null, both the
                                            // stored key and the sent value fall back to min. The
                                            // temperature fields stay null if their setters were
                                            // never called.
                                            deviceActionDetailData!!.currentValue = selDpDisplayValue
                                            val value = selDpValue ?: deviceActionData.dpValueTypeData.min
                                            deviceActionData.dpValueTypeData.currentValueKey = value
                                            // These extras let whatever reads the action convert
                                            // the value between temperature units. Unlike the
                                            // other value branches, this one adds no map keyed by
                                            // dpId.
                                            extraPropertyConstruct["originTempUnit"] = originTempUnit
                                            extraPropertyConstruct["dpScale"] = dpScale
                                            extraPropertyConstruct["convertTemp"] = convertTemp

                                            executorPropertyConstruct["${deviceActionData.dpId}"] = value

                                        }

                                        else -> {
                                            // Generic value points record and send only the
                                            // integer value. They add no extra properties.
                                            deviceActionData.dpValueTypeData.currentValueKey = "$selDpValue".toInt()
                                            deviceActionDetailData!!.currentValue = selDpDisplayValue
                                            executorPropertyConstruct["${deviceActionData.dpId}"] =
                                                "$selDpValue".toInt()
                                        }
                                    }

                                }

                                else -> {
                                    // selDpValue is an index into valueKey, so it must lie within
                                    // that list's range. Example: an index of 1 with valueKey
                                    // [false, true] picks true.
                                    deviceActionData.dpEnumTypeData.currentIndex = "$selDpValue".toInt()
                                    deviceActionDetailData!!.currentValue = selDpDisplayValue
                                    // Boolean points send the selected key in its native form. All
                                    // other enum types send its string form.
                                    if (deviceActionData.datapointType == DatapointType.DATAPOINT_TYPE_BOOLEAN) {
                                        executorPropertyConstruct["${deviceActionData.dpId}"] =
                                            deviceActionData.dpEnumTypeData.valueKey[deviceActionData.dpEnumTypeData.currentIndex]
                                    } else {
                                        executorPropertyConstruct["${deviceActionData.dpId}"] =
                                            deviceActionData.dpEnumTypeData.valueKey[deviceActionData.dpEnumTypeData.currentIndex].toString()
                                    }
                                }
                            }
                        }
                    }

                    DpCodeType.FUNCTION_TYPE_LIGHT.type -> {
                        var deviceActionData: DeviceActionData?
                        deviceActionDetailData!!.currentValue = selDpDisplayValue
                        // The display value goes out whole as "rgba". After that, every entry in
                        // the list adds one executor entry keyed by its dpId.
                        extraPropertyConstruct["rgba"] = selDpDisplayValue

                        deviceActionDetailData!!.deviceActionDataList?.forEach {
                            deviceActionData = it
                            when (deviceActionData?.lightType) {
                                LightType.LIGHT_TYPE_BRIGHT -> {
                                    extraPropertyConstruct["functionCode"] = LightType.LIGHT_TYPE_WHITE.type
                                    // Every branch except the last casts selDpValue to
                                    // LightDeviceChooseBean, so any other type throws
                                    // ClassCastException. When several entries set functionCode,
                                    // the entry that comes last in the list decides its final
                                    // value.
                                    deviceActionData?.dpValueTypeData?.currentValueKey = (selDpValue as LightDeviceChooseBean).brightness
                                    executorPropertyConstruct["${deviceActionData?.dpId}"] = (selDpValue as LightDeviceChooseBean).brightness
                                }

                                LightType.LIGHT_TYPE_TEMP -> {
                                    // Colour temperature records and sends the chosen temp but
                                    // leaves functionCode alone.
                                    deviceActionData?.dpValueTypeData?.currentValueKey = (selDpValue as LightDeviceChooseBean).temp
                                    executorPropertyConstruct["${deviceActionData?.dpId}"] = (selDpValue as LightDeviceChooseBean).temp
                                }

                                LightType.LIGHT_TYPE_COLOR_OLD, LightType.LIGHT_TYPE_COLOR_LEGACY -> {
                                    extraPropertyConstruct["functionCode"] = LightType.LIGHT_TYPE_COLOR.type
                                    deviceActionData?.dpValueTypeData?.currentValueKey = (selDpValue as LightDeviceChooseBean).colorOldRgb
                                    executorPropertyConstruct["${deviceActionData?.dpId}"] =
                                        (selDpValue as LightDeviceChooseBean).colorOldRgb
                                }

                                LightType.LIGHT_TYPE_COLOR_NEW -> {
                                    extraPropertyConstruct["functionCode"] = LightType.LIGHT_TYPE_COLOR.type
                                    deviceActionData?.dpValueTypeData?.currentValueKey = (selDpValue as LightDeviceChooseBean).colorNewStr
                                    executorPropertyConstruct["${deviceActionData?.dpId}"] =
                                        (selDpValue as LightDeviceChooseBean).colorNewStr
                                }
                                LightType.LIGHT_TYPE_COLOR_BEACON -> {
                                    extraPropertyConstruct["functionCode"] = LightType.LIGHT_TYPE_COLOR.type
                                    deviceActionData?.dpValueTypeData?.currentValueKey = (selDpValue as LightDeviceChooseBean).beaconColor
                                    executorPropertyConstruct["${deviceActionData?.dpId}"] =
                                        (selDpValue as LightDeviceChooseBean).beaconColor
                                }
                                LightType.LIGHT_TYPE_COLOR_MATTER -> {
                                    extraPropertyConstruct["functionCode"] = LightType.LIGHT_TYPE_COLOR.type
                                    deviceActionData?.dpValueTypeData?.currentValueKey = (selDpValue as LightDeviceChooseBean).matterColor
                                    executorPropertyConstruct["${deviceActionData?.dpId}"] =
                                        (selDpValue as LightDeviceChooseBean).matterColor
                                }

                                else -> {
                                    // Light types not listed above resend their existing
                                    // currentValueKey unchanged.
                                    executorPropertyConstruct["${deviceActionData?.dpId}"] =
                                        deviceActionData?.dpValueTypeData?.currentValueKey
                                }
                            }
                        }
                    }
                }
            }
        }
        // The caller gets only the maps it asked for; the maps left out are simply discarded.
        return if (executor && extra) {
            arrayOf(executorPropertyConstruct, extraPropertyConstruct)
        } else if (executor) arrayOf(executorPropertyConstruct) else arrayOf(
            extraPropertyConstruct
        )
    }


    /**
     * The receiver is returned as whatever builder type the caller asks for, so chained calls
     * continue on this instance.
     */
    override fun <T : IActionBuilder> setExecutorProperty(executorProperty: Map<String, Any?>?): T {
        this.executorProperty = executorProperty
        return this as T
    }

    override fun <T : IActionBuilder> setExtraProperty(extraProperty: Map<String, Any>?): T {
        this.extraProperty = extraProperty
        return this as T
    }

    override fun build(): Any {
        val actionBase = ActionBase()
        // The step flag takes priority over the group check. Detail data that is null, or any
        // device type other than a group device, gives "dpIssue".
        val action = if (isStep) {
            "dpStep"
        } else {
            if (deviceActionDetailData?.deviceType == DeviceType.GROUP_DEVICE) {
                "deviceGroupDpIssue"
            } else {
                actionExecutor
            }
        }
        actionBase.setActionExecutor(action)
        val executorProperty = if (executorProperty == null || executorProperty!!.isEmpty()) construct(
            true, false
        )[0] else executorProperty
        actionBase.setExecutorProperty(executorProperty)
        // If any executor value equals the string "toggle", the executor is replaced with
        // "toggle". This also overrides "dpStep" and "deviceGroupDpIssue", and it applies to
        // caller-supplied maps as well.
        if (actionBase.getExecutorProperty() != null && actionBase.getExecutorProperty()!!
                .containsValue("toggle")
        ) {
            actionBase.setActionExecutor("toggle")
        }
        val extraProperty =
            if (extraProperty == null || extraProperty!!.isEmpty()) construct(false, true)[0] else extraProperty
        actionBase.setExtraProperty(extraProperty)
        // The device id is always used as the entity id, whichever executor was chosen.
        actionBase.setEntityId(devId)
        return actionBase
    }
}
