// Part of the Matter controller stand-in (see ChipDeviceController).
package chip.devicecontroller;

public final class GetConnectedDeviceCallbackJni {
    /**
     * Private constructor, unlike the SDK's class, which wraps a given callback.
     */
    private GetConnectedDeviceCallbackJni() {
    }

    public interface GetConnectedDeviceCallback {
        /** The operational session's device pointer. */
        void onDeviceConnected(long devicePointer);

        void onConnectionFailure(long nodeId, Exception error);
    }
}
