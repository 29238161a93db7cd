/*
 * Releases the commissioning session by stopping its keeper.
 */
package com.calverex.sdk.matter.discover.ble;

import com.calverex.sdk.matter.presenter.PaseConnectionKeeper;

/** What keeps a device's commissioning (PASE) session open. */
public enum BleServiceConnectManager {
    INSTANCE;

    /** The session is no longer kept alive. */
    public void releaseConnectResource() {
        PaseConnectionKeeper.INSTANCE.stopKeeper();
    }
}
