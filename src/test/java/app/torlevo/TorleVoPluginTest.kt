/*
 * Exercises the plugin service from PluginManager. update takes a device or group bean and finds
 * its product, either on the bean or in the SDK data store. It returns a parser with a switch dp,
 * a typed dp for every schema entry, and display and operable lists drawn from the product's
 * shortcut. Parsers are kept by device or group id, answered by getParser and dropped by remove or
 * removeAll. product builds the JSON and loadProduct stores it together with a standard config.
 */
package app.torlevo

import com.alibaba.fastjson.JSON
import com.calverex.sdk.core.PluginManager
import com.calverex.smart.home.sdk.ThingHomeSdk
import com.calverex.smart.interior.api.IAppTorleVoPlugin
import com.calverex.smart.sdk.bean.DeviceBean
import com.calverex.smart.sdk.bean.GroupBean
import com.calverex.smart.sdk.bean.ProductBean
import com.calverex.smart.sdk.bean.ProductStandardConfig
import dp.value.BoolDp
import dp.value.EnumDp
import dp.value.LightDp
import dp.value.NumericDp
import dp.value.RawDp
import dpswitch.MultiSwitchDp
import dpswitch.SingleSwitchDp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TorleVoPluginTest {
    // The product as the cloud sends it; switchMode "wr" makes the switch multi.
    private fun product(id: String, switchMode: String): ProductBean = JSON.parseObject("""{"id":"$id","ver":"1.0",
        "schemaInfo":{"schemaExt":"[{\"id\":3,\"inputType\":\"percent\"}]","schemaMap":{
          "1":{"code":"switch_led","name":"Switch","mode":"$switchMode","schemaType":"bool"},
          "2":{"code":"work_mode","name":"Mode","mode":"rw","schemaType":"enum","property":"{\"range\":[\"white\",\"colour\"]}"},
          "3":{"code":"bright_value","name":"Brightness","mode":"rw","schemaType":"value","property":"{\"min\":10,\"max\":1000,\"scale\":0,\"step\":1}"},
          "5":{"code":"colour_data","name":"Colour","mode":"rw","schemaType":"string","property":"{\"maxlen\":255}"},
          "6":{"code":"countdown","name":"Countdown","mode":"rw","schemaType":"value","property":"{\"min\":0,\"max\":86400}"},
          "7":{"code":"fault","name":"Fault","mode":"ro","schemaType":"bitmap"}}},
        "shortcut":{"switchDps":[1],"displayDps":["3","2","9"],"quickOpDps":["1","5"],
          "displayMsgs":{"quickop_dp_work_mode":"Light mode"}}}""", ProductBean::class.java)

    private fun device(devId: String, productId: String) = DeviceBean().apply {
        this.devId = devId
        this.productId = productId
        productVer = "1.0"
        // Dp 6 is a value in the schema but gets a string here, and dp 7 is a bitmap; both are
        // expected to come out as RawDp.
        dps = mapOf("1" to true, "2" to "colour", "3" to 505, "5" to "00b403e803e8", "6" to "soon", "7" to 0)
        // This name titles dp 1 and wins over the schema name, both in allDp and in the operable
        // list.
        dpName = mapOf("1" to "Desk lamp")
    }

    private fun loadProduct(id: String, switchMode: String) {
        ThingHomeSdk.getDataInstance().putProductBean(product(id, switchMode))
        ThingHomeSdk.getDataInstance().putStandardProductConfig(id, JSON.parseObject(
            """{"functionSchemaList":[{"standardCode":"colour_data_v2","relationDpIdMaps":{"colour":5}}]}""",
            ProductStandardConfig::class.java))
    }

    @Test
    fun updateDeviceBuildsTypedDpsFromTheStoredProduct() {
        loadProduct("p1", "wr")
        val plugin = PluginManager.service(IAppTorleVoPlugin::class.java)
        val parser = plugin.update(device("d1", "p1"))!!

        assertTrue(parser.switchDp is MultiSwitchDp)
        // The multi switch holds only the switchDps entries of the device's dps, here dp 1 with
        // true.
        assertEquals(mapOf("1" to true), (parser.switchDp as MultiSwitchDp).dps)
        val all = parser.allDp!!.associateBy { it!!.dpId }
        // allDp has one entry per schema dp, read-only dp 7 included, whether or not the shortcut
        // names it.
        assertEquals(listOf("1", "2", "3", "5", "6", "7"), parser.allDp!!.map { it!!.dpId })
        assertTrue(all["1"] is BoolDp && all["2"] is EnumDp && all["3"] is NumericDp)
        // The standard config names dp 5 a v2 colour; a value of the wrong type stays raw.
        assertTrue((all["5"] as LightDp).isNewColorData())
        assertTrue(all["6"] is RawDp && all["7"] is RawDp)
        assertEquals(listOf("Desk lamp", "Light mode", "Brightness"), listOf("1", "2", "3").map { all[it]!!.displayTitle })
        assertEquals("50%", all["3"]!!.displayStatus)

        // Display and operable lists follow the shortcut, skipping ids without a schema.
        assertEquals(listOf("3", "2"), parser.displayDp!!.map { it!!.dpId })
        // A display dp without a displayMsgs entry shows its own quickop_dp_ key as its title;
        // work_mode has an entry, so it reads Light mode.
        assertEquals(listOf("quickop_dp_bright_value", "Light mode"), parser.displayDp!!.map { it!!.displayTitle })
        assertEquals(listOf("Desk lamp", "quickop_dp_colour_data"), parser.operableDp!!.map { it!!.displayTitle })
        assertTrue(parser.operableDp!![1] is LightDp)
        assertSame(parser, plugin.getParser("d1"))
    }

    @Test
    fun deviceProductOnTheBeanWinsAndAFailedUpdateKeepsTheParser() {
        val plugin = PluginManager.service(IAppTorleVoPlugin::class.java)
        // Product not-stored is never put in the data store, so only the bean's own productBean
        // can type this device; its switch mode rw gives a single switch.
        val bean = device("d2", "not-stored").apply { productBean = product("not-stored", "rw") }
        val parser = plugin.update(bean)!!
        assertTrue(parser.switchDp is SingleSwitchDp)
        assertEquals(6, parser.allDp!!.size)

        // Without a product the update changes nothing and the same parser answers.
        assertSame(parser, plugin.update(device("d2", "not-stored").apply { dps = mapOf("3" to 10) }))
        // Dp 3 still holds 505 from the first update, not the 10 sent in the update that found no
        // product.
        assertEquals(505, parser.allDp!!.first { it!!.dpId == "3" }!!.value)
    }

    @Test
    fun groupsShareTheCacheAndAreRemoved() {
        loadProduct("p3", "rw")
        val plugin = PluginManager.service(IAppTorleVoPlugin::class.java)
        val group = GroupBean().apply {
            id = 42
            productId = "p3"
            productVer = "1.0"
            dps = mapOf("1" to false)
        }
        val parser = plugin.update(group)!!
        // The group reports only dp 1, and only dp 1 is expected among the operable dps, although
        // the shortcut also lists dp 5.
        assertEquals(listOf("1"), parser.operableDp!!.map { it!!.dpId })
        assertSame(parser, plugin.getParser("42"))
        plugin.update(device("d3", "p3"))
        plugin.remove("42")
        assertNull(plugin.getParser("42"))
        // An id in the list that has no parser is passed over without failing.
        plugin.removeAll(mutableListOf("d3", "unknown"))
        assertNull(plugin.getParser("d3"))
    }
}
