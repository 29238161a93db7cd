/*
 * Keeps three concurrent collections: the ids subscribed on the MQTT channel, the devices this app
 * reaches locally, and, for each device, the client ids of other apps that report it online. Every
 * outgoing call ends in send, which wraps one device status in a numbered message and publishes it
 * on the device's topic. Incoming messages arrive through onMessageReceived, which answers sync
 * requests for local devices and records other apps' reports. The MQTT server is looked up on each
 * use, so calls publish nothing while no MQTT plugin is registered. Listening starts at
 * construction; release stops it and clears all state.
 */
package com.calverex.sdk.device

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference
import com.calverex.sdk.core.PluginManager
import com.calverex.sdk.yu.api.IYuChannel
import com.calverex.sdk.yu.api.IYuNodeQueryListener
import com.calverex.sdk.yu.api.bean.YuChannelDevStatusBean
import com.calverex.sdk.yu.bean.YuMessage
import com.calverex.smart.android.mqtt.IThingMqttRetainChannelListener
import com.calverex.smart.android.mqtt.MqttMessageBean
import com.calverex.smart.home.sdk.DeviceEventCenter
import com.calverex.smart.home.sdk.ThingHomeSdk
import com.calverex.smart.interior.api.IThingMqttPlugin
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * The Yu channel over the SDK's MQTT channel. The apps that share a mesh publish, on each device's
 * Yu topic, the state of the devices they reach locally, so that a device out of this app's reach
 * is still seen, and controlled, through another app. Messages carry the sender's client id, so
 * each app skips its own.
 */
class DefaultYuChannel(private val clientId: String?) : IYuChannel, IThingMqttRetainChannelListener {
    private val subscribed = ConcurrentHashMap.newKeySet<String>()
    /**
     * Filled only by offlineYuAndAddLocalDevice; a sync request from another app is answered only
     * for ids in this set.
     */
    private val localDevices = ConcurrentHashMap.newKeySet<String>()
    /** The other apps that report each device online, by device id. */
    private val yuNodes = ConcurrentHashMap<String, MutableSet<String>>()
    /**
     * Starts at 0, so the first message carries 1; it is never reset, not even by release.
     */
    private val seq = AtomicLong()

    /**
     * A getter rather than a field, so the server is fetched from PluginManager on every access
     * and is null while none is registered.
     */
    private val server get() = PluginManager.service(IThingMqttPlugin::class.java)?.mqttServerInstance

    init {
        // Registered once, here; the channel receives nothing unless the MQTT plugin was
        // registered before construction.
        server?.registerMqttRetainChannelListener(this)
    }

    override fun release() {
        // Only the listener is removed and the local sets emptied; subscriptions already made on
        // the server are not undone here.
        server?.removeMqttRetainChannelListener(this)
        subscribed.clear()
        localDevices.clear()
        yuNodes.clear()
    }

    /** The mesh devices that were set up for the channel, then a sync of each subscribed id. */
    override fun subscribeAndSync() {
        for ((meshId, devIds) in MeshDeviceCache.getChannelDevIds()) {
            subscribe(meshId, devIds)
        }
        // Syncs every id in subscribed, including mesh ids and ids subscribed earlier, not only
        // those just added.
        subscribed.forEach(::sync)
    }

    override fun subscribe(devId: String) {
        subscribed.add(devId)
        // The id is marked subscribed before the call, so it counts as subscribed even when there
        // is no server.
        server?.subscribe(topic(devId), null)
    }

    override fun subscribe(meshId: String, devIds: Set<String>) {
        subscribe(meshId)
        devIds.forEach(::subscribe)
    }

    override fun isSubscribed(id: String): Boolean = id in subscribed

    override fun sync(devId: String) = send(TYPE_SYNC, YuChannelDevStatusBean(devId))

    override fun reportDps(devId: String, dps: String?, dpsTime: Map<String, Long>?) =
        send(TYPE_REPORT, YuChannelDevStatusBean(devId, dps).apply { this.dpsTime = dpsTime?.let(JSON::toJSONString) })

