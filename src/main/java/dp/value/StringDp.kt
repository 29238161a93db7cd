/*
 * Wraps a string DP whose command is either {dpId: value} or, when the standard schema carries a
 * strategy template, a JSON object keyed by related DP ids. Its status text is always empty.
 */
package dp.value

import com.calverex.smart.android.device.bean.SchemaBean
import com.calverex.smart.dp.parser.api.IStringDp
import com.calverex.smart.sdk.bean.ProductStandardConfig.FunctionSchemaBean
import org.json.JSONObject

/**
 * 字符串类型 DP 点
 */
class StringDp(dpId: String, current: String,
               name: String, showType: String,
               schema: SchemaBean, private val funcSchema: FunctionSchemaBean?) :
        BaseDp(dpId, current, name, "string", showType, schema, funcSchema), IStringDp {
    override fun getCommands(value: String): String {
        val commands = JSONObject()
        val strategyValue: String? = funcSchema?.strategyValue
        // A non-empty strategyValue implies funcSchema is non-null, which is why the two !! below
        // hold.
        return if (strategyValue.isNullOrEmpty()) {
            commands.put(dpId, value)
            commands.toString()
        } else {
            // 目前仅支持多 DP 点的格式
            val mapJson = JSONObject()
            // Every "$" is replaced by value, escaped as the inside of a JSON string. A template
            // that is not valid JSON makes the JSONObject constructor throw.
            val originJSON = JSONObject(strategyValue!!.replace("$", JSONObject.quote(value).removeSurrounding("\"")))
            // Each template key found in relationDpIdMaps is copied under the mapped id. For
            // example, template {"text":"$"}, map text -> 3 and value "hi" give {"3":"hi"}. Keys
            // not in the map, absent from the template, or mapped to null are omitted.
            val relationDpIdMaps = funcSchema!!.relationDpIdMaps
            val iterator = relationDpIdMaps.entries.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                val orign: String = entry.key
                val relation = entry.value
                val data = originJSON.opt(orign)
                if (relation != null && data != null) {
                    mapJson.putOpt(relation.toString(), data)
                }
            }
            mapJson.toString()
        }
    }

    override fun getDisplayStatus(): String {
        return ""
    }

    override fun getDisplayStatusForQuickOp(): String {
        return ""
    }
}
