/*
 * Formats colour channels as zero-padded lowercase hex with a fixed locale, so the digits never
 * depend on the device's language.
 */
package color;

import java.util.Locale;

/** Hex digits of the colour strings that light dps send. */
public final class ColorUtils {
    private ColorUtils() {
    }

    /** An hsv channel (0-1000, hue 0-360) as 4 hex digits. */
    public static String toHexHsv(int value) {
        // For example, hue 360 gives "0168" and 1000 gives "03e8".
        return String.format(Locale.ROOT, "%04x", value);
    }

    /** An 8-bit channel as 2 hex digits. */
    public static String toHexChannel(int value) {
        return String.format(Locale.ROOT, "%02x", value);
    }
}
