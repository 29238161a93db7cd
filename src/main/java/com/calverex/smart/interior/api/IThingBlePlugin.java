/*
 * Plugin interface giving access to the SDK's BLE manager and to a beacon manager. The beacon
 * manager only takes the current list of beacon meshes.
 */
package com.calverex.smart.interior.api;

import com.calverex.smart.android.ble.IThingBleManager;
import com.calverex.smart.sdk.bean.BlueMeshBean;

import java.util.List;

public interface IThingBlePlugin {
    IThingBeaconManager getThingBeaconManager();

    IThingBleManager getThingBleManager();

    /** The beacon meshes that the BLE layer listens to. */
    interface IThingBeaconManager {
        /**
         * Passes the whole list in one call.
         */
        void updateBeaconMesh(List<BlueMeshBean> beacons);
    }
}
