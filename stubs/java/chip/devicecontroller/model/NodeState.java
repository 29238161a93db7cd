// Part of the Matter controller stand-in (see ChipDeviceController): the attributes read from a node.
package chip.devicecontroller.model;

import java.util.Map;
import java.util.TreeMap;

public final class NodeState {
    private final Map<Integer, EndpointState> endpoints = new TreeMap<>();

    public Map<Integer, EndpointState> getEndpointStates() {
        return endpoints;
    }

    public void add(int endpointId, long clusterId, long attributeId, Object value) {
        endpoints.computeIfAbsent(endpointId, e -> new EndpointState())
                .getClusterStates().computeIfAbsent(clusterId, c -> new ClusterState())
                .getAttributeStates().put(attributeId, new AttributeState(value));
    }
}
