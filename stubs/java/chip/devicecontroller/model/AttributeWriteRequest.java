// Part of the Matter controller stand-in (see ChipDeviceController): one attribute to write, its
// value as JSON.
package chip.devicecontroller.model;

public final class AttributeWriteRequest {
    public final ChipAttributePath path;
    public final String jsonValue;

    private AttributeWriteRequest(ChipAttributePath path, String jsonValue) {
        this.path = path;
        this.jsonValue = jsonValue;
    }

    public static AttributeWriteRequest newInstance(int endpointId, long clusterId, long attributeId, String jsonValue) {
        return new AttributeWriteRequest(ChipAttributePath.newInstance(endpointId, clusterId, attributeId), jsonValue);
    }
}
