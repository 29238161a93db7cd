/*
 * Checks how BoolDp, EnumDp, NumericDp, StringDp and LightDp turn a schema, a stored value and a
 * map of display texts into shown text and into command JSON. schema builds a SchemaBean from a
 * code and an optional property JSON. template builds a FunctionSchemaBean whose relationDpIdMaps
 * sends h to 21, s to no id and v to 23, so a strategy template can spread one value over other
 * data points. Each test builds its values directly and compares strings or float arrays.
 */
package dp.value

import android.graphics.Color
import org.robolectric.RuntimeEnvironment
import com.calverex.smart.android.device.bean.SchemaBean
import com.calverex.smart.sdk.bean.ProductStandardConfig.FunctionSchemaBean
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DpValueTest {
    private fun schema(code: String, property: String? = null) = SchemaBean().apply {
        this.code = code
        this.property = property
    }

    private fun template(strategy: String?) = FunctionSchemaBean().apply {
        strategyValue = strategy
        // s maps to null so the tests can show that a template key without an id is left out of
        // the command.
        relationDpIdMaps = mapOf("h" to 21, "s" to null, "v" to 23)
    }

    @Test
    fun boolAndEnumTextsUseLowerCaseKeys() {
        val displays = mapOf<String?, String?>("dp_switch_led_on" to "On", "quickop_dp_switch_led_off" to "Off",
            "quickop_dp_work_mode_white" to "White")
        val bool = BoolDp("1", true, "Lamp", "plain", schema("Switch_LED"), null, displays)
        // Texts are looked up under the lower-cased code: Switch_LED with true finds
        // dp_switch_led_on.
        assertEquals("On", bool.displayStatus)
        assertEquals("", bool.displayStatusForQuickOp)
        assertEquals("Off", bool.getDisplayMessageForStatus(false))
        // With no quickop_dp_switch_led_on text, getDisplayMessageForStatus gives back the key
        // itself, while displayStatusForQuickOp above gives an empty string.
        assertEquals("quickop_dp_switch_led_on", bool.getDisplayMessageForStatus(true))
        assertEquals("""{"1":false}""", bool.getCommands(false))

        val enum = EnumDp("2", "scene", "Mode", "plain", schema("Work_Mode", """{"range":["white","scene"]}"""), null, displays)
        assertEquals(listOf("white", "scene"), enum.range)
        // Each range value maps to its quickop text, keeping the key where none exists: white has
        // a text, scene does not.
        assertEquals(listOf("White", "quickop_dp_work_mode_scene"), enum.names)
        assertEquals("quickop_dp_work_mode_scene", enum.displayStatusForQuickOp)
        assertEquals("", enum.displayStatus)
    }

    @Test
    fun numericScalesAndMapsPercents() {
        val temp = schema("temp", """{"min":-200,"max":600,"scale":1,"step":5,"unit":"C"}""")
        // scale 1 divides by ten, so 235 becomes 23.5. The dp_temp_unit text °C takes the place of
        // the schema's unit C.
        assertEquals("23.5°C", NumericDp("3", 235, "T", "plain", temp, null, mapOf("dp_temp_unit" to "°C")).displayStatus)
        assertEquals("-20.0C", NumericDp("3", -200, "T", "plain", temp, null, mapOf()).displayStatus)
        val bright = schema("bright", """{"min":10,"max":1000}""")
        // percent maps min..max onto 0..100: (505 - 10) / (1000 - 10) = 0.5, shown as 50%.
        assertEquals("50%", NumericDp("4", 505, "B", "percent", bright, null, mapOf()).displayStatus)
        // percent1 maps min to 1 and max to 100 instead.
        assertEquals("1%", NumericDp("4", 10, "B", "percent1", bright, null, mapOf()).displayStatus)
        assertEquals("100%", NumericDp("4", 1000, "B", "percent1", bright, null, mapOf()).displayStatus)
        // The command carries the given value unscaled under the dp id; the stored 10 plays no
        // part.
        assertEquals("""{"4":99}""", NumericDp("4", 10, "B", "plain", bright, null, mapOf()).getCommands(99))
    }

    @Test
    fun stringAndLightCommandsFollowTheStrategyTemplate() {
        val plain = StringDp("5", "a", "S", "plain", schema("text"), null)
        assertEquals("""{"5":"b"}""", plain.getCommands("b"))
        val mapped = """{"21":"x","23":"x"}"""
        val strategy = """{"h":"$","s":"$","v":"$","w":1}"""
        // Each $ takes the value and each key becomes its related dp id. s (no id) and w (not in
        // relationDpIdMaps) are left out.
        assertEquals(mapped, StringDp("5", "a", "S", "plain", schema("text"), template(strategy)).getCommands("x"))
        // The value a\"b has its backslash and quote escaped in the JSON output.
        assertEquals("""{"21":"a\\\"b","23":"a\\\"b"}""", StringDp("5", "a", "S", "plain", schema("text"), template(strategy)).getCommands("a\\\"b"))
        assertEquals(mapped, LightDp("5", "", "C", "plain", schema("colour_data"), template(strategy), true).getCommands("x"))
        // An empty strategy falls back to the plain id-to-value form.
        assertEquals("""{"5":"x"}""", LightDp("5", "", "C", "plain", schema("colour_data"), template(""), true).getCommands("x"))
    }

    private fun light(value: String, v2: Boolean) = LightDp("5", value, "C", "plain", schema("colour_data"), template(null), v2)

    @Test
    fun lightParsesAndFormatsBothColourFormats() {
        // v2 values are three 4-digit hex fields for hue, saturation and value: 00b4 = 180 and
        // 03e8 = 1000.
        assertArrayEquals(floatArrayOf(180f, 1000f, 1000f), light("00b403e803e8", true).getColorCurrent(), 0f)
        // A value too short for three fields gives the default 0, 1000, 1000. A value that is not
        // hex gives all zeros.
        assertArrayEquals(floatArrayOf(0f, 1000f, 1000f), light("00b4", true).getColorCurrent(), 0f)
        assertArrayEquals(floatArrayOf(0f, 0f, 0f), light("00b403e803eg", true).getColorCurrent(), 0f)
        // Formatting v2 ignores the float array and writes the ints as 4-digit hex.
        assertEquals("00b403e803e8", light("", true).getStringColorHSV(FloatArray(3), intArrayOf(180, 1000, 1000)))

        // v1: rgb, then hue in 4 digits and saturation and value in 2.
        val v1 = light("", false).getStringColorHSV(floatArrayOf(120f, 1f, 1f), intArrayOf(120, 255, 255))
        // Hue 120 at full saturation and value is pure green, 00ff00, followed by 0078 = 120 and
        // then ff and ff.
        assertEquals("00ff000078ffff", v1)
        // Half brightness is kept in the rgb part, lifted by a tenth of the rest.
        assertEquals("008c000078ff80", light("", false).getStringColorHSV(floatArrayOf(120f, 1f, 0.5f), intArrayOf(120, 255, 128)))
        // Parsing v1 reads back hue, saturation and value: 120, 255, 255.
        assertArrayEquals(floatArrayOf(120f, 255f, 255f), light(v1, false).getColorCurrent(), 0f)
        assertArrayEquals(floatArrayOf(0f, 1000f, 1000f), light("00b403e803e8", false).getColorCurrent(), 0f)
        // v1 formatting needs three floats; given only one, it returns an empty string.
        assertEquals("", light("", false).getStringColorHSV(floatArrayOf(1f), intArrayOf(1, 2, 3)))
    }

    @Test
    fun lightNamesItsHueAndSpansTheColourWheel() {
        val context = RuntimeEnvironment.getApplication()
        val names = listOf("0000", "001e", "00b4", "00f0", "0159", "0168").map {
            light(it + "03e803e8", true).getLightColorDesc(context)
        }
        // Hues 0 and 30 are Red and Orange, 180 is Cyan and 240 is Blue, while 345 and 360 wrap
        // back to Red.
        assertEquals(listOf("Red", "Orange", "Cyan", "Blue", "Red", "Red"), names)
        val range = light("", true).getLightColorRange()
        // There is one colour per whole degree from 0 to 360 inclusive, so the index is the hue:
        // red at 0 and 360, green at 120.
        assertEquals(361, range.size)
        assertEquals(listOf(Color.RED, Color.GREEN, Color.RED), listOf(range[0], range[120], range[360]))
    }
}
