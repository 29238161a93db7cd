/*
 * Decides which devices go on the Yu channel and tells one listener whenever that answer may have
 * changed. The enabled product ids and the global flag feed isYuDevice. Each setter of those two,
 * and registering a listener, calls notifyMeshChanged, which filters MeshDeviceCache's mesh
 * devices through isYuDevice. The fields are volatile, so a change made on one thread is seen by
 * the next check on another.
 */
package com.calverex.sdk.device

import com.calverex.smart.home.sdk.ThingHomeSdk

/**
 * Which devices go on the Yu channel: those of the enabled products, or every one once the
 * channel is enabled globally.
 */
object YuDeviceManager {
    @Volatile
    private var enabledPids: Set<String> = emptySet()

    @Volatile
    private var globalEnabled = false

    @Volatile
    private var businessEnabled = false

    @Volatile
    private var meshChangeListener: OnMeshChangeListener? = null

    interface OnMeshChangeListener {
        /** The mesh devices that go on the channel; the set may be added to. */
        fun onMeshChanged(matchedDeviceSet: MutableSet<String>)
    }

    fun isYuEnabled(): Boolean = globalEnabled || enabledPids.isNotEmpty()

    fun isYuDevice(devId: String): Boolean =
        globalEnabled || ThingHomeSdk.getDataInstance().getDeviceBean(devId)?.productId in enabledPids

    /** Whether the user may save the device's Yu state: any device on the channel. */
    fun isUserIntentDevice(devId: String): Boolean = isYuDevice(devId)

    fun isBusinessFlag(): Boolean = businessEnabled

    /** Replaces the enabled products, given comma-separated; an empty string disables them. */
    fun setEnabledPid(pids: String?) {
        // Ids are not trimmed: "a,,b " gives {"a", "b "}, while null or "" gives an empty set.
        enabledPids = pids.orEmpty().split(',').filter { it.isNotBlank() }.toSet()
        notifyMeshChanged()
    }

    fun setBusinessEnabled(enabled: Boolean) {
        // Does not notify the listener, since isYuDevice does not read this flag.
        businessEnabled = enabled
    }

    fun setGlobalEnabled(enabled: Boolean) {
        globalEnabled = enabled
        notifyMeshChanged()
    }

    /** Replaces the earlier listener, and tells it the devices that match now. */
    fun addMeshChangeListener(listener: OnMeshChangeListener) {
        meshChangeListener = listener
        notifyMeshChanged()
    }

    private fun notifyMeshChanged() {
        // A new HashSet each time, so the listener may add to it without touching the cache; with
        // no listener nothing is computed.
        meshChangeListener?.onMeshChanged(MeshDeviceCache.getMeshDevices().filterTo(HashSet()) { isYuDevice(it) })
    }
}
