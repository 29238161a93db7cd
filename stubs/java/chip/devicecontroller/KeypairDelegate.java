// Part of the Matter controller stand-in (see ChipDeviceController): the app's operational key pair.
package chip.devicecontroller;

/**
 * Only getPublicKey here; the SDK's interface also signs messages.
 */
public interface KeypairDelegate {
    /** The uncompressed public key, 0x04 then X and Y. */
    byte[] getPublicKey() throws KeypairException;

    class KeypairException extends Exception {
        public KeypairException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
