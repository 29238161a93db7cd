/*
 * Checks what the scene builders put into ActionBase and ConditionBase: executor and entity names,
 * executor properties built from the chosen dp values, and extra properties from the setters. For
 * conditions it checks the expression, the entity type and the extra info. action wraps one
 * DeviceActionData in a detail bean, builds it with the given choice and the text shown, and casts
 * the result.
 */
package com.calverex.scene.core.protocol.b.usualimpl

import com.calverex.scene.core.bean.ActionBase
import com.calverex.scene.core.bean.ConditionBase
import com.calverex.smart.scene.model.constant.DatapointType
import com.calverex.smart.scene.model.constant.LightType
import com.calverex.smart.scene.model.device.DeviceActionData
import com.calverex.smart.scene.model.device.DeviceActionDetailBean
import com.calverex.smart.scene.model.device.DeviceConditionData
import com.calverex.smart.scene.model.device.DpCodeType
import com.calverex.smart.scene.model.device.LightDeviceChooseBean
import org.junit.Assert.assertEquals
import org.junit.Test

class SceneBuildersTest {
    private fun action(data: DeviceActionData, selDpValue: Any?) =
        DeviceActionBuilder("d1", DeviceActionDetailBean(listOf(data)), selDpValue, "shown").build() as ActionBase

    @Test
    fun delayActionSendsItsTimeAsText() {
        // The delay builder takes 1 minute and 30 seconds and sends both as strings, with delay as
        // both executor and entity.
        val action = DelayActionBuilder(1, 30).build() as ActionBase
        assertEquals("delay", action.actionExecutor)
        assertEquals("delay", action.entityId)
        assertEquals(mapOf("minutes" to "1", "seconds" to "30"), action.executorProperty)
    }

    @Test
    fun deviceActionSendsTheChosenValueOfEachDpType() {
        val onOff = DeviceActionData("1", DatapointType.DATAPOINT_TYPE_BOOLEAN, dpEnumTypeData = DeviceActionData.DpEnumTypeData(listOf(false, true)))
        // The choice is an index into the dp's enum values: 1 picks true from [false, true], and
        // the text "1" below picks colour from [white, colour] in the same way.
        val bool = action(onOff, 1)
        assertEquals("dpIssue", bool.actionExecutor)
        assertEquals("d1", bool.entityId)
        assertEquals(mapOf("1" to true), bool.executorProperty)
        val mode = DeviceActionData("2", DatapointType.DATAPOINT_TYPE_ENUM, dpEnumTypeData = DeviceActionData.DpEnumTypeData(listOf("white", "colour")))
        assertEquals(mapOf("2" to "colour"), action(mode, "1").executorProperty)

        // With no value chosen, a temperature sends its minimum, the value the action then shows.
        val temp = DeviceActionData("3", DatapointType.DATAPOINT_TYPE_VALUE, dpValueTypeData = DeviceActionData.DpValueTypeData(5, 35, "℃"))
        val detail = DeviceActionDetailBean(listOf(temp))
        // Each setter's value reappears in extraProperty under its own key: c as originTempUnit, 1
        // as dpScale and the convert map as convertTemp.
        val heat = DeviceActionBuilder("d1", detail, null, "5℃").setOriginTempUnit("c").setDpScale(1)
            .setConvertTemp(mapOf("f" to 41)).build() as ActionBase
        assertEquals(mapOf("3" to 5), heat.executorProperty)
        assertEquals(5, temp.dpValueTypeData.currentValueKey)
        assertEquals(mapOf("originTempUnit" to "c", "dpScale" to 1, "convertTemp" to mapOf("f" to 41)), heat.extraProperty)

        val bright = DeviceActionData("22", DatapointType.DATAPOINT_TYPE_VALUE, lightType = LightType.LIGHT_TYPE_BRIGHT)
        val colour = DeviceActionData("24", DatapointType.DATAPOINT_TYPE_STRING, lightType = LightType.LIGHT_TYPE_COLOR_NEW)
        // With the light function type the choice is a LightDeviceChooseBean. Brightness 500 goes
        // to the dp of bright type and colorNewStr to the dp of new colour type, while the text
        // shown goes into extraProperty as rgba, with functionCode colour.
        val light = DeviceActionBuilder("d1", DeviceActionDetailBean(listOf(bright, colour), DpCodeType.FUNCTION_TYPE_LIGHT.type),
            LightDeviceChooseBean(brightness = 500, colorNewStr = "00b403e803e8"), "#00ff00").build() as ActionBase
        assertEquals(mapOf("22" to 500, "24" to "00b403e803e8"), light.executorProperty)
        assertEquals(mapOf("rgba" to "#00ff00", "functionCode" to "colour"), light.extraProperty)
    }

    @Test
    fun deviceConditionHoldingAValueForADurationCarriesItsCalculation() {
        val data = DeviceConditionData("d1", "1", DatapointType.DATAPOINT_TYPE_BOOLEAN,
            extraInfo = DeviceConditionData.ExtraInfo("duration"),
            otherTypeData = listOf(DeviceConditionData.OtherTypeData("false"), DeviceConditionData.OtherTypeData("true", true, true)))
        // The Int arguments of setTimeWindow and setMaxSeconds come back as Long values in
        // extraInfo, so the expected map uses 600L and 3600L.
        val condition = DeviceConditionBuilder("d1", "1", 1, data).setCalType("duration").setTimeWindow(600)
            .setMaxSeconds(3600).build() as ConditionBase
        assertEquals(listOf("d1", 1, "1"), listOf(condition.entityId, condition.entityType, condition.entitySubIds))
        // The expression names the dp as $dp1 and turns the option text true, the second option
        // with its flags set, into a boolean.
        assertEquals(listOf(listOf("\$dp1", "==", true)), condition.expr)
        assertEquals(1, condition.condType)
        assertEquals(mapOf("calType" to "duration", "timeWindow" to 600L, "maxSeconds" to 3600L), condition.extraInfo)
    }

    @Test
    fun structConditionKeepsEachCheckedPropertyWithItsKey() {
        val props = listOf(
            DeviceConditionData.StructProperty(DeviceConditionData.BasicData(DatapointType.DATAPOINT_TYPE_VALUE, "temp"),
                DeviceConditionData.ValueData(listOf("<" to false, ">" to true), 20)),
            DeviceConditionData.StructProperty(DeviceConditionData.BasicData(DatapointType.DATAPOINT_TYPE_BOOLEAN, "eco"),
                optionsData = DeviceConditionData.OptionsData(listOf(DeviceConditionData.PropertyValue("true", true)))),
            DeviceConditionData.StructProperty(DeviceConditionData.BasicData(DatapointType.DATAPOINT_TYPE_ENUM, "mode"),
                optionsData = DeviceConditionData.OptionsData(listOf(DeviceConditionData.PropertyValue("auto")))))
        val data = DeviceConditionData("d1", "9", DatapointType.DATAPOINT_TYPE_STRUCT,
            structTypeData = DeviceConditionData.StructTypeData(props))
        // Although it is built with entity type 1, a struct condition is expected to come out with
        // type 30.
        val condition = DeviceConditionBuilder("d1", "9", 1, data).build() as ConditionBase
        assertEquals(30, condition.entityType)
        // Each property with a chosen operator or value gives one key, operator and value triple,
        // all inside one inner list. temp takes the > operator marked true with 20, and eco gives
        // == true. mode, whose only value is not marked, is left out.
        assertEquals(listOf(listOf(listOf("temp", ">", 20), listOf("eco", "==", true))), condition.expr)
    }
}
