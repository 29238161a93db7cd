// Part of the Matter controller stand-in (see ChipDeviceController).
package chip.devicecontroller.model;

import java.util.Map;
import java.util.TreeMap;

public final class ClusterState {
    private final Map<Long, AttributeState> attributes = new TreeMap<>();

    public Map<Long, AttributeState> getAttributeStates() {
        return attributes;
    }
}
