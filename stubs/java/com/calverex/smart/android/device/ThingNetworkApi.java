// Stand-in for the LAN device network layer's crypto (a native library in the app): a protocol 3.3
// device encrypts its payloads with AES under its local key.
package com.calverex.smart.android.device;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ThingNetworkApi {
    /** The payload decrypted with the device's local key, or null when it doesn't decrypt. */
    public static byte[] parseAesData(byte[] data, String localKey) {
        try {
            return aes(Cipher.DECRYPT_MODE, data, localKey);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    static byte[] aes(int mode, byte[] data, String localKey) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(localKey.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher.doFinal(data);
    }
}
