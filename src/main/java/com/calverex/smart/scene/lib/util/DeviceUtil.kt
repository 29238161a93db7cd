/*
 * Gathers the scene module's device-facing operations in one singleton. It sends dp commands to
 * plain devices, groups, infrared sub-devices and both kinds of mesh, and triggers gateway and
 * local scenes. It also checks a device's cached dp values, dp report times and schema modes
 * against a scene action's executor properties. Each call resolves its SDK plugin through a lazily
 * created service handle, builds the request, logs the outcome and forwards it to an optional
 * callback. Listener registration keeps one SDK instance per device, mesh or group id in a map, so
 * the matching unregister call must use the same id to reach the instance that holds the listener.
 */
package com.calverex.smart.scene.lib.util

import android.text.TextUtils
import com.calverex.sdk.core.PluginManager
import com.calverex.sdk.os.ThingOSMesh
import com.calverex.smart.android.blemesh.api.IThingBlueMeshDevice
import com.calverex.smart.android.blemesh.bean.DevSceneDataBean
import com.calverex.smart.android.common.utils.L
import com.calverex.smart.android.device.bean.SchemaBean
import com.calverex.smart.android.device.enums.ModeEnum
import com.calverex.smart.home.sdk.ThingSmartDevice
import com.calverex.smart.interior.api.IThingBlueMeshPlugin
import com.calverex.smart.interior.api.IThingDevicePlugin
import com.calverex.smart.interior.api.IThingGroupPlugin
import com.calverex.smart.interior.device.IDeviceMqttProtocolListener
import com.calverex.smart.interior.device.confusebean.MQ_205_AddZigbeeSceneBean
import com.calverex.smart.scene.api.IResultCallback
import com.calverex.smart.scene.model.action.SceneAction
import com.calverex.smart.scene.model.device.StandardSceneInfo
import com.calverex.smart.sdk.ThingBaseSdk
import com.calverex.smart.sdk.api.IDevListener
import com.calverex.smart.sdk.api.IGroupListener
import com.calverex.smart.sdk.api.IThingDevice
import com.calverex.smart.sdk.api.IThingGroup
import com.calverex.smart.sdk.api.bluemesh.IMeshDevListener
import com.calverex.smart.sdk.bean.BatchExecutionDps
import com.calverex.smart.sdk.bean.DeviceBean
import com.calverex.smart.sdk.bean.GroupBean
import java.nio.ByteBuffer
import java.util.Locale
import java.util.Objects

/**
 * Holds mutable maps and a listener field as process-wide state, so a registration made by one
 * caller can be undone by any other caller that passes the same id.
 */
object DeviceUtil {

    /**
     * Chooses the scene data operation for operateSceneUnderSigMesh: ACTION_WRITE becomes type 0
     * and ACTION_CLEAR becomes type 2 in the DevSceneDataBean.
     */
    enum class OperateDevActionType {
        ACTION_WRITE, ACTION_CLEAR
    }

    const val TAG = "DeviceUtil"
    /**
     * Each plugin service is looked up from PluginManager on first access only, and later calls
     * through the getters reuse whatever that first lookup returned.
     */
    private val devicePluginDelegate = lazy { PluginManager.service(IThingDevicePlugin::class.java) }
    private val groupDevicePluginDelegate =
        lazy { PluginManager.service(IThingGroupPlugin::class.java) }
    private val meshPluginDelegate =
        lazy { PluginManager.service(IThingBlueMeshPlugin::class.java) }

    /**
     * Bluetooth mesh device instances keyed by mesh id. registerMeshDeviceListener fills this map
     * and unRegisterMeshDevListener empties it, so the instance that registered a listener is the
     * one asked to unregister it.
     */
    private val meshDevListenerInstanceMap = mutableMapOf<String, IThingBlueMeshDevice>()
    /**
     * Kept apart from the Bluetooth mesh map, so a mesh id registered through both kinds maps to
     * two distinct instances and unregistering one leaves the other in place.
     */
    private val sigMeshDevListenerInstanceMap = mutableMapOf<String, IThingBlueMeshDevice>()
    /**
     * Device instances keyed by device id, shared by registerDeviceListener and
     * unRegisterDevListener.
     */
    private val devListenerInstanceMap =
        mutableMapOf<String, IThingDevice>()
    /**
     * Group instances keyed by group id, shared by registerGroupDeviceListener and
     * unRegisterGroupListener.
     */
    private val groupListenerInstanceMap = mutableMapOf<Long, IThingGroup>()

    /**
     * The single gateway scene MQTT listener currently registered, or null. registerGwMqttListener
     * replaces it and unRegisterGwMqttListener clears it.
     */
    private var gwMqttCallBack: IDeviceMqttProtocolListener<MQ_205_AddZigbeeSceneBean>? = null

    /**
     * Reads the lazy delegate, which triggers the plugin lookup on the first call only.
     */
    private fun getDevicePlugin() = devicePluginDelegate.value

    private fun getGroupDevicePlugin() = groupDevicePluginDelegate.value

