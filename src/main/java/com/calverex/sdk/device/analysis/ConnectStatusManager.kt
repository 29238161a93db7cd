/*
 * Queues device IDs for connect-status reporting and sends them in batches: reportConnectStatus
 * enqueues an ID once per cache lifetime and starts a Timer, whose task posts
 * reportDevConnectStatus to the main thread every two seconds until the queue drains. The same
 * object reconciles a freshly fetched DeviceRespBean with a cached one: datapoint values and the
 * cloud-online flag from the cache win when their timestamps are not older. All of this is gated
 * by a JSON control config string loaded by reflection and re-read whenever it is still null or
 * empty.
 */
package com.calverex.sdk.device.analysis

import com.alibaba.fastjson.JSON
import com.calverex.sdk.device.ConnectStatusApi
import com.calverex.smart.android.common.utils.L
import com.calverex.smart.android.common.utils.MainThreadPoster
import com.calverex.smart.android.network.Business
import com.calverex.smart.android.network.http.BusinessResponse
import com.calverex.smart.home.sdk.ThingHomeSdk
import com.calverex.smart.interior.device.bean.DeviceRespBean
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 每隔一段时间批量上报设备连接状态
 */
internal object ConnectStatusManager {

    private const val TAG = "ConnectStatusManager"
    /**
     * Used both as the initial delay and as the period, so the first batch goes out two seconds
     * after scheduling and then every two seconds.
     */
    private const val REPORT_INTERVAL_MS = 2 * 1000L

    /**
     * Raw JSON text of the control config; null or empty counts as not loaded, so
     * getControlConfigOrLoad retries the load on each call.
     */
    private var controlConfig: String? = null
    /**
     * Runs mergeDeviceRespBeanDps and the bean overload of updateDevCloudOnline on IO threads, so
     * their changes to the new bean land after those methods have returned.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Init blocks and property initializers run in source order; this one only writes
     * controlConfig, which is declared above it.
     */
    init {
        loadControlConfig()
    }

    /**
     * Parsed from controlConfig on the first merge that finds it null; once set it is never
     * rebuilt, even if controlConfig changes later.
     */
    private var dpBuriedConfig: DpBuriedConfig? = null

    /**
     * IDs already queued for reporting; a device listed here is skipped by
     * shouldReportConnectStatus until it is removed or the list is cleared.
     */
    private var connectCacheDevIds: MutableList<String>? = ArrayList()
    /**
     * Pending IDs not yet sent; callers add to it while the main-thread drain copies and removes,
     * and a copy-on-write list keeps that iteration free of concurrent-modification errors.
     */
    private val reportDevIds = CopyOnWriteArrayList<String>()
    private var connectStatusApi: ConnectStatusApi? = null
    private var reportTimer: Timer? = null
    /**
     * Set while a Timer is running, so repeated reportConnectStatus calls do not start extra
     * timers.
     */
    private var reportScheduled = false

    /**
     * Drains the pending queue in one request per tick, and stops the timer once a tick finds the
     * queue empty, so the next enqueue starts a new one.
     */
    fun reportDevConnectStatus() {
        if (reportDevIds.isEmpty()) {
            reportScheduled = false
            reportTimer?.cancel()
            return
        }
        kotlin.text.a_2.k(
            "connectStatusReport,start report reportDevLists size= ",
            reportDevIds.size,
            TAG
        )

        if (connectStatusApi == null) {
            connectStatusApi = ConnectStatusApi()
        }
        // Snapshot first, then remove exactly those IDs, so an ID added between the copy and
        // removeAll stays queued for the next tick. For example, [a, b] is sent as the JSON array
        // ["a","b"], and a c added meanwhile remains.
        val reportDevIdsCopy = ArrayList(reportDevIds)
        val devIds = JSON.toJSONString(reportDevIdsCopy)
        // 移除本次已提交的 ID
        reportDevIds.removeAll(reportDevIdsCopy.toSet())
        connectStatusApi?.reportStatus(devIds, ReportResultListener(devIds))
    }

    /**
     * Only logs the outcome; the JSON ID string is kept for that message, and the success log also
     * shows how many IDs were queued after the snapshot.
     */
    class ReportResultListener(
        private val devIds: String?,
    ) : Business.ResultListener<Boolean> {
        override fun onFailure(
            bizResponse: BusinessResponse?,
            bizResult: Boolean?,
            apiName: String?
        ) {
            com.google.android.material.internal.a_2.z(
                "connectStatusReport onFailure,devIds = ",
                devIds,
                " code = ",
                bizResponse?.errorCode,
                TAG
            )
        }

        override fun onSuccess(
            bizResponse: BusinessResponse?,
            bizResult: Boolean?,
            apiName: String?
        ) {
            L.i(TAG, "connectStatusReport onSuccess,devIds = ${devIds}" +
                    " unreported size: ${reportDevIds.size}")
        }
    }

