/*
 * Decodes with the JDK's MIME decoder, which ignores line breaks and other characters outside the
 * Base64 alphabet.
 */
package com.calverex.smart.android.common.utils;

/** Base64 of byte arrays, in the standard alphabet. */
public final class Base64 {
    private Base64() {
    }

    public static byte[] decodeBase64(byte[] base64) {
        return java.util.Base64.getMimeDecoder().decode(base64);
    }
}
