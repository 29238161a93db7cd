/*
 * Static helpers: g and h build raw HashMaps with one or two entries, and k and m append a value
 * to a prefix and log the result through l. l finds the SDK logger by name on the current thread's
 * context class loader and calls its static i method reflectively, so the call works whichever
 * loader defined this class.
 */
package kotlin.text;

import java.util.HashMap;

/** Shared helpers for small parameter maps and log lines. */
public abstract class a_2 {
    public static HashMap g(String key, Object value) {
        HashMap map = new HashMap();
        map.put(key, value);
        return map;
    }

    public static HashMap h(String key1, Object value1, String key2, Object value2) {
        // h builds on g, so if both keys are the same the second value wins, leaving a map of size
        // 1.
        HashMap map = g(key1, value1);
        map.put(key2, value2);
        return map;
    }

    public static void k(String prefix, int value, String tag) {
        l(tag, new StringBuilder(prefix).append(value).toString());
    }

    /**
     * Logs through the SDK's L as the running app loaded it: a host may load kotlin.* classes
     * with another class loader than the app's (Robolectric does), so L is looked up by name.
     */
    public static void l(String tag, String msg) {
        try {
            Class.forName("com.calverex.smart.android.common.utils.L", true, Thread.currentThread().getContextClassLoader())
                    .getMethod("i", String.class, String.class).invoke(null, tag, msg);
        } catch (ReflectiveOperationException e) {
            // Any lookup or invocation failure, including an exception thrown by i itself, reaches
            // the caller as an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    public static void m(String prefix, String value, String tag) {
        l(tag, new StringBuilder(prefix).append(value).toString());
    }
}
