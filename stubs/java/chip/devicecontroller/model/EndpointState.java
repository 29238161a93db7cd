// Part of the Matter controller stand-in (see ChipDeviceController).
package chip.devicecontroller.model;

import java.util.Map;
import java.util.TreeMap;

public final class EndpointState {
    private final Map<Long, ClusterState> clusters = new TreeMap<>();

    public Map<Long, ClusterState> getClusterStates() {
        return clusters;
    }
}
