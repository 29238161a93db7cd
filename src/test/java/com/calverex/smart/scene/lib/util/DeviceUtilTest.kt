/*
 * Checks what DeviceUtil publishes and hears over the in-memory MQTT broker. The device helper
 * puts beans in the home data cache, lastCommand reads the last payload on a device's command
 * topic, and send plays a device's own message onto its device topic. The tests cover routing
 * through gateways, groups and mesh, the lost-link error, dp freshness checks, Zigbee gateway
 * local scenes, and the Sig Mesh stub's scene store and frames.
 */
package com.calverex.smart.scene.lib.util

import cloud.MqttBroker
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.calverex.sdk.home.cache.ThingHomeRelationCacheManager
import com.calverex.sdk.os.ThingOSMesh
import com.calverex.smart.home.sdk.ThingHomeSdk
import com.calverex.smart.home.sdk.ThingSmartDevice
import com.calverex.smart.mqtt.ThingMqttServer
import com.calverex.smart.scene.api.IResultCallback
import com.calverex.smart.scene.model.action.SceneAction
import com.calverex.smart.scene.model.device.StandardSceneInfo
import com.calverex.smart.sdk.bean.DeviceBean
import com.calverex.smart.sdk.bean.GroupBean
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceUtilTest {
    private val answers = mutableListOf<String>()

    /**
     * Success and error both land in answers, so each test compares the full sequence of
     * callbacks.
     */
    private val callback = object : com.calverex.smart.sdk.api.IResultCallback {
        override fun onError(code: String?, error: String?) {
            answers.add("error $code")
        }

        override fun onSuccess() {
            answers.add("success")
        }
    }

    /**
     * Adapts the scene library's IResultCallback to the same answers list.
     */
    private val sceneCallback = object : IResultCallback<Unit> {
        override fun onSuccess(result: Unit) = callback.onSuccess()

        override fun onError(errorCode: String?, errorMessage: String?) = callback.onError(errorCode, errorMessage)
    }

    private fun device(id: String, communicationId: String? = null, nodeId: String? = null, meshId: String? = null) =
        DeviceBean().apply {
            devId = id
            setCommunicationId(communicationId)
            this.nodeId = nodeId
            setMeshId(meshId)
            // Every device starts with dp 1 set to false, which the freshness test relies on.
            dps = mapOf("1" to false)
        }.also { ThingHomeSdk.getDataInstance().putDeviceBean(it) }

    /** The {protocol, data} of the last command sent to the device. */
    private fun lastCommand(devId: String): JSONObject =
        JSON.parseObject(MqttBroker.getInstance().payloads(ThingSmartDevice.commandTopic(devId)).last()).apply { remove("t") }

    private fun send(devId: String, protocol: Int, data: String) =
        MqttBroker.getInstance().publish(ThingMqttServer.deviceTopic(devId), """{"protocol":$protocol,"t":1,"data":$data}""")

    @Test
    fun sendsCommandsToADeviceAGroupAndAMeshDevice() {
        device("gw1")
        device("sub1", "gw1", "n1")
        // sub1 has communicationId gw1 and nodeId n1, so the command goes to gw1's topic with n1
        // as cid; executeDeviceDp takes no callback.
        DeviceUtil.executeDeviceDp(SceneAction("a1", "sub1", "dpIssue", mapOf("1" to true)))
        assertEquals(JSON.parse("""{"protocol":5,"data":{"ctype":3,"cid":"n1","dps":{"1":true}}}"""), lastCommand("gw1"))

        device("l1")
        device("l2")
        ThingHomeSdk.getDataInstance().addGroupList(listOf(GroupBean().apply { id = 7 }))
        listOf("l1", "l2").forEach { ThingHomeRelationCacheManager.getInstance().addDevToGroup(7, it) }
        // Group 7 is sent as one command per member device, each carrying its own devId.
        DeviceUtil.groupPublishDps(7, """{"1":true}""", callback)
        for (id in listOf("l1", "l2")) {
            assertEquals(JSON.parse("""{"protocol":5,"data":{"devId":"$id","dps":{"1":true}}}"""), lastCommand(id))
        }

        DeviceUtil.meshDevicePublishDps("mesh1", "n2", "dj", """{"1":true}""", callback)
        // The mesh command goes to the mesh id's topic, with the node id as cid and the category
        // as pcc; answers now hold the group publish's and the mesh publish's successes.
        assertEquals(JSON.parse("""{"protocol":5,"data":{"cid":"n2","pcc":"dj","dps":{"1":true}}}"""), lastCommand("mesh1"))
        assertEquals(listOf("success", "success"), answers)
    }

    @Test
    fun aSubDevicesDpsGoThroughItsGatewayWithItsCid() {
        device("gw4")
        device("sub4", "gw4", "n4")
        DeviceUtil.publishDps("sub4", """{"1":true}""", callback)
        // Unlike executeDeviceDp, publishDps keeps the sub-device's devId next to the cid.
        assertEquals(JSON.parse("""{"protocol":5,"data":{"devId":"sub4","cid":"n4","dps":{"1":true}}}"""), lastCommand("gw4"))
        assertEquals(listOf("success"), answers)
    }

    @Test
    fun aPublishOnALostLinkAnswersAnError() {
        device("d5")
        MqttBroker.getInstance().setConnected(false)
        // The broker is a shared singleton, so finally restores the link even if publishDps
        // throws.
        try {
            DeviceUtil.publishDps("d5", """{"1":true}""", callback)
        } finally {
            MqttBroker.getInstance().setConnected(true)
        }
        // The error is reported without anything reaching the command topic.
        assertEquals(listOf("error MQTT_CONNECTION_LOST"), answers)
        assertEquals(listOf<String>(), MqttBroker.getInstance().payloads(ThingSmartDevice.commandTopic("d5")))
    }

    @Test
    fun aDpCountsAsSetOnlyWhenTheDeviceReportedItWithin1200Ms() {
        device("d3")
        val heard = mutableListOf<String>()
        DeviceUtil.registerDeviceListener("d3") { devId, dps -> heard.add("$devId $dps") }
        // The condition can be {dpId: id} or {id: value}; while the cached dp is stale, both forms
        // fail and the unmet dp 1 comes back in the map.
        val stale = DeviceUtil.isAllDeviceDpOk("d3", mapOf("dpId" to "1"))
        assertEquals(false, stale.first)
        assertEquals(setOf("1"), stale.second.keys)
        assertEquals(false, DeviceUtil.isAllDeviceDpOk("d3", mapOf("1" to true)).first)

        // A fresh report of dp 1 makes both forms pass with nothing unmet, and the registered
        // listener hears the report once.
        send("d3", ThingSmartDevice.PROTOCOL_DP_REPORT, """{"dps":{"1":true}}""")
        assertEquals(Pair(true, mapOf<String, Any>()), DeviceUtil.isAllDeviceDpOk("d3", mapOf("dpId" to "1")))
        assertEquals(Pair(true, mapOf<String, Any>()), DeviceUtil.isAllDeviceDpOk("d3", mapOf("1" to true)))
        assertEquals(listOf("""d3 {"1":true}"""), heard)
        DeviceUtil.unRegisterDevListener("d3")
    }

    @Test
    fun aZigbeeGatewayStoresAndRunsItsLocalScene() {
        device("gw2")
        val replies = mutableListOf<List<Any?>>()
        DeviceUtil.registerGwMqttListener { action, gwId, cids, retLs -> replies.add(listOf(action, gwId, cids, retLs)) }
        // Binding cids to a local scene sends protocol 205 action 1, with the cids, gid and sid,
        // to the gateway named in the scene info.
        DeviceUtil.addGidSid(listOf("n1", "n2"), StandardSceneInfo().apply { gid = "g1"; sid = "s1"; gwId = "gw2" })
        assertEquals(JSON.parse("""{"protocol":205,"data":{"action":1,"cids":["n1","n2"],"gid":"g1","sid":"s1"}}"""), lastCommand("gw2"))

        // The gateway's 205 reply reaches the listener as action, gwId, cids and retLs.
        send("gw2", 205, """{"action":1,"devId":"gw2","cids":["n1","n2"],"retLs":[0,1]}""")
        assertEquals(listOf(listOf(1, "gw2", listOf("n1", "n2"), listOf(0, 1))), replies)
        DeviceUtil.unRegisterGwMqttListener()

        DeviceUtil.executeLocalScene("gw2", "g1", "s1", callback)
        // Running the scene sends action 3 with only gid and sid.
        assertEquals(JSON.parse("""{"protocol":205,"data":{"action":3,"gid":"g1","sid":"s1"}}"""), lastCommand("gw2"))
        assertEquals(listOf("success"), answers)
    }

    @Test
    fun sigMeshNodesTakeSceneDataAndThePassThroughFrame() {
        // Writing scene 5 stores its data in the stub under meshId/nodeId for every listed node;
        // clearing with a single nodeId empties that node's map.
        DeviceUtil.operateSceneUnderSigMesh(5, "01a3", DeviceUtil.OperateDevActionType.ACTION_WRITE, """{"1":true}""",
            nodeIdList = listOf("n1", "n2"), meshId = "mesh2", callback = sceneCallback)
        assertEquals(mapOf(5 to """{"1":true}"""), ThingOSMesh.SCENES["mesh2/n2"])
        DeviceUtil.operateSceneUnderSigMesh(5, "01a3", DeviceUtil.OperateDevActionType.ACTION_CLEAR, nodeId = "n2",
            meshId = "mesh2", callback = sceneCallback)
        assertEquals(mapOf<Int, String>(), ThingOSMesh.SCENES["mesh2/n2"])

        device("m1", nodeId = "n4", meshId = "mesh2")
        DeviceUtil.passThroughByLocal("01a3", 300, "2", "m1", 1, sceneCallback)
        // The frame is stored under m1's meshId and nodeId; answers holds three successes: the
        // write, the clear and this pass-through.
        assertArrayEquals(byteArrayOf(0x08, 0x05, 0x01, 0xa3.toByte(), 44, 2, 1), ThingOSMesh.FRAMES["mesh2/n4"]!!.last())
        DeviceUtil.passThroughByLocal("01a3", 1, "2", "unknown", 1, sceneCallback) // sends nothing, answers nothing
        assertEquals(listOf("success", "success", "success"), answers)
    }
}
