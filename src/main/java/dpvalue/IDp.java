/*
 * A read-only view of one dp, with id, value and schemas for logic and a title plus two status
 * strings for display. getStandardSchema may return null, as BaseDp's nullable field shows.
 */
package dpvalue;

import com.calverex.smart.android.device.bean.SchemaBean;
import com.calverex.smart.sdk.bean.ProductStandardConfig.FunctionSchemaBean;

/** A parsed data point: what every typed dp and the raw fallback show. */
public interface IDp {
    String getDpId();

    Object getValue();

    /** The schema type: "bool", "enum", "value", "string", ... */
    String getType();

    SchemaBean getSchema();

    String getDisplayTitle();

    String getDpShowType();

    FunctionSchemaBean getStandardSchema();

    String getDisplayStatus();

    String getDisplayStatusForQuickOp();

    String getIconFont();
}
