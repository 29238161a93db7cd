/*
 * Keeps, for the process, which devices sit in a mesh, each mesh's bean, and for each mesh the
 * device ids put on the Yu channel. addDevice looks up the device's mesh in the SDK data. For a Yu
 * device, it grows that mesh's channel set only if putMeshIds already made one. removeDevice
 * changes only the plain mesh set. YuDeviceManager reads getMeshDevices to tell its listener which
 * mesh devices match. All three maps are concurrent, so calls may come from any thread.
 */
package com.calverex.sdk.device

import com.calverex.smart.home.sdk.ThingHomeSdk
import com.calverex.smart.sdk.bean.SigMeshBean
import java.util.concurrent.ConcurrentHashMap

/** The devices of the home's meshes, and the devices that the Yu channel set up for each mesh. */
object MeshDeviceCache {
    /**
     * Device ids that the SDK data placed in a mesh; getMeshDevices returns this set itself, not a
     * copy.
     */
    private val meshDevices = ConcurrentHashMap.newKeySet<String>()
    private val meshBeans = ConcurrentHashMap<String, SigMeshBean>()
    private val channelDevIds = ConcurrentHashMap<String, Set<String>>()

    /**
     * Kept only if the SDK's device data puts it in a mesh. A Yu device added to a mesh after the
     * channel was set up for it joins that mesh's channel devices.
     */
    fun addDevice(devId: String) {
        val meshId = ThingHomeSdk.getDataInstance().getDevRespBean(devId)?.meshId ?: return
        meshDevices.add(devId)
        if (YuDeviceManager.isYuDevice(devId)) {
            // Builds a new set instead of changing the stored one, so a set a reader already took
            // stays as it was. A mesh with no entry yet gets none here.
            channelDevIds.computeIfPresent(meshId) { _, devIds -> devIds + devId }
        }
    }

    fun removeDevice(devId: String) {
        // Only the mesh set drops the id; any channel set that holds it keeps it.
        meshDevices.remove(devId)
    }

    fun getMeshDevices(): Set<String> = meshDevices

    fun putMeshBean(meshId: String, meshBean: SigMeshBean) {
        meshBeans[meshId] = meshBean
    }

    /** The devices of the mesh that go on the Yu channel; a copy is kept. */
    fun putMeshIds(devIds: Set<String>, meshId: String) {
        channelDevIds[meshId] = HashSet(devIds)
    }

    fun getChannelDevIds(): Map<String, Set<String>> = channelDevIds
}
