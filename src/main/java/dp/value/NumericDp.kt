/*
 * Formats an integer DP for display and builds its command. Range, scale and step come from the
 * schema property parsed into valueSchema. The unit is resolved once at construction from the
 * displays map, falling back to the schema's own unit. Both status getters return the same text
 * from formatStatus.
 */
package dp.value

import com.alibaba.fastjson.JSON
import com.calverex.smart.android.device.bean.SchemaBean
import com.calverex.smart.android.device.bean.ValueSchemaBean
import com.calverex.smart.dp.parser.api.INumDp
import com.calverex.smart.sdk.bean.ProductStandardConfig.FunctionSchemaBean
import org.json.JSONObject
import java.util.Locale

/**
 * 数值型 DP 点对象
 */
class NumericDp(dpId: String, value: Int, name: String, showType: String,
                schema: SchemaBean, standardSchema: FunctionSchemaBean?,
                displays: Map<String?, String?>) :
        BaseDp(dpId, value, name, "value", showType, schema, standardSchema), INumDp {

    private fun formatStatus(): String {
        val value = (value as Number).toInt()
        // 特殊处理百分比
        val builder = StringBuilder()
        // Percent modes map min..max onto 0–100% or 1–100% and omit the unit. For example, min 0,
        // max 1000 and value 500 give "50%"; in percent1, value 0 with max 100 gives "1%".
        if ("percent" == showType) {
            val min = getMin()
            val percent = 100f * (value - min) / (getMax() - min)
            builder.append(Math.round(percent))
            builder.append('%')
        } else if ("percent1" == showType) {
            val min = getMin()
            val percent = 99f * (value - min) / (getMax() - min) + 1f
            builder.append(Math.round(percent))
            builder.append('%')
        } else {
            // Otherwise the integer is divided by 10^scale and printed with scale decimals; e.g.
            // 235 with scale 1 gives "23.5" before the unit. String.format uses the default
            // locale, so the decimal separator can vary.
            val showString = if (getScale() > 0) {
                String.format("%.${getScale()}f", value / Math.pow(10.0, getScale().toDouble()))
            } else value.toString()
            builder.append(showString)
            builder.append(unitSuffix)
        }
        return builder.toString()
    }

    val unitSuffix: String
    val valueSchema: ValueSchemaBean = JSON.parseObject(schema.getProperty(), ValueSchemaBean::class.java)

    override fun getMin(): Int {
        return valueSchema.getMin()
    }

    override fun getMax(): Int {
        return valueSchema.getMax()
    }

    override fun getScale(): Int {
        return valueSchema.getScale()
    }

    override fun getStep(): Int {
        return valueSchema.getStep()
    }

    override fun getUnit(): String {
        return unitSuffix
    }

    override fun getDisplayStatus(): String {
        return formatStatus()
    }

    override fun getDisplayStatusForQuickOp(): String {
        return formatStatus()
    }

    override fun getCommands(value: Int): String {
        val commands = JSONObject()
        commands.put(dpId, value)
        return commands.toString()
    }

    /**
     * This block must stay below valueSchema's initializer because it reads valueSchema, and
     * Kotlin runs initializers in textual order. Lookup order is the quickop_dp_ key, then the dp_
     * key, then the schema unit, then empty.
     */
    init {
        this.unitSuffix = displays[unitKey(schema.code, "quickop_dp_")]
                ?: displays[unitKey(schema.code, "dp_")]
                ?: valueSchema.unit ?: ""
    }

    private fun unitKey(code: String, tag: String): String {
        return (tag + code + "_unit").lowercase(Locale.ROOT)
    }
}
