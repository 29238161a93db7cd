package com.calverex.scene.core.tool

import com.calverex.smart.scene.model.device.DeviceConditionData

/** Matter gives colour temperature in mireds, which fall as the light grows cooler. */
fun DeviceConditionData.isMatterColorTempDp(): Boolean = valueTypeData?.unit.equals("mired", ignoreCase = true)