    private fun getMeshPlugin() = meshPluginDelegate.value

    /**
     * 执行设备dp点
     */
    fun executeDeviceDp(action: SceneAction) {
        val entityId = action.entityId
        // Resolves the MQTT topic and the cid. When a device's communication id equals its own id,
        // the cid is empty; otherwise it is the node id. A device missing from the cache uses its
        // own id for both.
        val devPublish = getDevPublish(entityId)

        // Payload for the device MQTT channel: ctype is fixed at 3, cid is the local id from
        // getDevPublish, and dps is the action's executor property map passed as is.
        val map = HashMap<String, Any>()
        map["ctype"] = 3
        map["cid"] = devPublish.second
        map["dps"] = action.executorProperty

        L.i("executeDeviceDp", "topic: ${devPublish.first}, localId: ${devPublish.second}")
        // The channel is reached through a safe call, so when the plugin or its channel is null
        // nothing is sent and neither callback log appears.
        val thingMqttChannel = getDevicePlugin()?.mqttChannelInstance
        thingMqttChannel?.sendDeviceMqttMessage(
            devPublish.first,
            map,
            ThingSmartDevice.PROTOCOL_DP_PUBLISH,
            object : com.calverex.smart.sdk.api.IResultCallback {
                override fun onError(
                    code: String?,
                    error: String?
                ) {
                    L.e(
                        "executeDeviceDp sendDeviceMqttMessage",
                        "devId: $entityId, code:$code error:$error"
                    )
                }

                override fun onSuccess() {
                    L.i(
                        "executeDeviceDp sendDeviceMqttMessage",
                        "devId: $entityId, success"
                    )
                }
            })
    }

    /**
     * 检查设备是否工作相对应的dp点是否工作正常，如果正常，返回true，否则返回false
     */
    fun isDeviceDpOk(devId: String, executorProperty: Map<String, Any?>): Boolean {
        // Returns on the first cached dp whose key is in executorProperty and whose value is
        // equal, so one matching dp is enough even if others differ. Values compare with plain
        // equality, so strings are case-sensitive here. Example: dps {1=true, 2=false} against
        // {1=true, 2=true} returns true through dp 1. An unknown device, null dps or no shared key
        // give false.
        val device = getDevice(devId)
        if (null != device) {
            val dps = device.dps
            if (null != dps) {
                for (entry in dps.entries) {
                    val key = entry.key
                    val value = entry.value
                    if (executorProperty.containsKey(key)) {
                        val executorProperties = executorProperty[key]
                        if (value == executorProperties) {
                            return true
                        }
                    }
                }
            }
        }
        return false
    }

    /**
     * Returns whether the device satisfies the whole executor property map, paired with what is
     * left unsatisfied. Without a dpId key, each device dp present in the map must match, ignoring
     * case for strings. Example: {1=true, 2="ON"} against dps {1=true, 2="on", 3=5} counts 2 of 2
     * and returns (true, {}). With a dpId key, only that dp's report time is checked and no value
     * is compared.
     */
    fun isAllDeviceDpOk(
        devId: String,
        executorProperty: Map<String, Any>
    ): Pair<Boolean, Map<String, Any>> {
        // Mutable copy that loses entries as they match. It becomes the second element of the
        // result.
        val map = executorProperty.toMutableMap()
        val device = getDevice(devId)
        if (device != null) {
            var count = 0
            // A dpId entry switches the check to report-time mode. The value is turned into a
            // string, so an Int 4 and a String "4" both select dp "4".
            val dpId: String? = executorProperty["dpId"]?.toString()
            // 遍历获取的DpId, 若匹配则count+1
            val entries = device.dps?.entries
            if (entries != null) {
                for ((key, value) in entries) {
                    if (dpId != null && dpId == key) {
                        // 获取dp点的更新时间
                        val dpTime = device.dpsTime[dpId]
                        L.i(TAG, "isAllDeviceDpOk, dpId{ devId: $devId }: $dpId dpTime: $dpTime")
                        // 获取当前的时间戳
                        val currentTime = System.currentTimeMillis()
                        L.i(TAG, "isAllDeviceDpOk, currentTime: $currentTime")
                        // 判断当前时间是否比dp更新时间快1200mms
                        if (Math.abs(currentTime - (dpTime ?: 0L)) < 1200) {
                            count++
                            map.clear()
                        } else {
                            // dp更新超时
                            L.w(TAG, "isAllDeviceDpOk, It has been more than 1200 milliseconds since DP last reported.")
                            map.clear()
                            // The map now carries only the failing dp id as its key, with a bare
                            // object as the value.
                            map[dpId] = Object()
                        }
                        // Only one dp is inspected in this mode, so the loop stops once it has
                        // been found.
                        break
                    } else {
                        // Without a "dpId" entry, every other key matches by value, with strings
                        // compared case-insensitively. A matched key is dropped from the copy, so
                        // what is left is what did not match.
                        if (dpId == null && executorProperty.containsKey(key) && equalsIgnoreCaseWhenStr(
                                value,
                                executorProperty[key]
                            )
                        ) {
                            count++
                            map.remove(key)
                        }
                    }
                }
            }
            // If the dpId key never appears among the device's dps, count stays 0 and the copy
            // comes back untouched, dpId entry included. In value mode the map size also counts
            // executor keys the device lacks, so any such key makes the result false.
            return Pair(if (dpId == null) count == executorProperty.size else count == 1, map)
        }
        // For an unknown device the result is false with the original map, so every property is
        // left as unsatisfied.
        return Pair(false, executorProperty)
    }

