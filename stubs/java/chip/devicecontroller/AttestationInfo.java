// Part of the Matter controller stand-in (see ChipDeviceController): a device's attestation, which
// the stand-in's devices don't carry.
package chip.devicecontroller;

public final class AttestationInfo {
}
