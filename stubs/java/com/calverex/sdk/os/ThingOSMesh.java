// Stand-in for the SDK's BLE mesh stack and the mesh nodes in radio range (a device host, not
// rebuilt): each node keeps the scenes written to it and the frames passed through to it, for a run
// or test to read back. A transfer with no node to reach fails.
package com.calverex.sdk.os;

import com.calverex.smart.android.blemesh.bean.DevSceneDataBean;
import com.calverex.smart.sdk.api.IResultCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ThingOSMesh {
    /** Each node's scenes, their dps by scene id, by "meshId/nodeId". */
    public static final Map<String, Map<Integer, String>> SCENES = new ConcurrentHashMap<>();
    /** The frames passed through to each node, oldest first, by "meshId/nodeId". */
    public static final Map<String, List<byte[]>> FRAMES = new ConcurrentHashMap<>();
    private static final Service SERVICE = new Service();

    public static SigMeshControl getSigMeshControl(String meshId) {
        return new SigMeshControl(meshId);
    }

    public static Service service() {
        return SERVICE;
    }

    public static final class SigMeshControl {
        private final String meshId;

        SigMeshControl(String meshId) {
            this.meshId = meshId;
        }

        /** Type 0 writes the scene on its nodes; any other type clears it from them. */
        public void startSceneDataTransfer(DevSceneDataBean scene, IResultCallback callback) {
            List<String> nodeIds = new ArrayList<>();
            if (scene.nodeId != null) {
                nodeIds.add(scene.nodeId);
            }
            if (scene.nodeIdList != null) {
                nodeIds.addAll(scene.nodeIdList);
            }
            if (nodeIds.isEmpty()) {
                callback.onError("NO_NODE", "no node to reach");
                return;
            }
            for (String nodeId : nodeIds) {
                Map<Integer, String> scenes = SCENES.computeIfAbsent(meshId + "/" + nodeId, k -> new ConcurrentHashMap<>());
                if (scene.type == 0) {
                    scenes.put(scene.sceneId, String.valueOf(scene.dps));
                } else {
                    scenes.remove(scene.sceneId);
                }
            }
            callback.onSuccess();
        }
    }

    public static final class Service {
        public void passThroughByLocal(String meshId, String nodeId, int opcode, int type, byte[] data, IResultCallback callback) {
            FRAMES.computeIfAbsent(meshId + "/" + nodeId, k -> new CopyOnWriteArrayList<>()).add(data);
            callback.onSuccess();
        }
    }
}
