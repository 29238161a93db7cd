/*
 * When the controller closes its commissioning link, releases the BLE connect resources.
 */
package com.calverex.sdk.matter.discover;

import com.calverex.sdk.matter.discover.ble.BleServiceConnectManager;
import com.calverex.smart.android.common.utils.L;

/** The BLE side of Matter commissioning. */
public enum BluetoothHelper {
    INSTANCE;

    /** The controller is done with the commissioning link. */
    public void onNotifyChipConnectionClosed(int connectionId) {
        L.i("thing_matter BluetoothHelper", "commissioning link closed: " + connectionId);
        // Stops the PASE session keeper.
        BleServiceConnectManager.INSTANCE.releaseConnectResource();
    }
}
