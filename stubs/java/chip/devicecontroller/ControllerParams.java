// Part of the Matter controller stand-in (see ChipDeviceController): a controller's operational
// credentials on its fabric.
package chip.devicecontroller;

public final class ControllerParams {
    /**
     * Package-private fields with no getters; the SDK's ControllerParams exposes its values
     * through getters.
     */
    final long fabricId;
    final int controllerVendorId;
    final long adminSubject;
    final byte[] rootCertificate;
    final byte[] intermediateCertificate;
    final byte[] operationalCertificate;
    final byte[] ipk;

    private ControllerParams(Builder builder) {
        fabricId = builder.fabricId;
        controllerVendorId = builder.controllerVendorId;
        adminSubject = builder.adminSubject;
        rootCertificate = builder.rootCertificate;
        intermediateCertificate = builder.intermediateCertificate;
        operationalCertificate = builder.operationalCertificate;
        ipk = builder.ipk;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private long fabricId;
        private int controllerVendorId;
        private long adminSubject;
        private byte[] rootCertificate;
        private byte[] intermediateCertificate;
        private byte[] operationalCertificate;
        private byte[] ipk;

        public Builder setFabricId(long fabricId) {
            this.fabricId = fabricId;
            return this;
        }

        /** The vendor of the admin, which the fabrics it makes carry. */
        public Builder setControllerVendorId(int controllerVendorId) {
            this.controllerVendorId = controllerVendorId;
            return this;
        }

        public Builder setAdminSubject(long adminSubject) {
            this.adminSubject = adminSubject;
            return this;
        }

        public Builder setRootCertificate(byte[] rootCertificate) {
            this.rootCertificate = rootCertificate;
            return this;
        }

        public Builder setIntermediateCertificate(byte[] intermediateCertificate) {
            this.intermediateCertificate = intermediateCertificate;
            return this;
        }

        public Builder setOperationalCertificate(byte[] operationalCertificate) {
            this.operationalCertificate = operationalCertificate;
            return this;
        }

        public Builder setIpk(byte[] ipk) {
            this.ipk = ipk;
            return this;
        }

        public ControllerParams build() {
            return new ControllerParams(this);
        }
    }
}
