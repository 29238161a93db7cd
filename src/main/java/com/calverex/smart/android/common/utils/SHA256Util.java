/*
 * Hashes text with SHA-256 and encodes the 32-byte digest as standard Base64, which is always 44
 * characters ending in one "=".
 */
package com.calverex.smart.android.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SHA256Util {
    private SHA256Util() {
    }

    /** The SHA-256 of the text's UTF-8 bytes, in Base64. */
    public static String getBase64Hash(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return java.util.Base64.getEncoder().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must offer SHA-256, so this unchecked rethrow should not be reached.
            throw new IllegalStateException(e);
        }
    }
}
