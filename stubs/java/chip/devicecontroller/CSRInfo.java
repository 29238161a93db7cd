// Part of the Matter controller stand-in (see ChipDeviceController): the certificate signing
// request of a device being commissioned.
package chip.devicecontroller;

public final class CSRInfo {
    private final byte[] csr;

    CSRInfo(byte[] csr) {
        this.csr = csr;
    }

    public byte[] getCSR() {
        return csr;
    }
}
