/*
 * Static helpers that talk to a Matter node through the CHIP device controller; each takes a
 * native device pointer or a node id and answers through a callback. Reads go through the private
 * read helper and are unpacked with valueOf. Writes to the vendor cluster go through writeThing,
 * and access control and fabric changes use the generated cluster classes. readEndpoints chains up
 * to three reads, each started from the success of the one before. Calls made during commissioning
 * look up the pointer of the device being commissioned on the plain controller, while the rest
 * prefer the main controller; no state is kept between calls.
 */
package com.calverex.sdk.matter.clusters;

import android.util.Pair;

import chip.devicecontroller.ChipClusters;
import chip.devicecontroller.ChipDeviceController;
import chip.devicecontroller.ChipStructs;
import chip.devicecontroller.ReportCallback;
import chip.devicecontroller.WriteAttributesCallback;
import chip.devicecontroller.model.AttributeState;
import chip.devicecontroller.model.AttributeWriteRequest;
import chip.devicecontroller.model.ChipAttributePath;
import chip.devicecontroller.model.ClusterState;
import chip.devicecontroller.model.EndpointState;
import chip.devicecontroller.model.NodeState;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.matterlib.BleCallback;
import com.calverex.sdk.matterlib.ChipControllerManager;
import com.calverex.sdk.matterlib.IMatterClustersCallback;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.home.sdk.callback.IThingResultCallback;
import com.calverex.smart.sdk.api.IResultCallback;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The Matter cluster operations of commissioning and activation, on a session's device pointer:
 * endpoint reads, the access control list, the active token and BLE keys on the Thing vendor
 * cluster, and removing or releasing a node.
 */
public final class MatterClustersOperate {
    private static final String TAG = "thing_matter MatterClustersOperate";
    /** Thing's vendor cluster on endpoint 0 (vendor prefix 0x125D). */
    public static final long THING_CLUSTER = 0x125DFC00L;
    /**
     * Holds the token JSON that writeToken and ThingMatterController.writeActiveToken write.
     */
    public static final long ATTR_ACTIVE_TOKEN = 0;
    /** 0: no Thread BLE, 1: Thread BLE, 2: Thread BLE, activated. */
    public static final long ATTR_THREAD_BLE_ROLE = 1;
    /**
     * Holds the JSON that sendBleAuth writes: localKey, secKey and fabric, in that key order.
     */
    public static final long ATTR_BLE_AUTH = 2;
    /** The device's uuid TLV (uuid, counter, encrypted data), an octet string. */
    public static final long ATTR_UUID = 3;
    /**
     * Matter access control privilege values used in the entries built here: operators (the
     * gateway subjects) get 3 and the app's node gets 5.
     */
    public static final int PRIVILEGE_OPERATE = 3;
    public static final int PRIVILEGE_ADMINISTER = 5;
    /**
     * Every entry here authenticates its subjects over CASE.
     */
    public static final int AUTH_MODE_CASE = 2;
    /**
     * Applied to every read and vendor-cluster write in this class: 10 seconds.
     */
    private static final int TIMEOUT_MS = 10000;

    private MatterClustersOperate() {
    }

    /** What activation sends of a device: its name, software version and power source features. */
    public static class DeviceInfo {
        /**
         * Filled with String.valueOf of the read value, so a missing attribute becomes the text
         * "null".
         */
        public String activeData;
        public String activeExtra;
        /**
         * Starts at 0 and stays 0 when no endpoint lists the power source cluster.
         */
        public Long powerSourceFeature;
    }

    /** A device's endpoints: their device types and clusters, and the first application endpoint and cluster. */
    public static class EndpointInfo extends DeviceInfo {
        /**
         * A JSON array with one ordered object {endpointId, deviceTypes, clusters} per part, in
         * parts-list order.
         */
        public String ability;
        /**
         * endpointId and clusterId are taken from the first part whose server list isn't empty;
         * clusterId 0 means none has been found yet.
         */
        public long endpointId;
        public long clusterId;
    }

