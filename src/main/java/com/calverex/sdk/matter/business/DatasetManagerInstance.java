/*
 * Keeps two caches: one maps a Thread network extended PAN id to a small JSON record holding a
 * "devId" and a "fabricId"; the other maps a fabric id to the set of known gateway ids.
 * saveGatewayId registers gateways, and saveDataset asks a gateway for its Thread network
 * parameters through publishCommand over LAN and MQTT, unless a cached record already names it.
 * The async reply reaches dealResponse, which writes the record to both the in-memory map and
 * ThreadDatasetStorage. Lookups read memory first and fall back to storage, and removeDatasetInfo
 * drops a gateway's record from both.
 */
package com.calverex.sdk.matter.business;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.matter.presenter.ThingMatterMultipleFabricDevice;
import com.calverex.sdk.matterlib.ChipControllerManager;
import com.calverex.sdk.matterlib.ThreadDatasetStorage;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.hardware.bean.HgwBean;
import com.calverex.smart.interior.device.bean.CommunicationEnum;
import com.calverex.smart.interior.device.bean.DeviceRespBean;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.bean.ThreadNetworkInfoBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import kotlin.text.a_2;
import util.TextUtils2;

public enum DatasetManagerInstance {
    INSTANCE;
    private static final String TAG = "thing_matter DatasetManagerInstance";
    /**
     * Key is the extended PAN id; value is the JSON record, which is read back by its "devId"
     * field. This map mirrors ThreadDatasetStorage, but it may hold only part of it.
     */
    private final Map<String, String> mDatasetMap = new ConcurrentHashMap<>();
    /**
     * Keyed by the fabric id as a decimal string, e.g. fabric 5 becomes "5". The sets are
     * CopyOnWriteArraySet, so the loop in saveDataset iterates a snapshot while other calls add or
     * remove ids.
     */
    private final Map<String, Set<String>> mMatterGwIdMap = new ConcurrentHashMap<>();

    /**
     * Entry point used by the sendRequest callback; it forwards to dealResponse on the given
     * instance.
     */
    public static void dispatchResponse(DatasetManagerInstance instance, String devId, long fabricId, String result) {
        instance.dealResponse(devId, fabricId, result);
    }

    /**
     * Expects result to be a JSON object whose "data" object maps onto ThreadNetworkInfoBean.
     * Nothing is stored if "data" is absent, the bean is null, its dataset is empty, or
     * ModuleBusiness does not know devId. Only devId and fabricId are kept, keyed by extended PAN
     * id; the dataset text is not.
     */
    private void dealResponse(String devId, long fabricId, String result) {
        JSONObject jsonObject = JSON.parseObject(result).getJSONObject("data");
        if (jsonObject == null) {
            return;
        }
        ThreadNetworkInfoBean threadNetworkInfo = JSON.parseObject(jsonObject.toJSONString(), ThreadNetworkInfoBean.class);

        if (null == threadNetworkInfo) {
            return;
        }

        L.d(TAG, "[getThreadDataByLan ] threadNetworkInfo: " + jsonObject.toJSONString() + "devId is： " + devId);
        if (TextUtils.isEmpty(threadNetworkInfo.getDataSet())) {
            L.w(TAG, "[getThreadDataByLan ] dataSet is empty");
            return;
        }
        DeviceRespBean deviceRespBean = ModuleBusiness.INSTANCE.getDeviceRespBean(devId);
        if (deviceRespBean == null) {
            L.i(TAG, " device not exit ");
            return;
        }
        // The fabric id is the one the request was sent for, even if the current fabric changed since.
        String extendedPanId = threadNetworkInfo.getExtendedPanId();
        HashMap map = a_2.g("devId", devId);
        // Stored as a JSON string, e.g. fabric 5 gives "fabricId":"5".
        map.put("fabricId", Long.toString(fabricId));
        String threadExtraInfoJson = JSON.toJSONString(map);
        // Storage is written before memory, both under the PAN id exactly as the bean gives it.
        ThreadDatasetStorage.putString(extendedPanId, threadExtraInfoJson);
        mDatasetMap.put(extendedPanId, threadExtraInfoJson);
    }

    /**
     * Returns the record for a PAN id from memory, then from storage, and caches a storage hit in
     * memory. Memory is tried as given, lower case and upper case; storage is tried by exact key
     * only. Returns null for empty input or a miss.
     */
    public String getThreadDatasetInfo(String extendedPanId) {
        String error;
        if (TextUtils.isEmpty(extendedPanId)) {
            error = "extendedPanId is empty.";
        } else {
            L.i(TAG, "getThreadDatasetInfo DatasetMap cache: " + mDatasetMap);
            String extendedInfo = getExtendedInfo(extendedPanId);
            if (!TextUtils.isEmpty(extendedInfo)) {
                return extendedInfo;
            }
            extendedInfo = ThreadDatasetStorage.getString(extendedPanId, null);
            if (!TextUtils.isEmpty(extendedInfo)) {
                mDatasetMap.put(extendedPanId, extendedInfo);
                return extendedInfo;
            }
            error = TextUtils2.concat("does not exist in the cache ", extendedPanId);
        }
        L.w(TAG, error);
        return null;
    }

