package dpswitch

/**
 * Switches the whole device at once.
 */
class SingleSwitchDp(dps: Map<String?, Any?>) : SwitchDp(dps)
