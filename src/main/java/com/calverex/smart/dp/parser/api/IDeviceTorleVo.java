/*
 * Exposes a device's or group's typed dps as three lists: all, displayable and operable. It also
 * exposes the switch dp.
 */
package com.calverex.smart.dp.parser.api;

import java.util.List;

import dpvalue.IDp;

/** The typed dps of one device or group. */
public interface IDeviceTorleVo {
    List<IDp> getAllDp();

    List<IDp> getDisplayDp();

    List<IDp> getOperableDp();

    ISwitch getSwitchDp();
}
