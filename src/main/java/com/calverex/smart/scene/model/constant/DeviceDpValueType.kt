/*
 * Each constant carries its string key in type; for example, DP_VALUE_TYPE_PERCENT_1 holds
 * percent1.
 */
package com.calverex.smart.scene.model.constant

/** How a numeric dp's value is shown; the type names its extra property. */
enum class DeviceDpValueType(val type: String) {
    DP_VALUE_TYPE_NORMAL("value"),
    DP_VALUE_TYPE_PERCENT("percent"),
    DP_VALUE_TYPE_PERCENT_1("percent1"),
    DP_VALUE_TYPE_COUNTDOWN("countdown"),
    DP_VALUE_TYPE_COUNTDOWN_1("countdown1")
}
