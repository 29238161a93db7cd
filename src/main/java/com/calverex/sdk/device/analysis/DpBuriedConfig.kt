/*
 * Reads the dps merge's overwrite switch from the config; fastjson's getBooleanValue gives false
 * when the key is absent.
 */
package com.calverex.sdk.device.analysis

import com.alibaba.fastjson.JSONObject

/** The "dp_buried" control config, as the dps merge reads it. */
class DpBuriedConfig(private val config: JSONObject) {
    fun enableDpOverwrite(): Boolean = config.getBooleanValue("enable_dp_overwrite")
}
