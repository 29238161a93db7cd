/*
 * Process-wide cache of mesh device data keyed by MAC address: scanned device beans, pair keys and
 * node ids, plus a separate pre-request set of node ids and pair keys tied to one mesh id. Every
 * method strips colons and uppercases the key before it touches a map, so lookups match however
 * the MAC is written. The two groups are cleared on their own: clearCache empties both, while
 * clearPreReqCache and removeReqCache touch only the pre-request group.
 */
package com.calverex.sdk.beacon.core.transfer;

import com.calverex.smart.android.blemesh.bean.SearchDeviceBean;
import com.calverex.smart.android.common.utils.L;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Enum singleton, so INSTANCE is the one cache all callers share; the maps are concurrent, while
 * preReqMeshId is a plain field.
 */
public enum BeaconMeshScanCache {
    INSTANCE;
    private static final String TAG = "BeaconMeshScanCache";

    /**
     * Null until setPreReqMeshId is called; clearPreReqCache resets it to an empty string, not
     * null.
     */
    private String preReqMeshId;

    /**
     * Public maps keyed by the normalized MAC, e.g. "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF";
     * code that writes to them directly must normalize the same way or the getters here will miss
     * the entry.
     */
    public final Map<String, SearchDeviceBean> searchDeviceBeanMap = new ConcurrentHashMap<>();
    public final Map<String, String> pairKeyMap = new ConcurrentHashMap<>();
    public final Map<String, Integer> nodeIdMap = new ConcurrentHashMap<>();


    /**
     * Pre-request entries live apart from the main maps, so remove() and clearPairKey() leave them
     * in place.
     */
    public final Map<String, Integer> preReqNodeIdMap = new ConcurrentHashMap<>();
    public final Map<String, String> preReqPairKeyMap = new ConcurrentHashMap<>();

    public void setPreReqMeshId(String preReqMeshId) {
        L.i(TAG, "[setPreReqMeshId] preReqMeshId:" + preReqMeshId);
        this.preReqMeshId = preReqMeshId;
    }

    public void addNodeId(String key, int meshAddress) {
        L.i(TAG, "[addNodeId] mac:" + key + ", nodeId:" + meshAddress);
        nodeIdMap.put(key.replaceAll(":", "").toUpperCase(), meshAddress);
    }

    /**
     * ConcurrentHashMap rejects null values, so a null pairKey throws NullPointerException; a null
     * key throws during normalization.
     */
    public void addPairKey(String key, String pairKey) {
        pairKeyMap.put(key.replaceAll(":", "").toUpperCase(), pairKey);
    }
    public void addPreReqNodeId(String key, int meshAddress) {
        L.i(TAG, "[addPreReqNodeId] mac:" + key + ", nodeId:" + meshAddress);
        preReqNodeIdMap.put(key.replaceAll(":", "").toUpperCase(), meshAddress);
    }
    public void addPreReqPairKey(String key, String pairKey) {
        preReqPairKeyMap.put(key.replaceAll(":", "").toUpperCase(), pairKey);
    }

    /**
     * A null bean is logged and ignored, but a bean whose MAC is null throws when the key is
     * normalized.
     */
    public void addSearchDeviceBean(SearchDeviceBean searchDeviceBean) {
        if (searchDeviceBean == null) {
            L.e(TAG, "[addScanDeviceBean] bean is NULL!!!");
            return;
        }
        L.i(TAG, "[addSearchDeviceBean] mac:" + searchDeviceBean.getMacAdress() + ", nodeId:" + searchDeviceBean.getMeshAddress());
        String mac = searchDeviceBean.getMacAdress().replaceAll(":", "").toUpperCase();
        searchDeviceBeanMap.put(mac, searchDeviceBean);
    }
    public void clearCache() {
        searchDeviceBeanMap.clear();
        pairKeyMap.clear();
        nodeIdMap.clear();
        clearPreReqCache();
        L.i(TAG, "[clearCache] ");
    }

    public void clearPairKey() {
        pairKeyMap.clear();
    }

    public void clearPreReqCache() {
        preReqMeshId = "";
        preReqNodeIdMap.clear();
        preReqPairKeyMap.clear();
        L.e(TAG, "[clearPreReqCache] ");
    }

    public SearchDeviceBean get(String key) {
        return searchDeviceBeanMap.get(key.replaceAll(":", "").toUpperCase());
    }

    /**
     * Returns 0 when no node id is cached, so callers cannot tell a stored 0 from a missing entry.
     */
    public int getNodeId(String key) {
        Integer nodeId = nodeIdMap.get(key.replaceAll(":", "").toUpperCase());
        if (nodeId == null) {
            L.e(TAG, "[getNodeId] not nodeId cache:" + key);
            return 0;
        }
        L.i(TAG, "[getNodeId] mac:" + key + ", nodeId:" + nodeId);
        return nodeId;
    }

    public String getPairKey(String key) {
        return pairKeyMap.get(key.replaceAll(":", "").toUpperCase());
    }

    public String getPreReqMeshId() {
        return preReqMeshId;
    }

    public int getPreReqNodeId(String key) {
        Integer nodeId = preReqNodeIdMap.get(key.replaceAll(":", "").toUpperCase());
        if (nodeId == null) {
            L.e(TAG, "[getPreReqNodeId] not nodeId cache:" + key);
            return 0;
        }
        L.i(TAG, "[getPreReqNodeId] key:" + key + ", nodeId:" + nodeId);
        return nodeId;
    }

    public String getPreReqPairKey(String key) {
        return preReqPairKeyMap.get(key.replaceAll(":", "").toUpperCase());
    }

    /**
     * Drops the device from all three main maps but not from the pre-request maps; removeReqCache
     * handles those.
     */
    public void remove(String key) {
        searchDeviceBeanMap.remove(key.replaceAll(":", "").toUpperCase());
        pairKeyMap.remove(key.replaceAll(":", "").toUpperCase());
        nodeIdMap.remove(key.replaceAll(":", "").toUpperCase());
    }

    public void removeReqCache(String key) {
        preReqNodeIdMap.remove(key.replaceAll(":", "").toUpperCase());
        preReqPairKeyMap.remove(key.replaceAll(":", "").toUpperCase());
    }
}
