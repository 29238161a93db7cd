package dpswitch

import com.calverex.smart.dp.parser.api.IDeviceTorleVo

/**
 * Switches that are operated one by one; the parser holds their typed dps.
 */
class MultiSwitchDp(val parser: IDeviceTorleVo, dps: Map<String?, Any?>) : SwitchDp(dps)
