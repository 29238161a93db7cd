/*
 * Writes two hex digits per byte, masking so that negative bytes print as 80 to ff rather than
 * with a sign; null gives an empty string.
 */
package com.calverex.sdk.bluetooth;

/** Bytes as hex text for the BLE log lines. */
public final class HexUtil {
    private HexUtil() {
    }

    public static String bytesToHex(byte[] bytes, boolean upperCase) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // For example, byte -1 masks to 255 and prints as FF.
            sb.append(String.format(upperCase ? "%02X" : "%02x", b & 0xff));
        }
        return sb.toString();
    }
}
