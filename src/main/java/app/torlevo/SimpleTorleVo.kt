/*
 * Turns a device's product schema and current data-point values into typed data-point objects for
 * three lists plus a switch. updateDps is the single entry point. It reads the shortcut settings
 * and schema info from the product bean, picks the switch ids, rebuilds the full list from every
 * schema entry, and calls buildDps twice: once for the display ids and once for the
 * quick-operation ids. Both paths look up the standard function schema through findFunctionSchema
 * by matching the numeric dp id. The getters only expose what was last filled, so they give empty
 * lists and a null switch until updateDps has run with a complete bean.
 */
package app.torlevo

import com.alibaba.fastjson.JSON
import com.calverex.smart.android.common.utils.L
import com.calverex.smart.android.device.bean.SchemaBean
import com.calverex.smart.dp.parser.api.IDeviceTorleVo
import com.calverex.smart.dp.parser.api.ISwitch
import com.calverex.smart.dp.parser.bean.SchemaExt
import com.calverex.smart.sdk.bean.ProductBean
import com.calverex.smart.sdk.bean.ProductStandardConfig
import dpswitch.MultiSwitchDp
import dpswitch.SingleSwitchDp
import dpswitch.SwitchDp
import dp.value.BoolDp
import dp.value.EnumDp
import dpvalue.IDp
import dp.value.LightDp
import dp.value.NumericDp
import dp.value.RawDp
import dp.value.StringDp
import java.util.Collections
import java.util.Locale

class SimpleTorleVo : IDeviceTorleVo {
    /**
     * Set again on every complete updateDps call; null when none of the selected switch ids has a
     * value in the incoming dps.
     */
    private var switchDp: SwitchDp? = null
    /**
     * The three caches are created lazily, then cleared and refilled in place by updateDps, so the
     * unmodifiable views handed out by the getters follow later updates instead of being
     * snapshots.
     */
    private val displayCache = lazy { ArrayList<IDp>() }
    private val operableCache = lazy { ArrayList<IDp>() }
    private val allCache = lazy { ArrayList<IDp>() }

    var enabled = false

