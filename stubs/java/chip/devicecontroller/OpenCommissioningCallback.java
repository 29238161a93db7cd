// Part of the Matter controller stand-in (see ChipDeviceController).
package chip.devicecontroller;

public interface OpenCommissioningCallback {
    void onSuccess(long deviceId, String manualPairingCode, String qrCode);

    void onError(int status, long deviceId);
}