    /** The cloud's protocol type of the network. */
    public static int toDeviceTypeCode(MatterDeviceTypeEnum type) {
        // WIFI gives 1, THREAD gives 2, and any other value, null included, gives 3.
        return type == MatterDeviceTypeEnum.WIFI ? 1 : type == MatterDeviceTypeEnum.THREAD ? 2 : 3;
    }

    /**
     * Prefers the main controller and falls back to the plain one; null only when neither exists,
     * which callers report as an error.
     */
    private static ChipDeviceController controller() {
        ChipDeviceController main = ChipControllerManager.getInstance().getMainDeviceController();
        return main != null ? main : ChipControllerManager.getInstance().getController();
    }

    /** The value at the path of a read, or null. */
    public static Object valueOf(NodeState state, int endpointId, long clusterId, long attributeId) {
        // Each level may be absent from a report, so every lookup is null-checked and any gap
        // gives null instead of an exception.
        EndpointState endpoint = state.getEndpointStates().get(endpointId);
        ClusterState cluster = endpoint == null ? null : endpoint.getClusterStates().get(clusterId);
        AttributeState attribute = cluster == null ? null : cluster.getAttributeStates().get(attributeId);
        return attribute == null ? null : attribute.getValue();
    }

    /**
     * Reports "3005" without reading when there is no controller; a failed path becomes "3037"
     * with the path and the exception's message.
     */
    private static void read(long devicePtr, List<ChipAttributePath> paths, IThingDataCallback<NodeState> callback) {
        ChipDeviceController controller = controller();
        if (controller == null) {
            callback.onError("3005", "DeviceController is illegal");
            return;
        }
        controller.readAttributePath(new ReportCallback() {
            @Override
            public void onReport(NodeState nodeState) {
                // The whole report is handed on, and callers pick out their values with valueOf.
                callback.onSuccess(nodeState);
            }

            @Override
            public void onError(ChipAttributePath path, Exception e) {
                callback.onError("3037", "read " + path + " failed: " + e.getMessage());
            }
        }, devicePtr, paths, TIMEOUT_MS);
    }

    public static void readAttributes(long devicePtr, ArrayList<ChipAttributePath> paths, boolean isFabricFiltered,
                                      IThingDataCallback<NodeState> callback) {
        read(devicePtr, paths, callback);
    }

