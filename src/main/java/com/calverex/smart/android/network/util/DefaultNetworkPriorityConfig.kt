/*
 * Decides whether an API name gets high or low network priority, but only while
 * ThingSmartNetWork.enableNetworkPriority() is on. Callers can supply their own lists through
 * setNetworkPriority. While a tier's supplied list is null, that tier falls back to its built-in
 * default list. Once a list is set, even an empty one, the defaults for that tier are no longer
 * consulted. The two tiers are checked independently, so a name present in both lists is reported
 * as both high and low priority.
 */
package com.calverex.smart.android.network.util

import androidx.annotation.Keep
import com.calverex.smart.android.network.ThingSmartNetWork
import kotlin.text.a_2

@Keep
object DefaultNetworkPriorityConfig {
    private val TAG = "Business DefaultNetworkPriorityConfig"
    
    /**
     * Null means nothing has been configured, so isLowPriorityApi falls back to the defaults. An
     * empty list means no API is low priority.
     */
    private var sLowPriorityApis: List<String>? = null
    
    private var sHighPriorityApis: List<String>? = null

    private val DEFAULT_HIGH_PRIORITY_APIs: MutableList<String> = mutableListOf(
        //活动详情
        "smartlife.m.activity.info.get",
        "smartlife.m.api.batch.invoke",
        //Mesh Relation
        "smartlife.m.mesh.relation.list",
        //Product Info
        "smartlife.m.product.info.get",
        "smartlife.m.device.latest.product.warn.info",
        "smartlife.m.app.version.upgrade",
        "m.life.group.location.list",
        "smartlife.m.location.extend.list",
        "m.life.app.smart.local.device.list",
        "smartlife.m.iconfont.version.get",
    )
    
    private val DEFAULT_LOW_PRIORITY_APIs: MutableList<String> = mutableListOf(
        "m.hades.app.real.time.log",
    )
    
    @JvmStatic
    fun isHighPriorityApi(api: String): Boolean {
        // With the switch off, every API is reported as not high priority, whatever the lists
        // hold.
        if (!ThingSmartNetWork.enableNetworkPriority()) {
            return false
        }
        sHighPriorityApis?.let {
            if (it.contains(api)) {
                a_2.m("isHighPriorityApi: ", api, TAG)
                return true
            }
        }
        //如果没有动态配置的api，则使用默认的
        return if (sHighPriorityApis == null) {
            val defaultHighPriorityApi = isDefaultHighPriorityApi(api)
            if (defaultHighPriorityApi) com.google.android.material.internal.a_2.y("is default HighPriorityApi: ", api, TAG)
            defaultHighPriorityApi
        } else {
            false
        }
    }
    
    @JvmStatic
    fun isLowPriorityApi(api: String): Boolean {
        if (!ThingSmartNetWork.enableNetworkPriority()) {
            return false
        }
        sLowPriorityApis?.let {
            if (it.contains(api)) {
                a_2.m("isLowPriorityApi: ", api, TAG)
                return true
            }
        }
        //如果没有动态配置的api，则使用默认的
        return if (sLowPriorityApis == null) {
            val defaultLowPriorityApi = isDefaultLowPriorityApi(api)
            if (defaultLowPriorityApi) com.google.android.material.internal.a_2.y("is default LowPriorityApi: ", api, TAG)
            defaultLowPriorityApi
        } else {
            false
        }
    }
    
    private fun isDefaultHighPriorityApi(api: String): Boolean {
        return DEFAULT_HIGH_PRIORITY_APIs.contains(api)
    }
    
    private fun isDefaultLowPriorityApi(api: String): Boolean {
        return DEFAULT_LOW_PRIORITY_APIs.contains(api)
    }
    
    /**
     * 供外部提供分级api的名单
     */
    @JvmStatic
    fun setNetworkPriority(lowPriorityApis: List<String>?, highPriorityApis: List<String>?) {
        sLowPriorityApis = lowPriorityApis
        sHighPriorityApis = highPriorityApis
    }
}
