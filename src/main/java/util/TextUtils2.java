/*
 * Static string helpers: builders seeded with one start string or with several parts in order, and
 * plain concatenations of two or three strings.
 */
package util;

/** String building shared by the dp values and the SDK's log lines. */
public final class TextUtils2 {
    private TextUtils2() {
    }

    public static StringBuilder builder(String start) {
        return new StringBuilder(start);
    }

    public static StringBuilder startBuilder(String... parts) {
        StringBuilder sb = new StringBuilder();
        // No parts gives an empty builder; a null part appends "null".
        for (String part : parts) {
            sb.append(part);
        }
        return sb;
    }

    public static String appendAndBuild(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    /**
     * Gives the same result as concat; a null operand becomes "null", so join2(null, "x") is
     * "nullx".
     */
    public static String join2(String a, String b) {
        return a + b;
    }

    public static String join3(String a, String b, String c) {
        return a + b + c;
    }
}
