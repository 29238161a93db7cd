package dpswitch

import com.calverex.smart.dp.parser.api.ISwitch

/**
 * The switch dps of a device and their current values, by dp id.
 */
abstract class SwitchDp(val dps: Map<String?, Any?>) : ISwitch
