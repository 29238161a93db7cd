// Stand-in for Fresco's object helpers: a(x, y) is equal.
package com.facebook.common.internal;

public class Objects {
    public static boolean a(Object a, Object b) {
        return java.util.Objects.equals(a, b);
    }
}