    override fun onlineStatusChanged(devId: String, online: Boolean, dps: String?) {
        // Going offline drops the device from the local set; going online does not add it, since
        // only offlineYuAndAddLocalDevice does that.
        if (!online) {
            localDevices.remove(devId)
        }
        send(TYPE_REPORT, YuChannelDevStatusBean(devId, dps, online))
    }

    /**
     * The dp number goes into the message's ext under "state", not into the status.
     */
    override fun sendYuState(devId: String, dp: Int) = send(TYPE_STATE, YuChannelDevStatusBean(devId), dp)

    override fun removeLocal(devId: String) {
        localDevices.remove(devId)
    }

    override fun isLocalOnline(devId: String): Boolean = devId in localDevices

    override fun offlineYuAndAddLocalDevice(devId: String) {
        // Forgets which other apps reported the device, so isYuOnline stays false until a new
        // report arrives.
        yuNodes.remove(devId)
        localDevices.add(devId)
    }

    override fun queryOtherNodes(devId: String, listener: IYuNodeQueryListener?) {
        // Answers at once with a copy of the client ids, or an empty list for an unknown device; a
        // null listener gets nothing.
        listener?.onResult(devId, yuNodes[devId].orEmpty().toList())
    }

    override fun isYuOnline(devId: String): Boolean = !yuNodes[devId].isNullOrEmpty()

    /** Another app's report updates the device; its sync request is answered for local devices. */
    override fun onMessageReceived(message: MqttMessageBean) {
        if (message.protocol != PROTOCOL_YU) return
        val yu = message.data.toJavaObject(YuMessage::class.java)
        // With a null clientId, the messages dropped here are those that carry no sender.
        if (yu.from == clientId) return
        for (status in yu.data.orEmpty()) {
            val devId = status.devId
            when (yu.type) {
                // The answer is an online report carrying the store's current dps, published
                // through onlineStatusChanged like any other report; other message types, such as
                // state, are not acted on.
                TYPE_SYNC -> if (isLocalOnline(devId)) {
                    onlineStatusChanged(devId, true, ThingHomeSdk.getDataInstance().getDeviceBean(devId)?.dps?.let(JSON::toJSONString))
                }
                // An online report adds the sender to the device's set; an offline one removes
                // only that sender, so other apps' entries stay.
                TYPE_REPORT -> if (status.online) {
                    yuNodes.computeIfAbsent(devId) { ConcurrentHashMap.newKeySet() }.add(yu.from)
                    status.dps?.let {
                        // The times arrive as JSON text and are parsed back into a map from dp id
                        // to time; if none arrive, null is passed on.
                        val dpsTime = status.dpsTime?.let { time -> JSON.parseObject(time, object : TypeReference<Map<String, Long>>() {}) }
                        ThingHomeSdk.getDataInstance().eventCenter.onDpUpdate(devId, it, dpsTime, DeviceEventCenter.SOURCE_YU)
                    }
                } else {
                    yuNodes[devId]?.remove(yu.from)
                }
            }
        }
    }

    private fun send(type: String, status: YuChannelDevStatusBean, state: Int? = null) {
        val message = YuMessage(PROTOCOL_YU, type).apply {
            from = clientId
            // Each message takes the next number, so numbers run 1, 2, 3 in send order across all
            // devices.
            seq = this@DefaultYuChannel.seq.incrementAndGet()
            target = status.devId
            v = 1
            data = listOf(status)
            state?.let { putExt("state", it) }
        }
        // Published on the device's own topic; with no server the message is built and then
        // dropped.
        server?.publish(topic(status.devId), JSON.toJSONString(message), null)
    }

    companion object {
        /** The protocol number of Yu messages on the MQTT channel. */
        const val PROTOCOL_YU = 61
        const val TOPIC_PREFIX = "smart/yu/"
        const val TYPE_REPORT = "report"
        const val TYPE_SYNC = "sync"
        const val TYPE_STATE = "state"

        /**
         * For example, "abc" gives "smart/yu/abc"; mesh ids and device ids share this form.
         */
        fun topic(id: String) = TOPIC_PREFIX + id
    }
}
