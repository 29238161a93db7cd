// Part of the Matter controller stand-in (see ChipDeviceController): an attribute's path; an
// attribute id of WILDCARD reads all of the cluster's attributes.
package chip.devicecontroller.model;

public final class ChipAttributePath {
    public static final long WILDCARD = -1;
    private final int endpointId;
    private final long clusterId;
    private final long attributeId;

    private ChipAttributePath(int endpointId, long clusterId, long attributeId) {
        this.endpointId = endpointId;
        this.clusterId = clusterId;
        this.attributeId = attributeId;
    }

    public static ChipAttributePath newInstance(int endpointId, long clusterId, long attributeId) {
        return new ChipAttributePath(endpointId, clusterId, attributeId);
    }

    /**
     * Returns a plain int, whereas the SDK's path returns a ChipPathId.
     */
    public int getEndpointId() {
        return endpointId;
    }

    public long getClusterId() {
        return clusterId;
    }

    public long getAttributeId() {
        return attributeId;
    }

    @Override
    public String toString() {
        return endpointId + "/" + clusterId + "/" + attributeId;
    }
}
