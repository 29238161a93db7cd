/*
 * Keeps track of which sub-devices belong to which gateway. When ThingMatterDeviceConnectManager
 * reports a gateway offline, it adds each cached sub-device as an operational device, which also
 * connects it directly. It registers itself as a listener on the first addToMonitor after an empty
 * map and unregisters in clear.
 */
package com.calverex.sdk.matter.presenter.connect;

import com.calverex.sdk.matter.presenter.ThingMatterDeviceConnectManager;
import com.calverex.sdk.matterlib.MatterDeviceCache;
import com.calverex.smart.sdk.api.MatterOnlineListener;
import com.calverex.smart.sdk.bean.ThingMatterDeviceBean;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Sub-devices that the app reaches through their gateway; when the gateway drops, they are connected directly. */
public enum GatewayOnlineStatusMonitor implements MatterOnlineListener {
    INSTANCE;
    private final Map<String, Set<String>> subDevices = new ConcurrentHashMap<>();

    public void clear() {
        subDevices.clear();
        ThingMatterDeviceConnectManager.INSTANCE.unregisterMatterOnlineListener(this);
    }

    public void addToMonitor(String gwDevId, String devId) {
        // Registering only while the map is empty keeps the listener from being added a second
        // time while entries exist.
        if (subDevices.isEmpty()) {
            ThingMatterDeviceConnectManager.INSTANCE.registerMatterOnlineListener(this);
        }
        subDevices.computeIfAbsent(gwDevId, id -> ConcurrentHashMap.newKeySet()).add(devId);
    }

    @Override
    public void onChange(String devId, boolean isOnline) {
        // Online reports, and ids that are not a monitored gateway, stop here.
        Set<String> devices = isOnline ? null : subDevices.get(devId);
        if (devices == null) {
            return;
        }
        // Sub-devices stay in the map, so every later offline report for the gateway adds and
        // connects them again.
        for (String subDevId : devices) {
            ThingMatterDeviceBean bean = MatterDeviceCache.getInstance().getMatterDeviceBean(subDevId);
            if (bean != null) {
                ThingMatterDeviceConnectManager.INSTANCE.addOperationalDevice(bean.getFabricId(), bean.getNodeId(), subDevId);
            }
        }
    }
}