    /**
     * Reads the device's name, software version and endpoints (endpoint 0's parts list, then each
     * part's device types and server clusters, and the power source features where there is one).
     */
    public static void readEndpoints(long devicePtr, IThingResultCallback<EndpointInfo> callback) {
        List<ChipAttributePath> paths = new ArrayList<>();
        // Three root reads in one request: endpoint 0's parts list, and the product name and
        // software version string from basic information.
        paths.add(ChipAttributePath.newInstance(0, ChipDeviceController.DESCRIPTOR, 3));
        paths.add(ChipAttributePath.newInstance(0, ChipDeviceController.BASIC_INFORMATION, 3));
        paths.add(ChipAttributePath.newInstance(0, ChipDeviceController.BASIC_INFORMATION, 0x0A));
        read(devicePtr, paths, new IThingDataCallback<NodeState>() {
            @Override
            public void onSuccess(NodeState root) {
                // The parts list comes back as numbers of some boxed type, so each is converted
                // through Number to an int endpoint id.
                List<Integer> parts = new ArrayList<>();
                for (Object part : (List<?>) valueOf(root, 0, ChipDeviceController.DESCRIPTOR, 3)) {
                    parts.add(((Number) part).intValue());
                }
                // A device that lists no part has no application endpoint to describe, so the
                // chain stops here.
                if (parts.isEmpty()) {
                    callback.onError("3037", "the device has no application endpoint");
                    return;
                }
                List<ChipAttributePath> partPaths = new ArrayList<>();
                for (int part : parts) {
                    // For each part, its device type list (attribute 0) and server cluster list
                    // (attribute 1), all in one second read.
                    partPaths.add(ChipAttributePath.newInstance(part, ChipDeviceController.DESCRIPTOR, 0));
                    partPaths.add(ChipAttributePath.newInstance(part, ChipDeviceController.DESCRIPTOR, 1));
                }
                read(devicePtr, partPaths, new IThingDataCallback<NodeState>() {
                    @Override
                    public void onSuccess(NodeState endpoints) {
                        EndpointInfo info = new EndpointInfo();
                        // root is the first read's report, still in scope, so name and version
                        // come from it, not from the second report.
                        info.activeData = String.valueOf(valueOf(root, 0, ChipDeviceController.BASIC_INFORMATION, 3));
                        info.activeExtra = String.valueOf(valueOf(root, 0, ChipDeviceController.BASIC_INFORMATION, 0x0A));
                        info.powerSourceFeature = 0L;
                        JSONArray ability = new JSONArray();
                        int powerSourceEndpoint = -1;
                        for (int part : parts) {
                            List<?> clusters = (List<?>) valueOf(endpoints, part, ChipDeviceController.DESCRIPTOR, 1);
                            // JSONObject(true) keeps insertion order, so each endpoint object
                            // keeps the order endpointId, deviceTypes, clusters.
                            JSONObject endpoint = new JSONObject(true);
                            endpoint.put("endpointId", part);
                            endpoint.put("deviceTypes", valueOf(endpoints, part, ChipDeviceController.DESCRIPTOR, 0));
                            endpoint.put("clusters", clusters);
                            ability.add(endpoint);
                            // Only the first part that lists the power source cluster is kept;
                            // later ones are ignored.
                            if (powerSourceEndpoint < 0 && clusters.stream().anyMatch(c -> ((Number) c).longValue() == ChipDeviceController.POWER_SOURCE)) {
                                powerSourceEndpoint = part;
                            }
                            // For example, parts [1, 2] where endpoint 1 serves [3, 6] give
                            // endpointId 1 and clusterId 3; endpoint 2 is skipped because
                            // clusterId is already set.
                            if (info.clusterId == 0 && !clusters.isEmpty()) {
                                info.endpointId = part;
                                info.clusterId = ((Number) clusters.get(0)).longValue();
                            }
                        }
                        info.ability = ability.toJSONString();
                        // Without a power source the info is answered now, with powerSourceFeature
                        // still 0.
                        if (powerSourceEndpoint < 0) {
                            callback.onSuccess(info);
                            return;
                        }
                        // Copied into an effectively final local so the callback below can capture
                        // it.
                        int endpointId = powerSourceEndpoint;
                        read(devicePtr, Collections.singletonList(
                                ChipAttributePath.newInstance(endpointId, ChipDeviceController.POWER_SOURCE, 0xFFFC)),
                                new IThingDataCallback<NodeState>() {
                                    @Override
                                    public void onSuccess(NodeState power) {
                                        info.powerSourceFeature = ((Number) valueOf(power, endpointId,
                                                ChipDeviceController.POWER_SOURCE, 0xFFFC)).longValue();
                                        callback.onSuccess(info);
                                    }

                                    @Override
                                    public void onError(String errorCode, String errorMessage) {
                                        callback.onError(errorCode, errorMessage);
                                    }
                                });
                    }

                    @Override
                    public void onError(String errorCode, String errorMessage) {
                        callback.onError(errorCode, errorMessage);
                    }
                });
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    /** Reads all attributes of the cluster on the endpoint: {endpointId, clusterId, typeCode, attributes by id}. */
    public static void readEndpoint(long endpointId, long clusterId, long devicePtr, int typeCode,
                                    IThingResultCallback<JSONObject> callback) {
        // A wildcard attribute id reads every attribute of the one cluster; the endpoint id is
        // narrowed to int for the path and the lookup.
        read(devicePtr, Collections.singletonList(ChipAttributePath.newInstance((int) endpointId, clusterId,
                ChipAttributePath.WILDCARD)), new IThingDataCallback<NodeState>() {
            @Override
            public void onSuccess(NodeState state) {
                JSONObject attributes = new JSONObject(true);
                EndpointState endpoint = state.getEndpointStates().get((int) endpointId);
                ClusterState cluster = endpoint == null ? null : endpoint.getClusterStates().get(clusterId);
                // An endpoint or cluster missing from the report still gives success, with an
                // empty attributes object.
                if (cluster != null) {
                    for (Map.Entry<Long, AttributeState> attribute : cluster.getAttributeStates().entrySet()) {
                        // Keys are attribute ids in decimal text, e.g. attribute 0x0A becomes
                        // "10".
                        attributes.put(String.valueOf(attribute.getKey()), attribute.getValue().getValue());
                    }
                }
                JSONObject result = new JSONObject(true);
                result.put("endpointId", endpointId);
                result.put("clusterId", clusterId);
                result.put("typeCode", typeCode);
                result.put("attributes", attributes);
                callback.onSuccess(result);
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    /** The Thread BLE role of the device being commissioned: 0 when it has no session or doesn't tell. */
    public static void readThreadRole(long nodeId, BleCallback<Integer> callback) {
        ChipDeviceController controller = ChipControllerManager.getInstance().getController();
        // A pointer of 0 means the controller holds no commissioning session for this node.
        long pointer = controller == null ? 0 : controller.getDeviceBeingCommissionedPointer(nodeId);
        if (pointer == 0) {
            callback.onResult(0);
            return;
        }
        read(pointer, Collections.singletonList(ChipAttributePath.newInstance(0, THING_CLUSTER, ATTR_THREAD_BLE_ROLE)),
                new IThingDataCallback<NodeState>() {
                    @Override
                    public void onSuccess(NodeState state) {
                        callback.onResult(((Number) valueOf(state, 0, THING_CLUSTER, ATTR_THREAD_BLE_ROLE)).intValue());
                    }

                    @Override
                    public void onError(String errorCode, String errorMessage) {
                        // A failed read is folded into role 0 rather than reported as an error.
                        callback.onResult(0);
                    }
                });
    }

    private static void writeThing(long devicePtr, long attributeId, Object value, IResultCallback callback) {
        ChipDeviceController controller = controller();
        // A missing controller and a zero pointer both give "3036" without writing.
        if (controller == null || devicePtr == 0) {
            callback.onError("3036", "no session to the device");
            return;
        }
        controller.write(new WriteAttributesCallback() {
            @Override
            public void onResponse(ChipAttributePath path) {
                callback.onSuccess();
            }

            @Override
            public void onError(ChipAttributePath path, Exception e) {
                callback.onError("3036", "write " + path + " failed: " + e.getMessage());
            }
        }, devicePtr, Collections.singletonList(AttributeWriteRequest.newInstance(0, THING_CLUSTER, attributeId,
                JSON.toJSONString(value))), 0, TIMEOUT_MS);
    }

    /** Gives the device being commissioned the keys of its BLE activation and the fabric's evidence. */
    public static void sendBleAuth(long nodeId, String localKey, String secKey, String fabricEvidenceHex,
                                   IThingResultCallback<Boolean> callback) {
        ChipDeviceController controller = ChipControllerManager.getInstance().getController();
        // Ordered so the JSON text keeps the key order localKey, secKey, fabric.
        JSONObject auth = new JSONObject(true);
        auth.put("localKey", localKey);
        auth.put("secKey", secKey);
        auth.put("fabric", fabricEvidenceHex);
        // With no controller the pointer is 0, and writeThing then reports "3036".
        writeThing(controller == null ? 0 : controller.getDeviceBeingCommissionedPointer(nodeId), ATTR_BLE_AUTH,
                auth.toJSONString(), new IResultCallback() {
                    @Override
                    public void onError(String code, String error) {
                        callback.onError(code, error);
                    }

                    @Override
                    public void onSuccess() {
                        callback.onSuccess(true);
                    }
                });
    }

    /** Gives the commissioned node its active token, {"t":token,"n":node id in hex}, over an operational session. */
    public static void writeToken(String token, long nodeId, IResultCallback callback) {
        ChipDeviceController controller = controller();
        if (controller == null) {
            callback.onError("3005", "DeviceController is illegal");
            return;
        }
        // The token needs an operational session, so the node's connected pointer is fetched first
        // and the write starts only once it arrives.
        controller.getConnectedDevicePointer(nodeId, new chip.devicecontroller.GetConnectedDeviceCallbackJni.GetConnectedDeviceCallback() {
            @Override
            public void onDeviceConnected(long devicePointer) {
                writeThing(devicePointer, ATTR_ACTIVE_TOKEN,
                        "{\"t\":\"" + token + "\",\"n\":\"" + Long.toHexString(nodeId) + "\"}", callback);
            }

            @Override
            public void onConnectionFailure(long id, Exception error) {
                // A connection failure is reported as "3005" with the exception's message.
                callback.onError("3005", error.getMessage());
            }
        });
    }

    /** The app's node as administrator, and the subjects (gateway nodes) as operators, on the session's fabric. */
    public static void setAclEntries(long devicePtr, ArrayList<Long> subjects, ChipClusters.DefaultClusterCallback callback) {
        ArrayList<ChipStructs.AccessControlClusterAccessControlEntryStruct> entries = new ArrayList<>();
        ArrayList<Long> admins = new ArrayList<>();
        // The app's own node is always the first entry, as administrator, so rewriting the list
        // never removes its own access.
        admins.add(ChipControllerManager.getInstance().getAdminNodeId());
        entries.add(new ChipStructs.AccessControlClusterAccessControlEntryStruct(PRIVILEGE_ADMINISTER, AUTH_MODE_CASE,
                admins, null, null));
        // With no subjects only the administrator entry is written; clearAclEntries relies on
        // this.
        if (!subjects.isEmpty()) {
            entries.add(new ChipStructs.AccessControlClusterAccessControlEntryStruct(PRIVILEGE_OPERATE, AUTH_MODE_CASE,
                    subjects, null, null));
        }
        // Writing the list attribute replaces the whole list, so entries not rebuilt here are
        // dropped.
        new ChipClusters.AccessControlCluster(devicePtr, 0).writeAclAttribute(callback, entries);
    }

    /** Leaves only the app's administrator entry on the node being commissioned. */
    public static void clearAclEntries(long nodeId, ChipClusters.DefaultClusterCallback callback) {
        ChipDeviceController controller = ChipControllerManager.getInstance().getController();
        long pointer = controller == null ? 0 : controller.getDeviceBeingCommissionedPointer(nodeId);
        // With no commissioning session nothing is written and the callback is never called.
        if (pointer != 0) {
            // A null callback is replaced by one that only logs the outcome.
            setAclEntries(pointer, new ArrayList<>(), callback != null ? callback : new ChipClusters.DefaultClusterCallback() {
                @Override
                public void onSuccess() {
                    L.i(TAG, "acl cleared on " + Long.toHexString(nodeId));
                }

                @Override
                public void onError(Exception error) {
                    L.w(TAG, "acl not cleared on " + Long.toHexString(nodeId) + ": " + error);
                }
            });
        }
    }

    /** Adds an operator entry for the gateways' nodes to the device's access control list. */
    public static void addGatewayNodes(long devicePtr, List<Long> gatewayNodeIds, IMatterClustersCallback callback) {
        ChipClusters.AccessControlCluster cluster = new ChipClusters.AccessControlCluster(devicePtr, 0);
        cluster.readAclAttribute(new ChipClusters.AccessControlCluster.AclAttributeCallback() {
            @Override
            public void onSuccess(List<ChipStructs.AccessControlClusterAccessControlEntryStruct> entries) {
                // The read entries are copied and one operator entry is appended, so existing
                // entries are kept; each call appends another entry.
                ArrayList<ChipStructs.AccessControlClusterAccessControlEntryStruct> acl = new ArrayList<>(entries);
                acl.add(new ChipStructs.AccessControlClusterAccessControlEntryStruct(PRIVILEGE_OPERATE, AUTH_MODE_CASE,
                        new ArrayList<>(gatewayNodeIds), null, null));
                cluster.writeAclAttribute(new ChipClusters.DefaultClusterCallback() {
                    @Override
                    public void onSuccess() {
                        // Success is answered as the pair (0, "success"); both the read and the
                        // write fail with -1 and the exception's message.
                        callback.onSuccess(new Pair<>(0, "success"));
                    }

                    @Override
                    public void onError(Exception error) {
                        callback.onError(-1, error.getMessage());
                    }
                }, acl);
            }

            @Override
            public void onError(Exception error) {
                callback.onError(-1, error.getMessage());
            }
        });
    }

    /** Takes the device off the session's fabric. */
    public static void removeDeviceNode(long devicePtr) {
        ChipClusters.OperationalCredentialsCluster cluster = new ChipClusters.OperationalCredentialsCluster(devicePtr, 0);
        // RemoveFabric takes a fabric index, so the session's current fabric index is read first
        // and passed on.
        cluster.readCurrentFabricIndexAttribute(new ChipClusters.IntegerAttributeCallback() {
            @Override
            public void onSuccess(int fabricIndex) {
                cluster.removeFabric(new ChipClusters.DefaultClusterCallback() {
                    @Override
                    public void onSuccess() {
                        // The outcome is only logged, since the caller gets no callback.
                        L.i(TAG, "node removed from fabric " + fabricIndex);
                    }

                    @Override
                    public void onError(Exception error) {
                        L.w(TAG, "node not removed: " + error);
                    }
                }, fabricIndex);
            }

            @Override
            public void onError(Exception error) {
                L.w(TAG, "node not removed: " + error);
            }
        });
    }

    /** Ends the operational session. */
    public static void releaseDevice(long devicePtr) {
        ChipDeviceController controller = controller();
        if (controller != null) {
            // Nothing happens when there is no controller.
            controller.releaseOperationalDevicePointer(devicePtr);
        }
    }

    /** Stops commissioning the node; the callback may be null. */
    public static void cancelPairing(long nodeId, ChipClusters.DefaultClusterCallback callback) {
        ChipDeviceController controller = ChipControllerManager.getInstance().getController();
        if (controller != null) {
            // The callback is told success whether or not a controller was there to stop the
            // pairing.
            controller.stopDevicePairing(nodeId);
        }
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /** Reads the device's vendor id, then its product id; answers the vendor id. */
    public static void readVendorAndProductId(ChipDeviceController controller, long devicePtr,
                                              IThingResultCallback<Integer> callback) {
        ChipClusters.BasicInformationCluster cluster = new ChipClusters.BasicInformationCluster(devicePtr, 0);
        cluster.readVendorIDAttribute(new ChipClusters.IntegerAttributeCallback() {
            @Override
            public void onSuccess(int vendorId) {
                // The product id is read only after the vendor id succeeds, and either failure
                // gives "3037" with the error's text.
                cluster.readProductIDAttribute(new ChipClusters.IntegerAttributeCallback() {
                    @Override
                    public void onSuccess(int productId) {
                        callback.onSuccess(vendorId);
                    }

                    @Override
                    public void onError(Exception error) {
                        callback.onError("3037", String.valueOf(error));
                    }
                });
            }

            @Override
            public void onError(Exception error) {
                callback.onError("3037", String.valueOf(error));
            }
        });
    }
}
