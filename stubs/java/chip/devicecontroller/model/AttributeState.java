// Part of the Matter controller stand-in (see ChipDeviceController).
package chip.devicecontroller.model;

public final class AttributeState {
    private final Object value;

    /**
     * Keeps only the value; the SDK's AttributeState also keeps TLV and JSON forms.
     */
    AttributeState(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
