// Stand-in for Fresco's preconditions: d(x, message) is checkNotNull.
package com.facebook.common.internal;

public class Preconditions {
    public static <T> T d(T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }
}