    /**
     * Strings are lowercased with the default locale before comparing. Any other pair falls back
     * to Objects.equals, so two nulls are equal while an Int 1 and a Long 1 are not.
     */
    private fun equalsIgnoreCaseWhenStr(o1: Any?, o2: Any?): Boolean {
        return if (o1 is String && o2 is String) (o1.lowercase(Locale.getDefault()) == o2.lowercase(
            Locale.getDefault()
        )
                ) else Objects.equals(o1, o2)
    }

    /**
     * 检查执行的dp点中是否有WR模式
     */
    fun isModeWR(devId: String, executorProperty: Map<String, Any?>): Boolean {
        // True as soon as any executor key names a dp whose schema mode equals the WR mode type.
        // An unknown device, a null schema map or no shared key give false.
        val device = getDevice(devId)
        device?.schemaMap?.let {
            for ((key, value) in it) {
                if (executorProperty.containsKey(key)) {
                    if (TextUtils.equals((value as SchemaBean).mode, ModeEnum.WR.type)) {
                        return true
                    }
                }
            }
        }

        return false
    }

    /**
     * Mirrors isAllDeviceDpOk but tests schema modes instead of values. Without a dpId key, every
     * executor key must be a WR dp: two keys that are both WR give (true, {}), while one key with
     * another mode gives (false, {that key}). With a dpId key, only that dp's mode decides, and a
     * non-WR dp leaves just the dpId key in the map.
     */
    fun isAllModeWR(
        devId: String,
        executorProperty: Map<String, Any>
    ): Pair<Boolean, Map<String, Any>> {
        val map = executorProperty.toMutableMap()
        val device = getDevice(devId)

        // A null device or schema map skips this block and falls through to the false result with
        // the original map.
        device?.schemaMap?.let {
            var count = 0
            val dpId: String? = executorProperty["dpId"]?.toString()
            // run only scopes the loop. break leaves the for loop, and the count is then judged
            // below.
            run {
                for ((key, value) in it) {
                    if (dpId != null && dpId == key) {
                        if (TextUtils.equals((value as SchemaBean).mode, ModeEnum.WR.type)) {
                            count++
                            map.clear()
                        } else {
                            map.clear()
                            // As in isAllDeviceDpOk, the failing dp id is kept as the only key,
                            // with a bare object as its value.
                            map[dpId] = Object()
                        }
                        break
                    } else {
                        if (dpId == null && executorProperty.containsKey(key)) {
                            if (TextUtils.equals((value as SchemaBean).mode, ModeEnum.WR.type)
                            ) {
                                count++
                                map.remove(key)
                            }
                        }
                    }
                }
            }
            // When dpId is never found in the schema, count stays 0 and the result is false with
            // the map unchanged.
            return Pair(if (dpId == null) count == executorProperty.size else count == 1, map)
        }
        return Pair(false, executorProperty)
    }

    /**
     * Asks the gateway named by sidGid.gwId to add the listed cids to the zigbee scene identified
     * by gid and sid. The outcome is only logged, so the caller does not learn of a failure.
     */
    fun addGidSid(cids: List<String>, sidGid: StandardSceneInfo) {
        L.i(
            "HHHHH",
            "cid:" + cids + ":ActionAddgid:" + sidGid.getGid() + "sid:" + sidGid.sid
        )
        // The device model is built for the gateway id, not for any of the cids.
        val deviceModel = getDevicePlugin().getDevModel(ThingBaseSdk.getApplication(), sidGid.gwId)
        deviceModel.addZigBeeScene(
            cids,
            sidGid.getGid(),
            sidGid.getSid(),
            object : com.calverex.smart.sdk.api.IResultCallback {
                override fun onError(
                    code: String?,
                    error: String?
                ) {
                    L.e(
                        "addGidSid",
                        "gid: " + sidGid.getGid() + ", sid: " + sidGid.getSid() + ". code:" + code + " error:" + error
                    )
                }

                override fun onSuccess() {
                    L.i(
                        "addGidSid",
                        "gid: " + sidGid.getGid() + ", sid: " + sidGid.getSid() + ". success"
                    )
                }
            })
    }

