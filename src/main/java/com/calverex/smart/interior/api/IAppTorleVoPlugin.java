/*
 * Registry of dp parsers keyed by device or group id. The update methods take a device or a group
 * and return its parser, and the remove methods drop parsers by id.
 */
package com.calverex.smart.interior.api;

import com.calverex.smart.dp.parser.api.IDeviceTorleVo;
import com.calverex.smart.sdk.bean.DeviceBean;
import com.calverex.smart.sdk.bean.GroupBean;

import java.util.List;

/** The app's dp parsers, one per device or group id. */
public interface IAppTorleVoPlugin {
    IDeviceTorleVo update(DeviceBean deviceBean);

    IDeviceTorleVo update(GroupBean groupBean);

    IDeviceTorleVo getParser(String id);

    void remove(String id);

    /**
     * Removes a whole batch of ids in one call instead of calling remove for each.
     */
    void removeAll(List<String> ids);
}
