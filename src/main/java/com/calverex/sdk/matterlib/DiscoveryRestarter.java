/*
 * Only a holder for the callback type of a discovery restart; its private constructor prevents
 * instances.
 */
package com.calverex.sdk.matterlib;

/** Restarts mDNS discovery of the operational devices. */
public final class DiscoveryRestarter {
    private DiscoveryRestarter() {
    }

    public interface Callback {
        /** Discovery has stopped and started again. */
        void onRestarted();
    }
}