    /**
     * Counterpart of addGidSid. It calls removeZigBeeScene with the same gateway, cids, gid and
     * sid, and its results are likewise only logged.
     */
    fun clearGidSid(cids: List<String>, sidGid: StandardSceneInfo) {
        L.i(
            "HHHHH",
            "cid:" + cids + ":ActionCleargid:" + sidGid.getGid() + "sid:" + sidGid.sid
        )
        val deviceModel =
            getDevicePlugin().getDevModel(ThingBaseSdk.getApplication(), sidGid.gwId)
        deviceModel.removeZigBeeScene(
            cids,
            sidGid.getGid(),
            sidGid.getSid(),
            object : com.calverex.smart.sdk.api.IResultCallback {
                override fun onError(
                    code: String?,
                    error: String?
                ) {
                    L.e(
                        "clearGidSid",
                        "gid: " + sidGid.getGid() + ", sid: " + sidGid.getSid() + ". code:" + code + " error:" + error
                    )
                }

                override fun onSuccess() {
                    L.i(
                        "clearGidSid",
                        "gid: " + sidGid.getGid() + ", sid: " + sidGid.getSid() + ". success"
                    )
                }
            })
    }

    /**
     * This method and getDeviceNodeId both read the cached DeviceBean and return null when the
     * device is unknown.
     */
    fun getDeviceCommunication(deviceId: String): String? {
        val device = getDevice(deviceId)
        return device?.communicationId
    }

    fun getDeviceNodeId(deviceId: String): String? {
        val device = getDevice(deviceId)

        return device?.nodeId
    }

    /**
     * Returns (topic, cid) for executeDeviceDp. Example: devId "A" with communicationId "A" gives
     * ("A", ""). devId "B" with communicationId "A" and nodeId "n1" gives ("A", "n1"). A device
     * missing from the cache gives (devId, devId).
     */
    private fun getDevPublish(devId: String): Pair<String, String> {
        var topic = devId
        var localId = devId
        val device = getDevice(devId)
        if (device != null) {
            topic = device.communicationId
            localId =
                if (TextUtils.equals(devId, topic)) {
                    ""
                } else {
                    device.nodeId
                }
        }

        return Pair(topic, localId)
    }


    /**
     * Creates a new group instance on every call and publishes the dps string through it. The
     * result is logged and then passed to the optional callback, so a null callback makes the call
     * fire-and-forget.
     */
    fun groupPublishDps(groupId: Long, dps: String, callback: com.calverex.smart.sdk.api.IResultCallback?) {
        getGroupDevicePlugin().newGroupInstance(groupId).publishDps(
            dps,
            object : com.calverex.smart.sdk.api.IResultCallback {
                override fun onError(code: String?, error: String?) {
                    L.e("groupDevice publish", "groupId: $groupId, code:$code error:$error")
                    callback?.onError(code, error)
                }

                override fun onSuccess() {
                    L.i("groupDevice publish", "groupId: $groupId, success")
                    callback?.onSuccess()
                }
            })
    }


    /**
     * Same pattern as groupPublishDps for a single device. A fresh device instance is created per
     * call rather than taken from devListenerInstanceMap.
     */
    fun publishDps(deviceId: String, dps: String, callback: com.calverex.smart.sdk.api.IResultCallback?) {
        getDevicePlugin().newDeviceInstance(deviceId).publishDps(
            dps,
            object : com.calverex.smart.sdk.api.IResultCallback {
                override fun onError(code: String?, error: String?) {
                    L.e(
                        "commonDevice publish",
                        "devId: $deviceId, code:$code error:$error"
                    )
                    callback?.onError(code, error)
                }

                override fun onSuccess() {
                    L.i(
                        "commonDevice publish",
                        "devId: $deviceId, success"
                    )
                    callback?.onSuccess()
                }
            })
    }


    /**
     * The command goes through the infrared gateway's device instance, which is given the
     * sub-device id, the dps to act on and the dps to report.
     */
    fun infraredPublishDps(
        infraGwId: String,
        subDeviceId: String,
        actionDps: String,
        reportDps: String,
        callback: com.calverex.smart.sdk.api.IResultCallback?
    ) {
        getDevicePlugin().newDeviceInstance(infraGwId)
            .infraredPublishDps(
                subDeviceId,
                actionDps,
                reportDps,
                object :
                    com.calverex.smart.sdk.api.IResultCallback {
                    override fun onError(code: String?, error: String?) {
                        L.e(
                            "infraredDevice publish",
                            "infraGwId: $infraGwId, devId: $subDeviceId, code:$code error:$error"
                        )
                        callback?.onError(code, error)
                    }

                    override fun onSuccess() {
                        L.i(
                            "infraredDevice publish",
                            "infraGwId: $infraGwId, devId: $subDeviceId, success"
                        )
                        callback?.onSuccess()
                    }
                })
    }

    /**
     * Targets one node of a Bluetooth mesh, addressed by node id and pcc, through a new mesh
     * device instance. Unlike the device and group wrappers, its logs carry no ids.
     */
    fun meshDevicePublishDps(
        meshId: String,
        nodeId: String,
        pcc: String,
        dps: String,
        callback: com.calverex.smart.sdk.api.IResultCallback?
    ) {
        getMeshPlugin().newBlueMeshDeviceInstance(meshId).publishDps(nodeId,
            pcc,
            dps,
            object : com.calverex.smart.sdk.api.IResultCallback {
                override fun onError(code: String?, error: String?) {
                    L.e("meshDevice publish", "code:$code error:$error")
                    callback?.onError(code, error)
                }

                override fun onSuccess() {
                    L.i("meshDevice publish", "success")
                    callback?.onSuccess()
                }
            })
    }

