/*
 * Static helpers that turn bytes and longs into hex text and test whether a Base64 X.509
 * certificate parses and is within its validity period.
 */
package com.calverex.sdk.matterlib;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

public final class ByteUtils {
    private ByteUtils() {
    }

    /** Lower-case hex. */
    public static String bytesToString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF keeps negative bytes to two digits: -1 gives "ff", not a
            // sign-extended value.
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    /** 16 upper-case hex digits, as Matter writes node and fabric ids. */
    public static String longToHexString(long value) {
        // Negative ids print as two's complement: -1 gives FFFFFFFFFFFFFFFF, and 255 gives
        // 00000000000000FF.
        return String.format("%016X", value);
    }

    /** Whether the Base64 certificate parses and is valid now. */
    public static boolean isCertValid(String base64Cert) {
        if (base64Cert == null || base64Cert.isEmpty()) {
            return false;
        }
        try {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64Cert)));
            cert.checkValidity();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
