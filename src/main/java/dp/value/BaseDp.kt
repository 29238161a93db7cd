/*
 * Gives every typed dp the IDp getters, backed by constructor values, so a subclass only has to
 * supply getDisplayStatus and getDisplayStatusForQuickOp. dpId, value and schema are also plain
 * Java fields through @JvmField, while name, type and standardSchema are reachable only through
 * the getters. getIconFont always returns null here.
 */
package dp.value

import com.calverex.smart.android.device.bean.SchemaBean
import com.calverex.smart.sdk.bean.ProductStandardConfig.FunctionSchemaBean
import dpvalue.IDp

/**
 * What every typed dp shares: its id, current value, title, type and schemas.
 */
abstract class BaseDp(@JvmField val dpId: String, @JvmField val value: Any, private val name: String,
                      private val type: String, val showType: String, @JvmField val schema: SchemaBean,
                      private val standardSchema: FunctionSchemaBean?) : IDp {
    override fun getDpId(): String {
        return dpId
    }

    override fun getValue(): Any {
        return value
    }

    override fun getType(): String {
        return type
    }

    override fun getSchema(): SchemaBean {
        return schema
    }

    override fun getDisplayTitle(): String {
        return name
    }

    override fun getDpShowType(): String {
        return showType
    }

    override fun getStandardSchema(): FunctionSchemaBean? {
        return standardSchema
    }

    override fun getIconFont(): String? {
        return null
    }
}