    /**
     * Timer tasks run on the Timer's own thread; posting to the main thread keeps
     * reportDevConnectStatus and reportScheduled on a single thread.
     */
    private class ReportTimerTask : TimerTask() {
        override fun run() {
            MainThreadPoster.post(object : Runnable {
                override fun run() {
                    reportDevConnectStatus()
                }
            })
        }
    }

    /**
     * Acts only when the cache holds IDs: it forgets them so every device may report again, and
     * stops the timer. Pending IDs in reportDevIds are left in place and go out once a timer is
     * scheduled again.
     */
    fun clearConnectStatus() {
        if (connectCacheDevIds?.isEmpty() == false) {
            kotlin.text.a_2.k("clearStatus ", connectCacheDevIds!!.size, TAG)
            connectCacheDevIds?.clear()
            connectStatusApi = null
            reportTimer?.cancel()
            reportTimer = null
            reportScheduled = false
        }
    }

    /**
     * Removing one ID lets that device pass shouldReportConnectStatus again; null or empty caches,
     * empty IDs and unknown IDs return without change.
     */
    fun removeDevConnectStatus(devId: String) {
        if (connectCacheDevIds?.isEmpty() != false) return
        if (devId.length == 0) return
        if (connectCacheDevIds?.contains(devId) != true) return
        L.i(TAG, "removeDevConnectCacheStatus $devId")
        connectCacheDevIds?.remove(devId)
    }

    /**
     * For each old datapoint, the old value and time replace the new ones when both times are
     * positive and the new time in whole seconds is not later. Example: old 5_200, new 5_900 gives
     * 5 <= 5, so the old value is kept; old 4_999, new 5_000 gives 4 < 5, so the new one stays. A
     * missing or zero time becomes 0 and leaves the new value alone.
     */
    fun mergeDeviceRespBeanDps(
        newRespBean: DeviceRespBean?,
        oldDevRespBean: DeviceRespBean?
    ): Unit {
        if (newRespBean == null || oldDevRespBean == null) return
        scope.launch {
            if (dpBuriedConfig == null) {
                dpBuriedConfig = getControlConfigOrLoad()?.let { JSON.parseObject(it) }?.let { DpBuriedConfig(it) }
            }
            // Nothing is merged unless the parsed config exists and enables dp overwrite.
            if (dpBuriedConfig == null || dpBuriedConfig!!.enableDpOverwrite() == false) {
                return@launch
            }
            // The schema is used only as a gate: without a product bean for this id and version,
            // the merge stops.
            val schema = ThingHomeSdk.getDataInstance().getProductBeanByVer(
                newRespBean.productId, newRespBean.productVer
            )?.schemaInfo
            if (schema == null) {
                return@launch
            }
            val oldDpsTime = oldDevRespBean.dpsTime
            val oldDps = oldDevRespBean.dps
            val newDps = newRespBean.dps
            val newDpsTime = newRespBean.dpsTime
            L.i(TAG, "updateDpsByDpsTime before dps: $newDps")
            if (newDps == null || newDpsTime == null ||
                oldDpsTime == null || oldDps == null
            ) {
                return@launch
            }
            // An empty new map is not merged per key; it takes the cached dps, and the cached
            // times too when the new times are empty.
            if (newDps.isEmpty()) {
                if (newDpsTime.isEmpty() && oldDpsTime.isNotEmpty()) {
                    L.i(TAG, "updateDpsTime use cache data.")
                    newRespBean.setDpsTime(oldDpsTime)
                }
                if (oldDps.isNotEmpty()) {
                    L.i(TAG, "updateDps use cache data.")
                    newRespBean.setDps(oldDps)
                }
                return@launch
            }
            for (e in oldDps.entries) {
                val key = e.key
                val value = e.value
                // An exception for one key is logged and the loop moves on to the next key.
                try {
                    val newTime = newDpsTime[key] ?: 0L
                    val oldTime = oldDpsTime[key] ?: 0L
                    if (oldTime > 0 && newTime > 0 && newTime / 1000 <= oldTime / 1000) {
                        newDps[key] = value
                        newDpsTime[key] = oldTime
                    }
                } catch (e: Throwable) {
                    com.google.android.material.internal.a_2.o("updateDpsByDpsTime error: ", e.message, TAG)
                }
            }
            L.i(TAG, "updateDpsByDpsTime after dps: $newDps")
        }
    }

