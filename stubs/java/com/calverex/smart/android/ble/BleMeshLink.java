// Stand-in for the BLE mesh radio and the mesh devices in its reach (a device link, not rebuilt):
// it keeps which devices are linked locally, which the SDK's BLE layer reads through
// isBleLocalOnline. A run or test links, unlinks and sends dps for a device; each change goes to
// the SDK's device events as a local one, as the mesh layer tells it, with the dps stamped with
// the time they arrive.
package com.calverex.smart.android.ble;

import com.alibaba.fastjson.JSON;
import com.calverex.smart.home.sdk.DeviceEventCenter;
import com.calverex.smart.home.sdk.ThingHomeSdk;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class BleMeshLink {
    public static final BleMeshLink INSTANCE = new BleMeshLink();
    private final Set<String> linked = ConcurrentHashMap.newKeySet();

    public boolean isBleLocalOnline(String devId) {
        return linked.contains(devId);
    }

    public void link(String devId) {
        linked.add(devId);
        events().onStatusChanged(devId, true, DeviceEventCenter.SOURCE_LOCAL);
    }

    public void unlink(String devId) {
        linked.remove(devId);
        events().onStatusChanged(devId, false, DeviceEventCenter.SOURCE_LOCAL);
    }

    /** The device sends dps, JSON by dp id. */
    public void sendDps(String devId, String dps) {
        Map<String, Long> dpsTime = new HashMap<>();
        for (String dpId : JSON.parseObject(dps).keySet()) {
            dpsTime.put(dpId, System.currentTimeMillis());
        }
        events().onDpUpdate(devId, dps, dpsTime, DeviceEventCenter.SOURCE_LOCAL);
    }

    private static DeviceEventCenter events() {
        return ThingHomeSdk.getDataInstance().getEventCenter();
    }
}