    /**
     * Same flow as meshDevicePublishDps, but through a sig mesh device instance for the mesh id.
     */
    fun sigMeshDevicePublishDps(
        meshId: String,
        nodeId: String,
        pcc: String,
        dps: String,
        callback: com.calverex.smart.sdk.api.IResultCallback?
    ) {
        getMeshPlugin().newSigMeshDeviceInstance(meshId).publishDps(nodeId,
            pcc,
            dps,
            object : com.calverex.smart.sdk.api.IResultCallback {
                override fun onError(code: String?, error: String?) {
                    L.e("sigMeshDevice publish", "code:$code error:$error")
                    callback?.onError(code, error)
                }

                override fun onSuccess() {
                    L.i("sigMeshDevice publish", "success")
                    callback?.onSuccess()
                }
            })
    }

    /**
     * Uses multicastDps with the group's local id and category instead of a node id, so a single
     * call addresses the whole mesh group.
     */
    fun meshGroupPublishDps(
        meshId: String,
        localId: String,
        category: String,
        dps: String,
        callback: com.calverex.smart.sdk.api.IResultCallback?
    ) {
        getMeshPlugin().newBlueMeshDeviceInstance(meshId).multicastDps(localId,
            category,
            dps,
            object : com.calverex.smart.sdk.api.IResultCallback {
                override fun onError(code: String?, error: String?) {
                    L.e("meshGroupDevice publish", "code:$code error:$error")
                    callback?.onError(code, error)
                }

                override fun onSuccess() {
                    L.i("meshGroupDevice publish", "success")
                    callback?.onSuccess()
                }
            })
    }

    /**
     * Sig mesh counterpart of meshGroupPublishDps, built from a new sig mesh device instance.
     */
    fun sigMeshGroupPublishDps(
        meshId: String,
        localId: String,
        category: String,
        dps: String,
        callback: com.calverex.smart.sdk.api.IResultCallback?
    ) {
        getMeshPlugin().newSigMeshDeviceInstance(meshId).multicastDps(localId,
            category,
            dps,
            object : com.calverex.smart.sdk.api.IResultCallback {
                override fun onError(code: String?, error: String?) {
                    L.e("sigMeshGroupDevice publish", "code:$code error:$error")
                    callback?.onError(code, error)
                }

                override fun onSuccess() {
                    L.i("sigMeshGroupDevice publish", "success")
                    callback?.onSuccess()
                }
            })
    }

    /**
     * DeprecationLevel.ERROR makes every call fail to compile and points to
     * operateSceneUnderSigMesh, which also takes the meshId used to pick the mesh control.
     */
    @Deprecated(
        "This method has been recalled and the function is unavailable",
        ReplaceWith("operateSceneUnderSigMesh(btnId, localId, type, dps, nodeId, nodeIdList, meshId, callback)"),
        DeprecationLevel.ERROR
    )
    fun operateSceneUnderSigmesh(
        btnId: Int,
        localId: String,
        type: OperateDevActionType,
        dps: String? = null,
        nodeId: String? = null,
        nodeIdList: List<String>? = null,
        callback: IResultCallback<Unit>
    ) {
        callback.onSuccess(Unit)
    }

    /**
     * Builds a DevSceneDataBean and starts its transfer on the sig mesh control for meshId; the
     * callback receives Unit on success. dps, nodeId and nodeIdList default to null and are copied
     * into the bean as given.
     */
    fun operateSceneUnderSigMesh(
        btnId: Int,
        localId: String,
        type: OperateDevActionType,
        dps: String? = null,
        nodeId: String? = null,
        nodeIdList: List<String>? = null,
        meshId: String,
        callback: IResultCallback<Unit>
    ) {
        val sceneDataBean = DevSceneDataBean().apply {
            // Only two operation codes are produced here: 0 for write and 2 for clear.
            this.type = if (type == OperateDevActionType.ACTION_WRITE) {
                0
            } else {
                2
            }
            // The button id is stored as the bean's scene id.
            this.sceneId = btnId
            this.localId = localId
            this.dps = dps
            this.nodeId = nodeId
            this.nodeIdList = nodeIdList
        }
        ThingOSMesh.getSigMeshControl(meshId).startSceneDataTransfer(sceneDataBean,
            object : com.calverex.smart.sdk.api.IResultCallback {
                override fun onError(code: String?, error: String?) {
                    L.e("operateSceneUnderSigMesh startSceneDataTransfer", "code:$code error:$error")
                    callback.onError(code, error)
                }

                override fun onSuccess() {
                    L.i("operateSceneUnderSigMesh startSceneDataTransfer", "success")
                    callback.onSuccess(Unit)
                }
            })
    }