    /**
     * Runs on the IO scope and only when enable_online_overwrite is true, the cached bean has biz
     * props, and the two online flags differ. On any other path the new bean keeps its own value.
     * The new bean's last-update time, or activeTime scaled by 1000 when that is <= 0, is compared
     * with the cached time. Example: cached 9_000, new 8_000, so the cached flag and time are
     * copied over.
     */
    fun updateDevCloudOnline(
        newRespBean: DeviceRespBean?,
        oldDevRespBean: DeviceRespBean?
    ) {
        if (newRespBean == null || oldDevRespBean == null) return
        scope.launch {
            val controlConfig = getControlConfigOrLoad()
            val devId = newRespBean.devId
            L.i(TAG, "updateDevCloudOnline devId:$devId isOnline:${newRespBean.isCloudOnline} " +
                    "from atop.")
            if (controlConfig?.isEmpty() ?: true) {
                L.i(TAG, "[updateDevCloudOnline] sdkControlConfig is empty, " +
                        "directly updates the cache online status.")
                return@launch
            }
            val sdkControlJson = JSON.parseObject(controlConfig)
            if (sdkControlJson == null || sdkControlJson.containsKey("enable_online_overwrite")
                == false || !sdkControlJson.getBoolean("enable_online_overwrite")) {
                L.i(TAG, "[updateDevCloudOnline] enable_online_overwrite is false, " +
                        "directly updates the cache online status.")
                return@launch
            }

            val cacheDeviceBizPropBean = oldDevRespBean.deviceBizPropBean
            if (cacheDeviceBizPropBean == null) {
                L.w(TAG, "[updateDevCloudOnline] DeviceBizPropBean is empty, " +
                        "directly updates the cache online status.")
                return@launch
            }

            val cloudConnectLastUpdateTime = cacheDeviceBizPropBean.cloudConnectLastUpdateTime
            try {
                if (oldDevRespBean.isCloudOnline == newRespBean.isCloudOnline) {
                    L.w(TAG, "[updateDevCloudOnline] no need update $devId")
                    return@launch
                }
                val newDeviceBizPropBean = newRespBean.deviceBizPropBean
                if (newDeviceBizPropBean != null) {
                    var goOnTime = newDeviceBizPropBean.cloudConnectLastUpdateTime

                    if (goOnTime <= 0) {
                        L.i(TAG, "Use activation time as go-on time.")
                        goOnTime = newRespBean.activeTime * 1000
                    }

                    if (goOnTime < cloudConnectLastUpdateTime) {
                        L.i(
                            TAG,
                            "[updateDevCloudOnline]$devId fix cloudOnline: " +
                                    "${newRespBean.isCloudOnline} ==> ${oldDevRespBean.isCloudOnline}"
                        )
                        newRespBean.setCloudOnline(oldDevRespBean.isCloudOnline)
                        newDeviceBizPropBean.cloudConnectLastUpdateTime = cloudConnectLastUpdateTime
                    } else {
                        L.w(TAG, "[updateDevCloudOnline] no need fix $devId")
                    }
                }
            } catch (e: Throwable) {
                com.google.android.material.internal.a_2.o(
                    "[updateDevCloudOnline] updateDeviceOnlineTime error: ",
                    e.message,
                    TAG
                )
            }
        }
    }


    /**
     * from is used only in the log; the ID is queued, recorded in the cache so it is not queued
     * twice, and the timer is started if none is running.
     */
    fun reportConnectStatus(
        devId: String,
        from: Int
    ) {
        if (!shouldReportConnectStatus(devId)) {
            com.google.android.material.internal.a_2.y(
                "connectStatusReport It has already been reported during " +
                        "the app declaration period and will not be reported again. ", devId, TAG
            )
            return
        }

        reportDevIds.add(devId)
        L.i(TAG, "connectStatusReport,devId = $devId,from = $from")
        addDevConnectCache(devId)
        scheduleReportTimer()
    }


    private fun addDevConnectCache(devId: String) {
        if (connectCacheDevIds == null) {
            connectCacheDevIds = ArrayList()
        }
        connectCacheDevIds?.add(devId)
    }