    companion object {
        /**
         * 根据 dpId 查找对应的 FunctionSchemaBean（包含标准语义标识）
         */
        @JvmStatic
        fun findFunctionSchema(
            productStandardConfig: ProductStandardConfig,
            dpId: String
        ): ProductStandardConfig.FunctionSchemaBean? {
            // Returns the first schema bean whose relation map has the dp id among its values;
            // e.g. dpId "20" matches a bean whose relationDpIdMaps holds 20 under any key.
            try {
                productStandardConfig.functionSchemaList?.forEach { schemaBean ->
                    val relationDpIdMaps = schemaBean.relationDpIdMaps
                    // toInt throws for a non-numeric id such as "abc"; the catch below turns that,
                    // and any other failure during the scan, into a null result even if a later
                    // bean would have matched.
                    if (relationDpIdMaps != null && relationDpIdMaps.containsValue(dpId.toInt())) {
                        return schemaBean
                    }
                }
            } catch (e: Exception) {
            }
            return null
        }

        @JvmStatic
        fun buildDps(
            schemaMap: Map<String?, SchemaBean>,
            dpSchemaExts: Map<String, SchemaExt?>?,
            dps: Map<String?, Any?>,
            msgs: HashMap<String?, String?>,
            ids: MutableList<String>?,
            alarmDpNames: Map<String?, String?>,
            productStandardConfig: ProductStandardConfig?
        ): ArrayList<IDp> {
            // Entries follow the order of ids, skipping ids without a schema or without a value;
            // an id listed twice gives two entries.
            val result = ArrayList<IDp>()

            ids ?: return result

            ids.forEach { id ->
                val schema = schemaMap[id] ?: return@forEach
                val value = dps[id] ?: return@forEach

                // The default name is a message key; e.g. schema code "Bright_Value" gives
                // "quickop_dp_bright_value". A name from alarmDpNames wins, then the message text
                // for that key; if neither exists, the key itself stays as the name.
                var name = "quickop_dp_${schema.code}".lowercase(Locale.ROOT)
                var alarmName = alarmDpNames[id]
                if (alarmName.isNullOrEmpty()) {
                    alarmName = msgs[name]
                }
                if (!alarmName.isNullOrEmpty()) {
                    name = alarmName
                }
                // Without an extension entry for this id, the input type falls back to "plain".
                val inputType = dpSchemaExts?.get(id)?.inputType ?: "plain"

                // 查找对应的 FunctionSchemaBean（含标准语义标识）
                val functionSchema = productStandardConfig?.let { findFunctionSchema(it, id) }

                // A failure while constructing one dp is printed and only that id is dropped; the
                // rest of the list is still built.
                runCatching {
                    // The runtime type of the value must fit the schema type (Int for value,
                    // String for enum and string, Boolean for bool); a mismatch, or any other
                    // schema type, adds nothing.
                    when (schema.schemaType) {
                        "value" -> {
                            if (value is Int) {
                                result.add(NumericDp(id, value, name, inputType, schema, functionSchema, msgs))
                            }
                        }

                        "enum" -> {
                            if (value is String) {
                                result.add(EnumDp(id, value, name, inputType, schema, functionSchema, msgs))
                            }
                        }

                        "bool" -> {
                            if (value is Boolean) {
                                result.add(BoolDp(id, value, name, inputType, schema, functionSchema, msgs))
                            }
                        }

                        "string" -> {
                            if (value is String) {
                                // 优先使用标准灯光语义体系识别颜色DP
                                val standardCode = functionSchema?.standardCode ?: schema.code
                                when (standardCode) {
                                    "colour_data", "colour_data_v2" -> {
                                        // LightDp needs the function schema; when none was found,
                                        // the non-null assertion throws inside runCatching and
                                        // this id is left out of the list.
                                        result.add(
                                            LightDp(
                                                id, value, name, inputType, schema,
                                                functionSchema!!,
                                                newColorData = standardCode == "colour_data_v2"
                                            )
                                        )
                                    }
                                    else -> {
                                        result.add(
                                            StringDp(
                                                id,
                                                value,
                                                name,
                                                inputType,
                                                schema,
                                                functionSchema,
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                }.onFailure { it.printStackTrace() }
            }
            return result
        }
    }

    /**
     * Rebuilds the switch and all three caches from one product bean and value map. dps holds
     * current values keyed by dp id, and alarmDp supplies names keyed by dp id.
     */
    fun updateDps(
        deviceBean: ProductBean?, dps: Map<String?, Any?>,
        alarmDp: Map<String?, String?>,
        productStandardConfig: ProductStandardConfig?
    ) {
        // The return statements inside this inline run leave updateDps itself, so a bean missing
        // its shortcut or schema info leaves the switch and caches exactly as the previous call
        // left them.
        run {
            deviceBean ?: return
            deviceBean.shortcut ?: return
            deviceBean.schemaInfo ?: return

            // schemaExt is a JSON array string; entries are keyed by their id as text, and for a
            // repeated id associateBy keeps the last entry.
            val dpSchemaExts =
                deviceBean.schemaInfo.schemaExt?.let { JSON.parseArray(it, SchemaExt::class.java) }
                    ?.let { lys -> lys.associateBy { "${it.id}" } }

            val schemaMap: Map<String?, SchemaBean> = deviceBean.schemaInfo.schemaMap
            // switchDps is used when non-empty, otherwise the single switchDp when it is positive;
            // e.g. an empty switchDps with switchDp 1 gives ["1"], and switchDp 0 gives no switch
            // ids.
            val ids = deviceBean.shortcut.switchDps?.takeIf { it.isNotEmpty() }?.map { "$it" }
                ?: if (deviceBean.shortcut.switchDp > 0) listOf("${deviceBean.shortcut.switchDp}")
                else emptyList()
            val filterDps = dps.filter { it.key in ids }
            val schemaList = schemaMap.filter { it.key in ids }
            // The switch counts as multi when any selected schema has mode "wr".
            val isMulti = schemaList.values.any { "wr" == it.mode }

            // Inside let, this is still the SimpleTorleVo instance, which is what MultiSwitchDp
            // receives.
            switchDp = let {
                if (filterDps.isNotEmpty()) {
                    if (isMulti) {
                        MultiSwitchDp(this, filterDps)
                    } else SingleSwitchDp(filterDps)
                } else null
            }

            // A copy of alarmDp overlaid with the shortcut display messages, so a message wins
            // over an alarm name for the same key; this merged map serves as the displays map for
            // the full list only.
            val alarmDpNames = HashMap(alarmDp)
            val msgs = (deviceBean.shortcut.getDisplayMsgs() as HashMap<String?, String?>?)
                ?: HashMap<String?, String?>()
            alarmDpNames.putAll(msgs)

            // One entry per schema map entry, in the map's iteration order; each starts as a RawDp
            // holding the value (null when dps lacks it) and is replaced by a typed dp when
            // possible.
            allCache.value.clear()
            deviceBean.schemaInfo?.schemaMap?.let {
                allCache.value.addAll(it.map { (key, value) ->
                    val dp = RawDp(key, dps[key], value, productStandardConfig?.let { config -> findFunctionSchema(config, key) }, dpSchemaExts?.get(key), alarmDpNames)
                    // The elvis after the catch applies to the whole try, so either a null branch
                    // result or a caught exception keeps the RawDp in the list.
                    return@map try {
                        val name = "quickop_dp_${dp.schema.code}".lowercase(Locale.ROOT)
                        // The display name is looked up in this order: displays by dp id, then by
                        // the quickop message key, then the schema's own name.
                        var displayName = dp.displays?.get(dp.dpId)
                        if (displayName.isNullOrEmpty()) {
                            displayName = dp.displays?.get(name)
                        }
                        if (displayName.isNullOrEmpty()) {
                            displayName = dp.schema.name
                        }

                        val inputType = dp.schemaExt?.inputType ?: "plain"

                        val currentValue = dp.value
                        val functionSchema = dp.standardSchema
                        when (dp.schema.schemaType) {
                            "enum" -> {
                                if (currentValue is String) {
                                    EnumDp(
                                        dp.dpId,
                                        currentValue,
                                        displayName,
                                        inputType,
                                        dp.schema,
                                        functionSchema,
                                        dp.displays
                                    )
                                } else {
                                    null
                                }
                            }

                            "value" -> {
                                if (currentValue is Int) {
                                    NumericDp(
                                        dp.dpId, currentValue, displayName, inputType,
                                        dp.schema,
                                        functionSchema,
                                        dp.displays
                                    )
                                } else {
                                    null
                                }
                            }

                            "bool" -> {
                                if (currentValue is Boolean) {
                                    BoolDp(
                                        dp.dpId,
                                        currentValue,
                                        displayName,
                                        inputType,
                                        dp.schema,
                                        functionSchema,
                                        dp.displays
                                    )
                                } else null
                            }

                            "string" -> {
                                // A string dp without a String value is kept directly as the
                                // RawDp.
                                if (currentValue !is String) return@map dp
                                val standardCode = functionSchema?.standardCode ?: dp.schema.code
                                when (standardCode) {
                                    "colour_data", "colour_data_v2" -> {
                                        // without a function schema the raw dp stays in the list
                                        if (functionSchema != null) {
                                            LightDp(
                                                dp.dpId, currentValue, displayName, inputType,
                                                dp.schema, functionSchema,
                                                newColorData = standardCode == "colour_data_v2",
                                            )
                                        } else null
                                    }

                                    else -> {
                                        StringDp(
                                            dp.dpId,
                                            currentValue,
                                            displayName,
                                            inputType,
                                            dp.schema,
                                            functionSchema,
                                        )
                                    }
                                }
                            }

                            else -> {
                                // Schema types other than enum, value, bool and string stay as the
                                // RawDp.
                                null
                            }
                        }
                    } catch (e: Exception) {
                        L.e("SimpleDp", e.message)
                        e.printStackTrace()
                        null
                    } ?: dp
                })
            }

            // Unlike the full list, both buildDps calls take the unmerged alarmDp and the shortcut
            // displayMsgs separately, so their naming order is alarm name, then message text, then
            // the message key itself.
            displayCache.value.clear()
            displayCache.value.addAll(
                buildDps(
                    deviceBean.schemaInfo.schemaMap,
                    dpSchemaExts,
                    dps,
                    deviceBean.shortcut.displayMsgs,
                    deviceBean.shortcut.displayDps,
                    alarmDp,
                    productStandardConfig
                )
            )

            // The same build runs over quickOpDps; an id present in both lists yields separate
            // objects in each cache.
            operableCache.value.clear()
            operableCache.value.addAll(
                buildDps(
                    deviceBean.schemaInfo.schemaMap,
                    dpSchemaExts,
                    dps,
                    deviceBean.shortcut.displayMsgs,
                    deviceBean.shortcut.quickOpDps,
                    alarmDp,
                    productStandardConfig
                )
            )
        }
    }

    /**
     * Returns a read-only view over the cache itself, not a copy; it stays empty until updateDps
     * fills it.
     */
    override fun getAllDp(): List<IDp?>? {
        return Collections.unmodifiableList(allCache.value)
    }

    override fun getDisplayDp(): List<IDp?>? {
        return Collections.unmodifiableList(displayCache.value)
    }

    override fun getOperableDp(): List<IDp?>? {
        return Collections.unmodifiableList(operableCache.value)
    }

    /**
     * Null until updateDps finds switch values, and reset to null when a later call finds none.
     */
    override fun getSwitchDp(): ISwitch? {
        return switchDp
    }
}
