/*
 * Handles a light-colour DP stored as a hex string in one of two layouts, chosen by newColorData.
 * The newer layout holds hue, saturation and value as three 4-digit hex fields, with s and v up to
 * 1000. The older layout holds them at offsets 6, 10 and 12, with 4, 2 and 2 digits.
 * getColorCurrent decodes the stored string, getStringColorHSV encodes a picked colour back, and
 * getColorMax/getColorMin give the bounds for each layout. Commands are either the raw string
 * under the DP id or a strategy template remapped onto related DP ids.
 */
package dp.value

import util.TextUtils2
import android.content.Context
import android.graphics.Color
import com.alibaba.fastjson.JSON
import com.calverex.smart.android.device.bean.SchemaBean
import com.calverex.smart.android.device.bean.StringSchemaBean
import com.calverex.smart.dp.parser.R
import com.calverex.smart.dp.parser.api.ILightDp
import com.calverex.smart.sdk.bean.ProductStandardConfig.FunctionSchemaBean
import color.ColorUtils
import org.json.JSONObject
import java.util.regex.Pattern

/**
 * 灯
 */
class LightDp(dpId: String, current: String, name: String, showType: String,
              schema: SchemaBean, private val funcSchema: FunctionSchemaBean, val newColorData: Boolean) :
    BaseDp(dpId, current, name, "string", showType, schema, funcSchema), ILightDp {

    override fun getColorCurrent(): FloatArray {
        // 灯的颜色处理需要考虑两种格式
        val color = value as String
        // New layout example: "00b403e803e8" decodes to h 180, s 1000, v 1000. Strings shorter
        // than 12 characters fall back to red, longer hex strings are read from their first 12
        // digits only, and non-hex text yields all zeros.
        return if (newColorData) {
            // 新的颜色数据使用 4 位十六进制， h 范围是 0-360, s 和 v 的范围都是是 0-1000
            if (color.isEmpty() || color.length < 12) {
                floatArrayOf(0f, 1000f, 1000f) // 默认红色
            } else if (color.length >= 12 && Pattern.compile("[0-9a-fA-F]+").matcher(color).matches()) {
                try {
                    floatArrayOf(
                        color.substring(0, 4).toInt(16)
                            .toFloat(),  // h 0 - 360 color[0] - color[3]
                        color.substring(4, 8)
                            .toInt(16).toFloat(),  // s 0 - 1000 color[4] - color[7]
                        color.substring(8, 12).toInt(16).toFloat() // v 0 - 1000 color[8] - color[11]
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    floatArrayOf(0f, 1000f, 1000f)
                }
            } else FloatArray(3)
        } else {
            // 旧版颜色数据
            if (color.isEmpty() ||
                color.length < 14
            ) {
                floatArrayOf(0f, 1000f, 1000f) // 默认红色
            } else if (color.length >= 14 && Pattern.compile("[0-9a-fA-F]+").matcher(color)
                    .matches()
            ) {
                // Old layout example: "ffffff0078ffff" reads "0078", "ff" and "ff" as h 120, s
                // 255, v 255; the first six digits are not read.
                try {
                    floatArrayOf(
                        color.substring(6, 10).toInt(16).toFloat(),
                        color.substring(10, 12).toInt(16).toFloat(),
                        color.substring(12, 14).toInt(16).toFloat()
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    floatArrayOf(0f, 1000f, 1000f)
                }
            } else FloatArray(3)
        }
    }

    // 灯控制使用字符串
    override fun getCommands(value: String): String {
        val commands = JSONObject()
        val strategyValue = funcSchema.strategyValue
        // Without a template, the command is simply {dpId: value}.
        return if (strategyValue.isNullOrEmpty()) {
            commands.put(dpId, value)
            commands.toString()
        } else {
            val mapJson = JSONObject()
            // Every "$" in the template is replaced by value, escaped as the inside of a JSON
            // string, before parsing.
            val originJSON = JSONObject(strategyValue?.replace("$", JSONObject.quote(value).removeSurrounding("\"")) ?: "")
            // Only template keys listed in relationDpIdMaps are kept, renamed to the mapped id.
            // For example, template {"colour":"$"}, map colour -> 24 and value "0078ff" give
            // {"24":"0078ff"}. Entries with a null id, or whose key is absent from the template,
            // are dropped.
            val relationDpIdMaps = funcSchema.relationDpIdMaps
            val iterator = relationDpIdMaps.entries.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                val orign = entry.key
                val relation = entry.value
                val data = originJSON.opt(orign)
                if (relation != null && data != null) {
                    mapJson.putOpt(relation.toString(), data)
                }
            }
            mapJson.toString()
        }
    }

    /**
     * Picks a name by hue in 30-degree bands centred on multiples of 30; e.g. 120 falls in 105–135
     * and is green. Hues below 15 or from 345 up map to red, as does the all-zero array from
     * undecodable data.
     */
    override fun getLightColorDesc(context: Context): String {
        val arr = getColorCurrent()
        return context.getString(
            if (arr[0] >= 15f && arr[0] < 45f) {
                R.string.thing_dp_control_color_orange
            } else if (arr[0] >= 45f && arr[0] < 75f) {
                R.string.thing_dp_control_color_yellow
            } else if (arr[0] >= 75f && arr[0] < 105f) {
                R.string.thing_dp_control_color_yellow_green
            } else if (arr[0] >= 105f && arr[0] < 135f) {
                R.string.thing_dp_control_color_green
            } else if (arr[0] >= 135f && arr[0] < 165f) {
                R.string.thing_dp_control_color_cyan_green
            } else if (arr[0] >= 165f && arr[0] < 195f) {
                R.string.thing_dp_control_color_cyan
            } else if (arr[0] >= 195f && arr[0] < 225f) {
                R.string.thing_dp_control_color_indigo
            } else if (arr[0] >= 225f && arr[0] < 255f) {
                R.string.thing_dp_control_color_blue
            } else if (arr[0] >= 255f && arr[0] < 285f) {
                R.string.thing_dp_control_color_purple
            } else if (arr[0] >= 285f && arr[0] < 315f) {
                R.string.thing_dp_control_color_magenta
            } else if (arr[0] >= 315f && arr[0] < 345f) {
                R.string.thing_dp_control_color_purple_red
            } else {
                R.string.thing_dp_control_color_red
            }
        )
    }

    override fun getDisplayStatus(): String {
        return ""
    }

    override fun getDisplayStatusForQuickOp(): String {
        return ""
    }

    /**
     * Index i holds the fully saturated, full-brightness colour of hue i degrees, so entries 0 and
     * 360 are both red.
     */
    override fun getLightColorRange(): IntArray {
        val colors = IntArray(361)
        // 颜色范围共有 361 种
        for (i in 0..360) {
            colors[i] = Color.HSVToColor(floatArrayOf(1f * i, 1f, 1f))
        }
        return colors
    }

    override fun getStringColorHSV(hsvPoint: FloatArray, hsvValue: IntArray): String {
        // The new layout writes only the three hsvValue entries through toHexHsv. The old layout
        // needs both arrays and returns "" when either has fewer than 3 entries.
        return if (newColorData) {
            if (hsvValue.size < 3) "" else TextUtils2.join3(
                ColorUtils.toHexHsv(hsvValue[0]),
                ColorUtils.toHexHsv(hsvValue[1]),
                ColorUtils.toHexHsv(hsvValue[2])
            )
        } else {
            if (hsvPoint.size < 3 || hsvValue.size < 3) {
                return ""
            }
            // Writes into the caller's array: v becomes 0.9 * v + 0.1, e.g. 0 becomes 0.1 and 1
            // stays 1.
            hsvPoint[2] = 0.9f * hsvPoint[2] + 0.1f
            // The old-layout string is the RGB of the adjusted hsvPoint, followed by hsvValue's
            // hue via toHexHsv and its saturation and value via toHexChannel.
            val color = Color.HSVToColor(hsvPoint)
            TextUtils2.join2(
                TextUtils2.join3(
                    ColorUtils.toHexChannel(Color.red(color)),
                    ColorUtils.toHexChannel(Color.green(color)),
                    ColorUtils.toHexChannel(Color.blue(color))
                ),  // R + G + B
                TextUtils2.join3(
                    ColorUtils.toHexHsv(hsvValue[0]),
                    ColorUtils.toHexChannel(hsvValue[1]),
                    ColorUtils.toHexChannel(hsvValue[2])
                )
            )
        }
    }

    /**
     * The upper bounds match the saturation and value ranges decoded by getColorCurrent: 1000 in
     * the new layout and 255 in the old.
     */
    override fun getColorMax(): IntArray {
        return intArrayOf(if (newColorData) 1000 else 255, if (newColorData) 1000 else 255)
    }

    override fun getColorMin(): IntArray {
        return intArrayOf(0, if (newColorData) 10 else 27)
    }

    override fun isNewColorData(): Boolean {
        return newColorData
    }

    init {
        val stringSchemaBean: StringSchemaBean? = JSON.parseObject(
            schema.getProperty(),
            StringSchemaBean::class.java
        )
    }
}