    /**
     * Synchronous variant that writes to the SDK's cached bean. When the config is empty,
     * overwrite is off, or there are no biz props, the flag is set directly. When the flag already
     * matches, only the time is refreshed. Otherwise the new flag applies only if its time is
     * strictly later. Example: cached 10_000, incoming 10_000, so nothing changes; incoming
     * 12_000, so it is applied.
     */
    fun updateDevCloudOnline(
        devId: String,
        cloudOnline: Boolean,
        cloudConnectLastUpdateTime: Long
    ) {
        val cacheDevRespBean = ThingHomeSdk.getDataInstance().getDevRespBean(devId)
        if (cacheDevRespBean == null) {
            com.google.android.material.internal.a_2.o(
                "[updateDevCloudOnline] cacheDevRespBean is empty, devId: ",
                devId, TAG
            )
            return
        }
        val controlConfig = getControlConfigOrLoad()
        if (controlConfig?.isEmpty() ?: true) {
            L.i(TAG, "[updateDevCloudOnline] sdkControlConfig is empty, " +
                    "directly updates the cache online status.")
            cacheDevRespBean.setCloudOnline(cloudOnline)
            return
        }
        val sdkControlJson = JSON.parseObject(controlConfig)
        if (sdkControlJson == null || sdkControlJson.containsKey("enable_online_overwrite")
            == false || !sdkControlJson.getBoolean("enable_online_overwrite")
        ) {
            L.i(TAG, "[updateDevCloudOnline] enable_online_overwrite is false, " +
                    "directly updates the cache online status.")
            cacheDevRespBean.setCloudOnline(cloudOnline)
            return
        }

        val cacheDeviceBizPropBean = cacheDevRespBean.deviceBizPropBean
        if (cacheDeviceBizPropBean == null) {
            L.w(TAG, "[updateDevCloudOnline] DeviceBizPropBean is empty, " +
                    "directly updates the cache online status.")
            cacheDevRespBean.setCloudOnline(cloudOnline)
            return
        }

        val cacheCloudConnectLastUpdateTime =
            cacheDeviceBizPropBean.cloudConnectLastUpdateTime

        try {
            if (cacheDevRespBean.isCloudOnline == cloudOnline) {
                L.w(TAG, "[updateDevCloudOnline] no need update $devId")
                cacheDeviceBizPropBean.cloudConnectLastUpdateTime = cloudConnectLastUpdateTime
                return
            }
            if (cacheCloudConnectLastUpdateTime < cloudConnectLastUpdateTime) {
                L.i(
                    TAG,
                    "[updateDevCloudOnline]$devId fix cloudOnline: " +
                            "${cacheDevRespBean.isCloudOnline} ==> $cloudOnline"
                )
                cacheDevRespBean.setCloudOnline(cloudOnline)
                cacheDeviceBizPropBean.cloudConnectLastUpdateTime = cloudConnectLastUpdateTime
            } else {
                L.w(TAG, "[updateDevCloudOnline] no need fix $devId")
            }
        } catch (e: Throwable) {
            com.google.android.material.internal.a_2.o(
                "[updateDevCloudOnline] updateDeviceOnlineTime error: ",
                e.message, TAG
            )
        }

    }

    /**
     * False whenever reporting is disabled; otherwise true unless the ID is already in the cache,
     * and an empty cache always allows it.
     */
    private fun shouldReportConnectStatus(devId: String): Boolean {
        if (!isConnectReportEnabled()) {
            return false
        }
        if (connectCacheDevIds == null) {
            connectCacheDevIds = ArrayList()
        }
        val reportedDevIds = connectCacheDevIds!!
        return if (reportedDevIds.isNotEmpty()) {
            !reportedDevIds.contains(devId)
        } else true
    }

    /**
     * A failed or empty load leaves controlConfig empty, so every caller triggers another
     * reflective load.
     */
    private fun getControlConfigOrLoad(): String? {
        if (controlConfig?.isEmpty() ?: true) {
            loadControlConfig()
        }
        return controlConfig
    }

    /**
     * 启动定时上报
     */
    private fun scheduleReportTimer() {
        if (reportScheduled) {
            return
        }
        reportScheduled = true
        // A new Timer is created each time because a cancelled java.util.Timer rejects further
        // scheduling.
        reportTimer = Timer()
        reportTimer?.schedule(
            ReportTimerTask(),
            REPORT_INTERVAL_MS,
            REPORT_INTERVAL_MS
        )
    }

    /**
     * Reporting is on only when the config parses and enable_connect_report is present and true;
     * parse errors count as disabled.
     */
    private fun isConnectReportEnabled(): Boolean {
        val controlConfig = getControlConfigOrLoad()
        if (controlConfig?.isEmpty() ?: true) {
            return false
        }
        return try {
            val sdkControlJson = JSON.parseObject(controlConfig)
            sdkControlJson != null &&
                    sdkControlJson.containsKey("enable_connect_report") &&
                    sdkControlJson.getBoolean("enable_connect_report")
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * The config class is looked up by name, so its absence only logs an error. The static
     * path("sdk:control") result is then asked for valueString("dp_buried", ""). On any exception,
     * controlConfig keeps its previous value.
     */
    private fun loadControlConfig() {
        try {
            val cls: Class<*> = Class.forName("com.calverex.smart.android.tangram.api.ThingConfig")
            val thingConfigPathInstance = cls.getMethod("path", String::class.java)
                .invoke(null, "sdk:control")
            val value = cls.getMethod("valueString", String::class.java, String::class.java).invoke(
                thingConfigPathInstance,
                "dp_buried", ""
            ) as String
            L.i(TAG, "loadConfig value: $value")
            controlConfig = value
        } catch (e: Exception) {
            L.e(TAG, "loadConfig error: $e")
        }
    }
}