    /**
     * Remove a cached Gateway Id from the Gateway Id cache for a specified Fabric Id
     */
    public void removeGatewayId(long fabricId, String gwId) {
        com.google.android.material.internal.a_2.A(new StringBuilder("removeGatewayId() called with: fabricId = [").append(fabricId).append("], gwId = [").append(gwId), "]", TAG);
        // Removing from an unknown fabric still registers an empty set for it. A null or empty
        // gwId leaves the set unchanged.
        Set<String> gwIds = mMatterGwIdMap.get(Long.toString(fabricId));
        if (gwIds == null) {
            gwIds = new CopyOnWriteArraySet<>();
            mMatterGwIdMap.put(Long.toString(fabricId), gwIds);
        }
        if (!TextUtils.isEmpty(gwId)) {
            gwIds.remove(gwId);
        }
    }

    /**
     * Requests the Thread dataset through the first cached gateway of the current fabric.
     */
    public synchronized void saveDataset() {
        L.w(TAG, "save dataset");
        // Uses whichever fabric is current at call time.
        long fabricId = ChipControllerManager.getInstance().getFabricId();
        Set<String> gwIds = mMatterGwIdMap.get(Long.toString(fabricId));

        if (gwIds == null || gwIds.isEmpty()) {
            return;
        }

        // Only the first cached gateway is used
        for (String gwId : gwIds) {
            // An empty first id sends nothing, because the loop returns after the first element
            // either way.
            if (!TextUtils.isEmpty(gwId)) {
                sendRequest(gwId);
            }
            return;
        }
    }

    /**
     * Saves the ID of the Matter gateway for the specified Fabric Id.
     */
    public void saveGatewayId(long fabricId, String gwId) {
        com.google.android.material.internal.a_2.A(new StringBuilder("saveGatewayId() called with: fabricId = [").append(fabricId).append("], gwId = [").append(gwId), "]", TAG);

        // The set is created on the first save for a fabric; adding an id that is already there
        // changes nothing.
        Set<String> gwIds = mMatterGwIdMap.get(Long.toString(fabricId));
        if (gwIds == null) {
            gwIds = new CopyOnWriteArraySet<>();
            mMatterGwIdMap.put(Long.toString(fabricId), gwIds);
        }

        gwIds.add(gwId);
    }

    /**
     * Registers gwId under the current fabric, then requests its dataset. Both steps hold the same
     * lock as saveDataset(), which is the enum instance.
     */
    public synchronized void saveDataset(String gwId) {
        L.w(TAG, String.format("save dataset by gwId: %s", gwId));

        saveGatewayId(gwId);
        sendRequest(gwId);
    }

    public void saveGatewayId(String gwId) {
        long currentFabricId = ChipControllerManager.getInstance().getFabricId();
        saveGatewayId(currentFabricId, gwId);
    }

    /**
     * Tries the key as given, then lower case, then upper case; e.g. a stored "abcd" is found by a
     * lookup of "ABCD" at the lower-case step.
     */
    private String getExtendedInfo(String extendedPanId) {
        String extendedInfo = mDatasetMap.get(extendedPanId);
        if (TextUtils.isEmpty(extendedInfo)) {
            extendedInfo = mDatasetMap.get(extendedPanId.toLowerCase());
        }
        if (TextUtils.isEmpty(extendedInfo)) {
            extendedInfo = mDatasetMap.get(extendedPanId.toUpperCase());
        }
        return extendedInfo;
    }

