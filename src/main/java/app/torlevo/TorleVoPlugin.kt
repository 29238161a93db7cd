/*
 * Keeps one SimpleTorleVo parser per device or group id and refreshes it from the bean passed to
 * update. Each update fetches product data and standard config through the lazily resolved device
 * plugin, then hands the data points to the cached parser. getParser, remove and removeAll read or
 * drop those cached entries. Every method locks on the cache map, so a lookup never runs during an
 * update or removal.
 */
package app.torlevo

import com.calverex.smart.android.common.utils.L
import com.calverex.smart.dp.parser.api.IDeviceTorleVo
import com.calverex.smart.interior.api.IAppTorleVoPlugin
import com.calverex.smart.interior.api.IThingDevicePlugin
import com.calverex.smart.sdk.bean.DeviceBean
import com.calverex.smart.sdk.bean.GroupBean
import java.util.concurrent.ConcurrentHashMap

object TorleVoPlugin : IAppTorleVoPlugin {
    /**
     * Resolved to PluginHolder on first access, then reused by every update.
     */
    private val devicePluginLazy: Lazy<IThingDevicePlugin> = lazy { PluginHolder }

    // Parsers cached by device id or group id
    private val cacheLazy: Lazy<ConcurrentHashMap<String, SimpleTorleVo>> =
        lazy { ConcurrentHashMap<String, SimpleTorleVo>() }
    /**
     * Creates the map on first read, and that same instance is the lock for all methods.
     */
    private val cache: ConcurrentHashMap<String, SimpleTorleVo>
        get() = cacheLazy.value

    override fun update(deviceBean: DeviceBean): IDeviceTorleVo? {
        synchronized(cache) {
            val devId = deviceBean.devId
            // The entry is stored before the update is tried, so a failing update still leaves a
            // parser cached and returned.
            val torleVo =
                cache[devId] ?: SimpleTorleVo().apply {
                    cache[devId] = this
                }
            try {
                // Uses the bean's own product data when present; otherwise it looks it up by
                // product id and version.
                val productBean =
                    deviceBean.productBean ?: devicePluginLazy.value.thingSmartDeviceInstance
                            .getProductBeanByVer(deviceBean.productId, deviceBean.productVer)
                // Missing data points or names become empty maps, so updateDps never receives null
                // for them.
                val dps = deviceBean.dps ?: HashMap()
                val dpName = deviceBean.dpName ?: HashMap()
                val productConfig = devicePluginLazy.value.thingSmartDeviceInstance
                    .getStandardProductConfig(deviceBean.productId)
                torleVo.updateDps(productBean, dps, dpName, productConfig)
            } catch (e: java.lang.Exception) {
                L.e("device-TorleVo", "update device dp parser failed", e)
            }
            return torleVo
        }
    }

    override fun update(groupBean: GroupBean): IDeviceTorleVo? {
        synchronized(cache) {
            // Group ids share the map with device ids, so group 42 is keyed "42".
            val devId = groupBean.id.toString()

            val torleVo = cache[devId] ?: SimpleTorleVo().apply {
                cache[devId] = this
            }
            try {
                val productBean =
                    devicePluginLazy.value.thingSmartDeviceInstance
                        .getProductBeanByVer(groupBean.productId, groupBean.productVer)
                val dps = groupBean.dps ?: HashMap()
                val dpName = groupBean.dpName ?: HashMap()
                val productConfig = devicePluginLazy.value.thingSmartDeviceInstance
                    .getStandardProductConfig(groupBean.productId)
                torleVo.updateDps(productBean, dps, dpName, productConfig)
            } catch (e: java.lang.Exception) {
                L.e("group-TorleVo", "update groupBean dp parser failed", e)
            }

            return torleVo
        }
    }

    /**
     * Returns null for ids that were never updated or were already removed.
     */
    override fun getParser(id: String): IDeviceTorleVo? {
        synchronized(cache) {
            return cache[id]
        }
    }

    override fun remove(id: String) {
        synchronized(cache) {
            cache.remove(id)
        }
    }

    /**
     * Holding the lock across the loop keeps other calls from running between removals, and
     * unknown ids are ignored.
     */
    override fun removeAll(ids: MutableList<String>) {
        synchronized(cache) {
            ids.forEach {
                cache.remove(it)
            }
        }
    }
}
