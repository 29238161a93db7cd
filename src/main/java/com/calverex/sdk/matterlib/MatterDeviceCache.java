/*
 * One shared instance holds the known Matter device beans in a concurrent map keyed by device id;
 * adding a bean replaces any bean with the same id.
 */
package com.calverex.sdk.matterlib;

import com.calverex.smart.sdk.bean.ThingMatterDeviceBean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The Matter devices that the SDK knows, by device id. */
public final class MatterDeviceCache {
    private static final MatterDeviceCache INSTANCE = new MatterDeviceCache();
    private final Map<String, ThingMatterDeviceBean> devices = new ConcurrentHashMap<>();

    public static MatterDeviceCache getInstance() {
        return INSTANCE;
    }

    /** Null when unknown. */
    public ThingMatterDeviceBean getMatterDeviceBean(String devId) {
        // The null check is needed because ConcurrentHashMap.get throws on a null key.
        return devId == null ? null : devices.get(devId);
    }

    public void addMatterDevice(ThingMatterDeviceBean bean) {
        devices.put(bean.getDevId(), bean);
    }
}
