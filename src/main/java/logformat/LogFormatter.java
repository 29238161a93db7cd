/*
 * Appends four strings in order to the given builder and returns that same builder for chaining; a
 * null argument appends "null".
 */
package logformat;

/** Shared helper for log lines built from label and value pairs. */
public final class LogFormatter {
    private LogFormatter() {
    }

    public static StringBuilder appendLogPairs(StringBuilder sb, String a, String b, String c, String d) {
        return sb.append(a).append(b).append(c).append(d);
    }
}