    /**
     * Reverse lookup by gateway id. It scans memory values and takes the first whose devId
     * matches. On a miss it scans every storage key and returns the first match without adding it
     * to memory. Returns null when neither store has one.
     */
    public String getDatasetInfo(String gwId) {
        if (TextUtils.isEmpty(gwId)) {
            L.w(TAG, "The gwId is empty.");
            return null;
        }

        L.i(TAG, "getDatasetInfo DatasetMap cache: " + mDatasetMap);
        String threadInfo = null;

        if (!mDatasetMap.isEmpty()) {
            for (Map.Entry<String, String> entry : mDatasetMap.entrySet()) {
                String values = entry.getValue();
                String tmpDevId = JSON.parseObject(values).getString("devId");
                if (TextUtils.equals(tmpDevId, gwId)) {
                    threadInfo = values;
                    L.d(TAG, "Thread network found in cache");
                    break;
                }
            }
        }

        if (TextUtils.isEmpty(threadInfo)) {
            L.w(TAG, "There is no Thread network in the cache " + gwId);

            String[] allKeys = ThreadDatasetStorage.getInstance().mMMKV.allKeys();
            if (allKeys != null) {
                for (String key : allKeys) {
                    try {
                        // An entry that fails to parse, or parses to null, throws here; the
                        // exception is swallowed and the scan moves to the next key.
                        String diskInfo = ThreadDatasetStorage.getString(key, null);
                        String tmpDevId = JSON.parseObject(diskInfo).getString("devId");
                        if (TextUtils.equals(tmpDevId, gwId)) {
                            L.i(TAG, "Thread network found in disk cache");
                            return diskInfo;
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }

        return threadInfo;
    }

    @NonNull
    public Set<String> getGatewayDeviceIds(long fabricId) {
        L.i(TAG, "getGatewayDeviceIds() called with: fabricId = [" + fabricId + "]");

        Set<String> gatewayIds = mMatterGwIdMap.get(Long.toString(fabricId));
        return gatewayIds == null ? new HashSet<>() : gatewayIds;
    }

    /**
     * Skips the network query when any memory record already names devId; storage is not checked.
     */
    private void sendRequest(String devId) {
        boolean hasKey = false;
        if (!mDatasetMap.isEmpty()) {
            for (Map.Entry<String, String> entry : mDatasetMap.entrySet()) {
                String values = entry.getValue();
                String tmpDevId = JSON.parseObject(values).getString("devId");
                if (TextUtils.equals(tmpDevId, devId)) {
                    hasKey = true;
                    break;
                }
            }
        }

        if (hasKey) {
            L.d(TAG, "The current gateway already contains");
            return;
        }

        // Captured before the async query, so the reply is stored under this fabric even if the
        // current one changes before it arrives.
        long fabricId = ChipControllerManager.getInstance().getFabricId();
        queryDataset(devId, new IThingDataCallback<String>() {
            @Override
            public void onSuccess(String result) {
                com.google.android.material.internal.a_2.y("sendBindNotification onSuccess: ", result, TAG);
                dispatchResponse(INSTANCE, devId, fabricId, result);
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                L.w(TAG, "sendDataset request onError code: " + errorCode + " error: " + errorMsg);
            }
        });
    }

    /**
     * The command lists LAN then MQTT as communication modules and reuses the gateway id as "seq".
     * The callback receives the raw reply string.
     */
    public void queryDataset(String devId, IThingDataCallback<String> callback) {
        ArrayList<DeviceRespBean.CommunicationModuleT> commModules = new ArrayList<>();
        DeviceRespBean.CommunicationModuleT lanModule = new DeviceRespBean.CommunicationModuleT();
        lanModule.setType(CommunicationEnum.LAN.getType());
        commModules.add(lanModule);

        DeviceRespBean.CommunicationModuleT mqttModule = new DeviceRespBean.CommunicationModuleT();
        mqttModule.setType(CommunicationEnum.MQTT.getType());
        commModules.add(mqttModule);
        JSONObject infos = new JSONObject();
        infos.put("command", "thread_dataset");
        infos.put("gwId", devId);
        infos.put("seq", devId);

        new ThingMatterMultipleFabricDevice(devId).publishCommand("thread_network_params_req", infos, commModules, callback);
    }

    /**
     * Does nothing for an empty id, for a gateway missing from the ModuleBusiness cache, or when
     * proAbility bit 0 is clear; e.g. proAbility 6 (binary 110) returns early, while 5 (101)
     * continues.
     */
    public void removeDatasetInfo(String gwId) {
        if (TextUtils.isEmpty(gwId)) {
            return;
        }
        HgwBean hgwBean = ModuleBusiness.INSTANCE.getCacheHgwBeanByDevId(gwId);
        if (hgwBean == null) {
            return;
        }
        // Only gateways with bit 0 of proAbility set are handled
        if ((hgwBean.proAbility & 1) == 0) {
            return;
        }

        // Searches storage, not memory, and stops at the first key whose record names gwId.
        // Entries whose text lacks "devId" are skipped before parsing.
        String[] allKeys = ThreadDatasetStorage.getInstance().mMMKV.allKeys();
        if (allKeys != null) {
            String tmpExtendedPanId = null;
            for (String extendedPanId : allKeys) {
                String threadInfo = ThreadDatasetStorage.getString(extendedPanId, null);
                if (!TextUtils.isEmpty(threadInfo) && threadInfo.contains("devId")) {
                    String tmpDevId = JSON.parseObject(threadInfo).getString("devId");
                    if (TextUtils.equals(tmpDevId, gwId)) {
                        tmpExtendedPanId = extendedPanId;
                        break;
                    }
                }
            }

            if (TextUtils.isEmpty(tmpExtendedPanId)) {
                return;
            }

            // Only that one key is removed, from memory and from storage.
            mDatasetMap.remove(tmpExtendedPanId);
            ThreadDatasetStorage.remove(tmpExtendedPanId);
        }
    }
}
