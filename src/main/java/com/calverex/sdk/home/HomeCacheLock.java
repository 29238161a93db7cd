/*
 * Holds no state, and no instance can be made; its class object serves as the lock.
 */
package com.calverex.sdk.home;

/** The monitor that the home caches' singletons are made under. */
public final class HomeCacheLock {
    private HomeCacheLock() {
    }
}
