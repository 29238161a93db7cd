/*
 * Turns a boolean DP value into a JSON command and into localized text. The labels are looked up
 * in the displays map under keys built from a prefix, the schema code and an _on or _off suffix.
 */
package dp.value

import util.TextUtils2
import com.calverex.smart.android.device.bean.SchemaBean
import com.calverex.smart.dp.parser.api.IBoolDp
import com.calverex.smart.sdk.bean.ProductStandardConfig.FunctionSchemaBean
import org.json.JSONObject
import java.util.Locale

/**
 * 布尔类型 DP 点
 */
class BoolDp(dpId: String, value: Boolean,
             name: String, showType: String,
             schema: SchemaBean, standardSchema: FunctionSchemaBean?,
             private val displays: Map<String?, String?>) :
    BaseDp(dpId, value, name, "bool", showType, schema, standardSchema), IBoolDp {

    /**
     * Keys are lowercased with Locale.ROOT so lookups do not depend on the device locale; e.g.
     * code "Switch", value true and tag "dp_" give "dp_switch_on".
     */
    private fun buildKey(tag: String, value: Boolean): String {
        return TextUtils2.builder(tag)
            .append(schema.code)
            .append(if (value) "_on" else "_off")
            .toString().lowercase(Locale.ROOT)
    }

    override fun getCommands(value: Boolean): String {
        val commands = JSONObject()
        commands.put(dpId, value)
        return commands.toString()
    }

    override fun getDisplayStatus(): String {
        return displays[buildKey("dp_", value as Boolean)] ?: ""
    }

    override fun getDisplayStatusForQuickOp(): String {
        return displays[buildKey("quickop_dp_", value as Boolean)] ?: ""
    }

    /**
     * Unlike the two status getters, a missing label falls back to the key itself rather than to
     * an empty string.
     */
    override fun getDisplayMessageForStatus(status: Boolean): String {
        val key = buildKey("quickop_dp_", status)
        return displays[key] ?: key
    }

}
