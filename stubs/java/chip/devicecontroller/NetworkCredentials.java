// Part of the Matter controller stand-in (see ChipDeviceController): the network a device joins
// while it is commissioned.
package chip.devicecontroller;

public final class NetworkCredentials {
    /**
     * No getters here, unlike the SDK's credentials classes.
     */
    final WiFiCredentials wiFiCredentials;
    final ThreadCredentials threadCredentials;

    private NetworkCredentials(WiFiCredentials wiFi, ThreadCredentials thread) {
        wiFiCredentials = wiFi;
        threadCredentials = thread;
    }

    public static NetworkCredentials forWiFi(WiFiCredentials wiFi) {
        return new NetworkCredentials(wiFi, null);
    }

    public static NetworkCredentials forThread(ThreadCredentials thread) {
        return new NetworkCredentials(null, thread);
    }

    public static final class WiFiCredentials {
        final String ssid;
        final String password;

        public WiFiCredentials(String ssid, String password) {
            this.ssid = ssid;
            this.password = password;
        }
    }

    public static final class ThreadCredentials {
        final byte[] operationalDataset;

        public ThreadCredentials(byte[] operationalDataset) {
            this.operationalDataset = operationalDataset;
        }
    }
}