    /** 判断群组动作的群组中是否包含该设备 **/
    fun groupHasDevice(action: SceneAction, deviceId: String): Boolean {
        // Only actions whose executor is deviceGroupDpIssue are checked, and any other executor
        // returns false. For those actions entityId must parse as a Long, because toLong throws
        // NumberFormatException otherwise.
        if ("deviceGroupDpIssue" == action.actionExecutor) {
            // A group missing from the cache, or one with no devices, gives false.
            val groupDevices = getGroupDevices(action.entityId.toLong()) ?: return false
            if (groupDevices.isEmpty()) return false
            groupDevices.forEach {
                if (it.devId == deviceId) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Sends a 7-byte raw frame to the device's mesh node through ThingOSMesh. If the device is not
     * in the cache, nothing is sent and the callback is never called.
     */
    fun passThroughByLocal(
        localId: String,
        sceneId: Int,
        btnId: String,
        devId: String,
        action: Int,
        callback: IResultCallback<Unit>
    ) {
        val device = getDevice(devId)
        if (device != null) {
            val meshId = device.meshId
            val nodeId = device.nodeId
            // Layout: two fixed header bytes, two bytes taken from localId, then sceneId, btnId
            // and action at one byte each. localId needs at least four hex characters, and each
            // pair becomes one byte; for example "1a2b" gives 0x1a then 0x2b.
            val byteBuffer = ByteBuffer.allocate(7)
                .put(0x08.toByte())
                .put(0x05.toByte())
                .put(
                    byteArrayOf(
                        Integer.parseInt(localId.substring(0, 2), 16).toByte(),
                        Integer.parseInt(localId.substring(2, 4), 16).toByte()
                    )
                )
            // toByte keeps only the low 8 bits, so a sceneId of 300 is written as 44.
            byteBuffer.put(sceneId.toByte())
            // btnId is a String, so toByte parses it as a decimal number from -128 to 127 and
            // throws NumberFormatException for anything else.
            byteBuffer.put(btnId.toByte())
            byteBuffer.put(action.toByte())

            // The two numeric arguments are passed as fixed values. byteBuffer.array() returns the
            // whole backing array, which is exactly the 7 bytes written above.
            ThingOSMesh.service().passThroughByLocal(
                meshId,
                nodeId,
                131072004,
                0xd0,
                byteBuffer.array(),
                object : com.calverex.smart.sdk.api.IResultCallback {
                    override fun onError(code: String?, error: String?) {
                        L.e("passThroughByLocal", "code:$code error:$error")
                        callback.onError(code, error)
                    }

                    override fun onSuccess() {
                        L.i("passThroughByLocal", "success")
                        callback.onSuccess(Unit)
                    }
                })
        }
    }

    /**
     * 执行本地场景
     */
    fun executeLocalScene(
        gatewayId: String,
        gid: String,
        sid: String,
        callback: com.calverex.smart.sdk.api.IResultCallback?
    ) {
        // Runs the gateway-held scene identified by gid and sid through the gateway's device
        // model. The result is logged and forwarded to the optional callback.
        val deviceModel = getDevicePlugin().getDevModel(ThingBaseSdk.getApplication(), gatewayId)
        deviceModel.localSceneExecute(
            gid,
            sid,
            object : com.calverex.smart.sdk.api.IResultCallback {
                override fun onError(
                    code: String?,
                    error: String?
                ) {
                    L.e(
                        "zigbeeScene publish",
                        "gwId: $gatewayId, gid: $gid, sid: $sid. code:$code error:$error"
                    )
                    callback?.onError(code, error)
                }

                override fun onSuccess() {
                    L.i(
                        "zigbeeScene publish",
                        "gwId: $gatewayId, gid: $gid, sid: $sid. success"
                    )
                    callback?.onSuccess()
                }
            })
    }

    /**
     * 执行新的本地场景
     */
    fun executeLocalSceneNew(
        gatewayId: String,
        sceneId: String,
        callback: com.calverex.smart.sdk.api.IResultCallback?
    ) {
        // Same flow as executeLocalScene, but names the scene by a single scene id through
        // localSceneExecuteNew.
        val deviceModel = getDevicePlugin().getDevModel(ThingBaseSdk.getApplication(), gatewayId)
        deviceModel.localSceneExecuteNew(
            sceneId,
            object : com.calverex.smart.sdk.api.IResultCallback {
                override fun onError(
                    code: String?,
                    error: String?
                ) {
                    L.e(
                        "localSceneNew publish",
                        "gwId: $gatewayId, sceneId: $sceneId. code:$code error:$error"
                    )
                    callback?.onError(code, error)
                }

                override fun onSuccess() {
                    L.i(
                        "localSceneNew publish",
                        "gwId: $gatewayId, sceneId: $sceneId. success"
                    )
                    callback?.onSuccess()
                }
            })
    }

    fun executeSceneMqtt(
        gatewayId: String,
        sceneId: String,
        callback: com.calverex.smart.sdk.api.IResultCallback?
    ) {
        // Takes the same inputs as executeLocalSceneNew but sends them with sceneExecuteMqtt
        // instead.
        val deviceModel = getDevicePlugin().getDevModel(ThingBaseSdk.getApplication(), gatewayId)
        deviceModel.sceneExecuteMqtt(
            sceneId,
            object : com.calverex.smart.sdk.api.IResultCallback {
                override fun onError(
                    code: String?,
                    error: String?
                ) {
                    L.e(
                        "mqttSceneNew publish",
                        "gwId: $gatewayId, sceneId: $sceneId. code:$code error:$error"
                    )
                    callback?.onError(code, error)
                }

                override fun onSuccess() {
                    L.i(
                        "mqttSceneNew publish",
                        "gwId: $gatewayId, sceneId: $sceneId. success"
                    )
                    callback?.onSuccess()
                }
            })
    }

    /**
     * Reuses the cached instance for the device id or creates and caches one. It then registers an
     * IDevListener that forwards only dp updates as (devId, dpStr); removal, status, network and
     * info events are ignored.
     */
    fun registerDeviceListener(deviceId: String, listener: (String, String) -> Unit) {
        // The hex identity hash of the lambda in the logs tells registrations apart when the same
        // device is registered more than once.
        val deviceInstance = devListenerInstanceMap[deviceId]?.also {
            L.d(
                TAG,
                "retrieve device: $it by devId: $deviceId to register listener: ${Integer.toHexString(System.identityHashCode(listener))}"
            )
        } ?: getDevicePlugin().newDeviceInstance(deviceId).also {
            L.d(
                TAG,
                "newDeviceInstance: $it for devId: $deviceId to register listener: ${Integer.toHexString(System.identityHashCode(listener))}"
            )
            devListenerInstanceMap[deviceId] = it
        }
        deviceInstance.registerDevListener(object : IDevListener {
            override fun onDpUpdate(devId: String, dpStr: String) {
                listener(devId, dpStr)
            }

            override fun onRemoved(devId: String?) {
            }

            override fun onStatusChanged(devId: String?, online: Boolean) {
            }

            override fun onNetworkStatusChanged(devId: String?, status: Boolean) {
            }

            override fun onDevInfoUpdate(devId: String?) {
            }
        })
    }

    /**
     * Removes the cached instance before unregistering, so a later registerDeviceListener builds a
     * fresh one. An id that was never registered only logs a null instance.
     */
    fun unRegisterDevListener(deviceId: String) {
        val deviceInstance = devListenerInstanceMap.remove(deviceId)
        L.d(TAG, "retrieve deviceInstance: $deviceInstance by devId: $deviceId to unRegister listener.")
        deviceInstance?.unRegisterDevListener()
    }

    /**
     * Keyed by mesh id. The lambda receives the node id and dps of each update, and the flag
     * saying whether the update came locally is dropped.
     */
    fun registerMeshDeviceListener(meshId: String, listener: (String, String) -> Unit) {
        val meshDeviceInstance =
            meshDevListenerInstanceMap[meshId]
                ?: getMeshPlugin().newBlueMeshDeviceInstance(meshId).also {
                    meshDevListenerInstanceMap[meshId] = it
                }
        meshDeviceInstance.registerMeshDevListener(object : IMeshDevListener {
            override fun onDpUpdate(nodeId: String, dps: String, isFromLocal: Boolean) {
                listener(nodeId, dps)
            }

            override fun onStatusChanged(online: List<String>?, offline: List<String>?, gwId: String?) {
            }

            override fun onNetworkStatusChanged(devId: String?, status: Boolean) {
            }

            override fun onRawDataUpdate(bytes: ByteArray?) {
            }

            override fun onDevInfoUpdate(devId: String?) {
            }

            override fun onRemoved(devId: String?) {
            }
        })
    }

    /**
     * Does nothing when the mesh id has no cached instance.
     */
    fun unRegisterMeshDevListener(meshId: String) {
        val meshDeviceInstance =
            meshDevListenerInstanceMap.remove(meshId)
        meshDeviceInstance?.unRegisterMeshDevListener()
    }

    /**
     * Same as registerMeshDeviceListener, but the instance comes from newSigMeshDeviceInstance and
     * is cached in the sig mesh map.
     */
    fun registerSigMeshDeviceListener(meshId: String, listener: (String, String) -> Unit) {
        val sigMeshDeviceInstance =
            sigMeshDevListenerInstanceMap[meshId]
                ?: getMeshPlugin().newSigMeshDeviceInstance(meshId).also {
                    sigMeshDevListenerInstanceMap[meshId] = it
                }
        sigMeshDeviceInstance.registerMeshDevListener(object : IMeshDevListener {
            override fun onDpUpdate(nodeId: String, dps: String, isFromLocal: Boolean) {
                listener(nodeId, dps)
            }

            override fun onStatusChanged(online: List<String>?, offline: List<String>?, gwId: String?) {
            }

            override fun onNetworkStatusChanged(devId: String?, status: Boolean) {
            }

            override fun onRawDataUpdate(bytes: ByteArray?) {
            }

            override fun onDevInfoUpdate(devId: String?) {
            }

            override fun onRemoved(devId: String?) {
            }
        })
    }

    /**
     * Only an instance cached by registerSigMeshDeviceListener is found here. An id registered
     * only through the Bluetooth mesh path stays registered.
     */
    fun unRegisterSigMeshDevListener(meshId: String) {
        val sigMeshDeviceInstance =
            sigMeshDevListenerInstanceMap.remove(meshId)
        sigMeshDeviceInstance?.unRegisterMeshDevListener()
    }

    /**
     * Caches one group instance per group id and forwards each dp update as (groupId, dps). Group
     * info and removal events are ignored.
     */
    fun registerGroupDeviceListener(groupId: Long, listener: (Long, String) -> Unit) {
        val groupInstance = groupListenerInstanceMap[groupId]
            ?: getGroupDevicePlugin().newGroupInstance(groupId).also {
                groupListenerInstanceMap[groupId] = it
            }
        groupInstance.registerGroupListener(object : IGroupListener {
            override fun onDpUpdate(groupId: Long, dps: String) {
                listener(groupId, dps)
            }

            override fun onGroupInfoUpdate(groupId: Long) {
            }

            override fun onGroupRemoved(groupId: Long) {
            }
        })
    }

    /**
     * Does nothing when the group id has no cached instance.
     */
    fun unRegisterGroupListener(groupId: Long) {
        val groupInstance = groupListenerInstanceMap.remove(groupId)
        groupInstance?.unRegisterGroupListener()
    }

    /**
     * Pass-through to the device plugin's MQTT listener registry. The class selects which message
     * type the listener receives, and unRegisterDeviceMqttListener needs the same class and
     * listener object.
     */
    fun <T> registerDeviceMqttListener(
        clazz: Class<T>,
        listener: IDeviceMqttProtocolListener<T>
    ) {
        getDevicePlugin().thingSmartDeviceInstance.registerDeviceMqttListener(clazz, listener)
    }

    fun <T> unRegisterDeviceMqttListener(
        clazz: Class<T>,
        listener: IDeviceMqttProtocolListener<T>
    ) {
        getDevicePlugin().thingSmartDeviceInstance.unRegisterDeviceMqttListener(clazz, listener)
    }

    /**
     * Keeps at most one MQ_205_AddZigbeeSceneBean listener. Any existing listener is unregistered
     * first, then a new adapter unpacks action, devId, cids and retLs from each bean and calls the
     * lambda, passing devId as gwId.
     */
    fun registerGwMqttListener(
        listener: (
            action: Int?,
            gwId: String?,
            cids: MutableList<String>?,
            retLs: MutableList<Int>?
        ) -> Unit
    ) {
        if (null != gwMqttCallBack) {
            unRegisterGwMqttListener()
        }
        val mq205AddZigbeeSceneBeanIDeviceMqttProtocolListener =
            IDeviceMqttProtocolListener<MQ_205_AddZigbeeSceneBean> {
                listener(it.action, it.devId, it.cids, it.retLs)
            }
        // The adapter is stored so that unRegisterGwMqttListener can hand the same object back to
        // the registry.
        gwMqttCallBack = mq205AddZigbeeSceneBeanIDeviceMqttProtocolListener
        registerDeviceMqttListener(
            MQ_205_AddZigbeeSceneBean::class.java,
            mq205AddZigbeeSceneBeanIDeviceMqttProtocolListener
        )
    }

    /**
     * Clears the field after unregistering, so a second call does nothing.
     */
    fun unRegisterGwMqttListener() {
        gwMqttCallBack?.let {
            unRegisterDeviceMqttListener(
                MQ_205_AddZigbeeSceneBean::class.java,
                it
            )
            gwMqttCallBack = null
        }
    }

    /**
     * Reads from the group plugin's group cache and returns null when it holds no bean for the id.
     */
    fun getGroupDevice(groupId: Long): GroupBean? {
        return getGroupDevicePlugin().groupCacheInstance.getGroupBean(groupId)
    }

    fun getGroupDevices(groupId: Long): List<DeviceBean>? {
        return getGroupDevicePlugin().groupCacheInstance.getDeviceBeanList(groupId)
    }

    /**
     * Every device lookup in this object goes through this cache read. A device missing from it
     * makes the checks return false, makes getDevPublish fall back to the raw id, and makes
     * passThroughByLocal send nothing.
     */
    fun getDevice(deviceId: String): DeviceBean? {
        return getDevicePlugin().thingSmartDeviceInstance.getDeviceBean(deviceId)
    }

    /**
     * Hands the list and retry count to the plugin's batch execution manager. When that manager is
     * null, nothing runs and no error is raised.
     */
    fun batchExecuteDeviceDps(
        batchExecutionDpsList: List<BatchExecutionDps>,
        retryCount: Int
    ) {
        getDevicePlugin().batchExecutionManager?.startBatchExecution(
            batchExecutionDpsList,
            retryCount
        )
    }
}
