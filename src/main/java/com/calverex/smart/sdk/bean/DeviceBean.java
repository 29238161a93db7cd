/*
 * Holds one device's cloud data and its live dp state. updateDps is the write path for reports,
 * and getCommunicationId falls back from parentDevId to devId. The schema is reached only through
 * productBean, so it is null until a product is attached.
 */
package com.calverex.smart.sdk.bean;

import com.calverex.smart.android.device.bean.SchemaBean;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceBean {
    public String devId;
    public String productId;
    public String productVer;
    /** The product when the device was loaded with it; else it is looked up by id and version. */
    public ProductBean productBean;
    /** Current dp values by dp id. */
    public Map<String, Object> dps;
    /** Names given to dps, by dp id. */
    public Map<String, String> dpName;
    /** When each dp was last reported, in ms, by dp id. */
    public Map<String, Long> dpsTime = new ConcurrentHashMap<>();
    /** A sub-device's address on its gateway or mesh. */
    public String nodeId;
    /** A sub-device's gateway, whose link carries its messages. */
    public String parentDevId;
    /** The device's protocol version and the key of its messages. */
    public String pv;
    public String localKey;
    /** Whether the cloud sees the device online; null while not known. */
    public Boolean isOnline;
    public String name;
    public String uuid;
    /** The device's BLE MAC address. */
    public String mac;
    /** The home the device is bound in. */
    public String ownerId;
    /** 0 for a Thing device, 1 for a third-party one. */
    public int accessType;
    /** Whether the device is a Matter device. */
    public boolean matter;
    private String meshId;

    /** The device whose MQTT topic reaches this one: the gateway of a sub-device, else the device itself. */
    public String getCommunicationId() {
        // For example, a device with parentDevId gw1 returns gw1, and one with a null parentDevId
        // returns its own devId.
        return parentDevId != null ? parentDevId : devId;
    }

    public void setCommunicationId(String communicationId) {
        // Writes parentDevId, so passing null makes getCommunicationId fall back to devId.
        parentDevId = communicationId;
    }

    /** The gateway or mesh that the device is a sub-device of, else null. */
    public String getMeshId() {
        return meshId;
    }

    public void setMeshId(String meshId) {
        this.meshId = meshId;
    }

    /** The dp schema of the device's product, by dp id; null while the product is not known. */
    public Map<String, SchemaBean> getSchemaMap() {
        // A missing product and a missing schemaInfo both give null, so callers must handle null
        // as well as an empty map.
        return productBean == null || productBean.schemaInfo == null ? null : productBean.schemaInfo.schemaMap;
    }

    /** Takes a dp report: the dps' new values, and the time they were reported. */
    public void updateDps(Map<String, Object> reported, long time) {
        // Builds a fresh map instead of writing into dps, so a caller holding the old map sees no
        // change. A null dps starts as an empty map.
        Map<String, Object> merged = dps == null ? new HashMap<>() : new HashMap<>(dps);
        // Reported values replace old ones with the same id, and other dps keep theirs. For
        // example, {1:true, 2:50} with the report {2:80} gives {1:true, 2:80}.
        merged.putAll(reported);
        dps = merged;
        for (String dpId : reported.keySet()) {
            // Only reported ids get the new time. dpsTime is a ConcurrentHashMap, which rejects a
            // null key, so a null dp id in the report throws here.
            dpsTime.put(dpId, time);
        }
    }

    public String getDevId() {
        return devId;
    }

    public String getProductId() {
        return productId;
    }

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    public String getMac() {
        return mac;
    }

    public String getLocalKey() {
        return localKey;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public int getAccessType() {
        return accessType;
    }

    public boolean isCloudOnline() {
        // Counts the null, not-known state as offline.
        return Boolean.TRUE.equals(isOnline);
    }

    public void setCloudOnline(boolean cloudOnline) {
        isOnline = cloudOnline;
    }

    public boolean isMatter() {
        return matter;
    }

    /** A Matter device of another vendor. */
    public boolean isTripartiteMatter() {
        // Needs both conditions, so a non-Matter device with accessType 1 gives false.
        return matter && accessType == 1;
    }
}
