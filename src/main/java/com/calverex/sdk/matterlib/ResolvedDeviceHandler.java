/*
 * Single shared instance: when an operational mDNS name resolves, it asks
 * ThingMatterDeviceConnectManager to connect to the device with that name.
 */
package com.calverex.sdk.matterlib;

import com.calverex.sdk.matter.presenter.ThingMatterDeviceConnectManager;

/** Reconnects an operational device once mDNS has resolved it again. */
public final class ResolvedDeviceHandler {
    private static final ResolvedDeviceHandler INSTANCE = new ResolvedDeviceHandler();

    public static ResolvedDeviceHandler getInstance() {
        return INSTANCE;
    }

    public void onResolved(String operationalName) {
        ThingMatterDeviceConnectManager.INSTANCE.connect(operationalName);
    }
}
