/*
 * Wraps an enum DP. At construction it parses the allowed values from the schema property and
 * builds a parallel list of display names, so getNames()[i] labels getRange()[i]. Labels come from
 * the displays map under lowercased keys of the form prefix + code + "_" + value, with "dp_" for
 * status text and "quickop_dp_" for quick operations and names.
 */
package dp.value

import util.TextUtils2
import com.alibaba.fastjson.JSON
import com.calverex.smart.android.device.bean.SchemaBean
import com.calverex.smart.dp.parser.api.IEnumDp
import com.calverex.smart.dp.parser.bean.EnumSchemaExt
import com.calverex.smart.sdk.bean.ProductStandardConfig.FunctionSchemaBean
import java.util.Locale

/**
 * 枚举类型 DP 点
 */
class EnumDp(dpId: String, current: String, name: String, showType: String,
             schema: SchemaBean, standardSchema: FunctionSchemaBean?,
             private val displays: Map<String?, String?>) :
        BaseDp(dpId, current, name, "enum", showType, schema, standardSchema), IEnumDp {

    /**
     * Both lists must be declared above the init block, since Kotlin runs initializers in textual
     * order and init fills them.
     */
    private val range: MutableList<String> = mutableListOf()
    private val names: MutableList<String> = mutableListOf()

    // 返回系统本地化的结果
    override fun getDisplayStatus(): String {
        return displays[buildKey(value as String, "dp_")] ?: ""
    }

    // 枚举型实际上保存的是标识，而不是显示的具体值
    override fun getDisplayStatusForQuickOp(): String {
        val key = buildKey(value as String, "quickop_dp_")
        return displays[key] ?: key
    }

    /**
     * The enum value comes first and the prefix second; e.g. value "Auto", code "mode" and tag
     * "dp_" give "dp_mode_auto".
     */
    private fun buildKey(value: String, tag: String): String {
        return TextUtils2.builder(tag)
                .append(schema.code)
                .append("_")
                .append(value)
                .toString().lowercase(Locale.ROOT)
    }

    init {
        val ext = JSON.parseObject(schema.getProperty(), EnumSchemaExt::class.java)
        // When the property parses to null, both range and names stay empty.
        if (ext != null) {
            range.addAll(ext.getRange())
        }
        for (key in range) {
            val localeKey = buildKey(key, "quickop_dp_")
            var name = displays[localeKey]
            if (name == null) {
                name = localeKey
            }
            names.add(name)
        }
    }

    override fun getRange(): List<String> {
        return range
    }

    override fun getNames(): List<String> {
        return names
    }
}
