/*
 * Represents a pass-through DP by implementing ITorleVo directly instead of extending BaseDp. It
 * reports its id, schema and type but produces no title, status text, command or icon.
 */
package dp.value

import com.calverex.smart.android.device.bean.SchemaBean
import com.calverex.smart.dp.parser.api.ITorleVo
import com.calverex.smart.dp.parser.bean.NoValue
import com.calverex.smart.dp.parser.bean.SchemaExt
import com.calverex.smart.sdk.bean.ProductStandardConfig.FunctionSchemaBean

/**
 * 透传类型 DP 点
 */
class RawDp(private val dpId: String, private val value: Any?, private val schemaBean: SchemaBean,
            private val standardSchema: FunctionSchemaBean?, val schemaExt: SchemaExt?,
            val displays: HashMap<String?, String?>) : ITorleVo<Any> {
    override fun getDpId(): String {
        return dpId
    }

    /**
     * A null value is returned as a new NoValue instance, so this getter never yields null.
     */
    override fun getValue(): Any {
        return value ?: NoValue()
    }

    override fun getType(): String {
        return schemaBean.schemaType
    }

    override fun getSchema(): SchemaBean {
        return schemaBean
    }

    override fun getDisplayTitle(): String {
        return ""
    }

    /**
     * Uses the input type from the schema extension, or "plain" when there is no extension or it
     * reports no input type.
     */
    override fun getDpShowType(): String? {
        return schemaExt?.getInputType() ?: "plain"
    }

    override fun getStandardSchema(): FunctionSchemaBean? {
        return standardSchema
    }

    override fun getDisplayStatus(): String {
        return ""
    }

    override fun getDisplayStatusForQuickOp(): String {
        return ""
    }

    override fun getCommands(status: Any): String {
        return ""
    }

    override fun getIconFont(): String? {
        return null
    }
}
