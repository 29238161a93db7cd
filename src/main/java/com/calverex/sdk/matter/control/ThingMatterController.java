/*
 * Turns a product's dp-convert file into Matter attribute reads and folds the values back into a
 * device's dps. setProductJson parses the file EngineFileCacheManager has stored into an in-memory
 * map, and queryAllAttributes uses that map only after setEngineReady(true) and once the device is
 * in MatterDeviceCache. The read runs over a pointer from ThingMatterDeviceConnectManager and
 * writes into device.dps asynchronously. init clears the map, so files must be loaded again before
 * any further query.
 */
package com.calverex.sdk.matter.control;

import android.util.Pair;

import chip.devicecontroller.ChipDeviceController;
import chip.devicecontroller.WriteAttributesCallback;
import chip.devicecontroller.model.AttributeWriteRequest;
import chip.devicecontroller.model.ChipAttributePath;
import chip.devicecontroller.model.NodeState;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.matter.api.ConnectedDeviceCallback;
import com.calverex.sdk.matter.clusters.MatterClustersOperate;
import com.calverex.sdk.matter.control.cache.EngineFileCacheManager;
import com.calverex.sdk.matter.presenter.ThingMatterDeviceConnectManager;
import com.calverex.sdk.matterlib.ChipControllerManager;
import com.calverex.sdk.matterlib.MatterDeviceCache;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.interior.device.bean.DeviceRespBean;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.bean.ThingMatterDeviceBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Matter dp engine: a product's dp-convert file maps its dps to Matter attributes, and the
 * device's dps are read from those attributes. Also the active token write and the node addresses.
 */
public enum ThingMatterController {
    INSTANCE;
    private static final String TAG = "thing_matter ThingMatterController";
    /**
     * Parsed dp-convert files by product id; concurrent, since loads and queries may come from
     * different threads.
     */
    private final Map<String, JSONObject> productFiles = new ConcurrentHashMap<>();
    /**
     * Volatile so a query on any thread sees the latest flag; while it is false,
     * queryAllAttributes does nothing.
     */
    private volatile boolean engineReady;

    /** Starts on a new fabric: the products' files load again. */
    public void init() {
        productFiles.clear();
    }

    public void setEngineReady(boolean ready) {
        engineReady = ready;
    }

    /** Loads the product's stored dp-convert file. */
    public void setProductJson(String productId) {
        // A product with no stored file leaves any earlier parsed entry in place.
        String file = productId == null ? null : EngineFileCacheManager.INSTANCE.getFile(productId);
        if (file != null) {
            productFiles.put(productId, JSON.parseObject(file));
        }
    }

    /** Reads the device's attributes that its product's file maps, into its dps. */
    public void queryAllAttributes(DeviceRespBean device) {
        JSONObject file = device.getProductId() == null ? null : productFiles.get(device.getProductId());
        ThingMatterDeviceBean bean = MatterDeviceCache.getInstance().getMatterDeviceBean(device.getDevId());
        if (!engineReady || file == null || bean == null) {
            return;
        }
        ArrayList<ChipAttributePath> paths = new ArrayList<>();
        for (String dpId : file.keySet()) {
            // Each value must be three slash-separated numbers; for example "1/6/0" becomes
            // endpoint 1, cluster 6, attribute 0, and anything else throws here.
            String[] path = file.getString(dpId).split("/");
            paths.add(ChipAttributePath.newInstance(Integer.parseInt(path[0]), Long.parseLong(path[1]), Long.parseLong(path[2])));
        }
        ThingMatterDeviceConnectManager.INSTANCE.getConnectedDevicePointer(bean.getFabricId(), bean.getNodeId(), new ConnectedDeviceCallback() {
            @Override
            public void onDeviceConnected(long devicePointer) {
                MatterClustersOperate.readAttributes(devicePointer, paths, true, new IThingDataCallback<NodeState>() {
                    @Override
                    public void onSuccess(NodeState state) {
                        // Copied into a new map so dps not in the file keep their old values and
                        // the device's map is replaced in one assignment.
                        Map<String, Object> dps = device.dps == null ? new HashMap<>() : new HashMap<>(device.dps);
                        int i = 0;
                        // Walks the same unchanged keySet as when the paths were built, so the
                        // i-th key matches the i-th path.
                        for (String dpId : file.keySet()) {
                            ChipAttributePath path = paths.get(i++);
                            // An attribute missing from the report sets its dp to null.
                            dps.put(dpId, MatterClustersOperate.valueOf(state, path.getEndpointId(), path.getClusterId(), path.getAttributeId()));
                        }
                        device.dps = dps;
                    }

                    @Override
                    public void onError(String errorCode, String errorMessage) {
                        L.w(TAG, "attributes of " + device.getDevId() + " not read: " + errorMessage);
                    }
                });
            }

            @Override
            public void onConnectionFailure(long nodeId, String error) {
                L.w(TAG, "attributes of " + device.getDevId() + " not read: " + error);
            }
        });
    }

    /** The node's address as mDNS resolved it, or null. */
    public Pair<String, Integer> getIpAndPort(long fabricId, long nodeId) {
        return ThingMatterDeviceConnectManager.INSTANCE.getAddress(fabricId, nodeId);
    }

    /** Sends the active token to the device being commissioned: 0 once the write is on its way. */
    public int writeActiveToken(long devicePointer, String tokenJson) {
        ChipDeviceController controller = ChipControllerManager.getInstance().getController();
        // Returns -1 without writing when there is no controller or the pointer is 0.
        if (controller == null || devicePointer == 0) {
            return -1;
        }
        controller.write(new WriteAttributesCallback() {
            @Override
            public void onResponse(ChipAttributePath path) {
                L.i(TAG, "active token written");
            }

            @Override
            public void onError(ChipAttributePath path, Exception e) {
                L.w(TAG, "active token not written: " + e);
            }
        }, devicePointer, Collections.singletonList(AttributeWriteRequest.newInstance(0, MatterClustersOperate.THING_CLUSTER,
                MatterClustersOperate.ATTR_ACTIVE_TOKEN, JSON.toJSONString(tokenJson))), 0, 0);
        return 0;
    }
}
