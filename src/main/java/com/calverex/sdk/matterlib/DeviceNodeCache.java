/*
 * Stores each device node as JSON in KeyValueStore under "NODE_" plus its devId, and reads back
 * only the requested ids.
 */
package com.calverex.sdk.matterlib;

import com.alibaba.fastjson.JSON;
import com.calverex.smart.sdk.bean.DeviceNodeBean;

import java.util.ArrayList;
import java.util.Set;

/** The devices' fabric nodes as the cloud last gave them, kept on disk for when it can't. */
public final class DeviceNodeCache {
    private static final DeviceNodeCache INSTANCE = new DeviceNodeCache();
    private static final String KEY_PREFIX = "NODE_";

    public static DeviceNodeCache getInstance() {
        return INSTANCE;
    }

    public void saveNodes(ArrayList<DeviceNodeBean> nodes) {
        for (DeviceNodeBean node : nodes) {
            // One entry per device, overwritten by each save; if the list holds the same devId
            // twice, the later node wins.
            KeyValueStore.put(KEY_PREFIX + node.devId, JSON.toJSONString(node));
        }
    }

    /** The stored nodes of those devices; empty when none is stored. */
    public ArrayList<DeviceNodeBean> loadNodes(Set<String> devIds) {
        ArrayList<DeviceNodeBean> nodes = new ArrayList<>();
        for (String devId : devIds) {
            String json = KeyValueStore.get(KEY_PREFIX + devId);
            // Devices never saved are skipped, so the result can be shorter than devIds and
            // follows the set's iteration order.
            if (json != null) {
                nodes.add(JSON.parseObject(json, DeviceNodeBean.class));
            }
        }
        return nodes;
    }
}
