/*
 * Looks the device up in the SDK's data store, parses its product schema's extension JSON into
 * SchemaExt objects, and indexes them by id.
 */
package com.calverex.scene.core.util

import com.alibaba.fastjson.JSON
import com.calverex.smart.dp.parser.bean.SchemaExt
import com.calverex.smart.home.sdk.ThingHomeSdk

object DeviceUtils {
    /** How each dp of the device's product is shown, by dp id; empty for an unknown device. */
    fun getSchemaMap(deviceId: String?): Map<Int, SchemaExt?> {
        val schemaExt = ThingHomeSdk.getDataInstance().getDeviceBean(deviceId)?.productBean?.schemaInfo?.schemaExt
            ?: return emptyMap()
        // If two entries share an id, the later one replaces the earlier.
        return JSON.parseArray(schemaExt, SchemaExt::class.java).associateBy { it.id.toInt() }
    }
}
