/*
 * Result callback for the cloud's BLE activation of a Thread device. On success it logs the new
 * device id and space, then hands the pairing conditions back to the outer callback's device so
 * pairing continues. On error it ends pairing through that device's cleanupAndFail.
 */
package com.calverex.sdk.matterlib;

import com.calverex.sdk.matter.model.bean.ThreadPairConditions;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.sdk.api.IResultCallback;

/** Once the Thread device is activated over BLE in the cloud, commissions it onto the gateway's network. */
public class NetworkInfoCallback implements IResultCallback {
    private final ThreadConditionsCallback outer;
    private final ThreadPairConditions conditions;
    private final long spaceId;

    public NetworkInfoCallback(ThreadConditionsCallback outer, ThreadPairConditions conditions, long spaceId) {
        this.outer = outer;
        this.conditions = conditions;
        this.spaceId = spaceId;
    }

    @Override
    public void onSuccess() {
        L.i(ThingCommissionMatterDevice.TAG, "BLE activated in space " + spaceId + ": " + conditions.cloudNewDeviceDevId);
        // The conditions object given at construction is passed on, with the cloud's new device id
        // in it.
        outer.device.handleThreadConditions(conditions);
    }

    @Override
    public void onError(String code, String error) {
        // The cloud's code and message are passed on unchanged.
        outer.device.cleanupAndFail(code, error);
    }
}
