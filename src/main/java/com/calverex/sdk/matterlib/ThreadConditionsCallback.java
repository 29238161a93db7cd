/*
 * Decides how a Thread pairing continues once fetchThreadPairConditions has gathered its
 * conditions. It stores the conditions on the device and copies the attach-to-Matter flag from the
 * parameters. Then, depending on whether the device is Thread-BLE, already BLE-activated, found by
 * BLE, cloud activated and in the same space, it commissions through handleThreadConditions
 * (sometimes setting useATM), activates over BLE first through startThreadBleCommissioning, or
 * cancels and fails. An error while gathering the conditions also cancels and fails.
 */
package com.calverex.sdk.matterlib;

import android.text.TextUtils;

import com.calverex.sdk.matter.model.bean.ThreadPairConditions;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.home.sdk.callback.IThingResultCallback;

public class ThreadConditionsCallback implements IThingResultCallback<ThreadPairConditions> {

    public final ThingCommissionMatterDevice device;

    public ThreadConditionsCallback(ThingCommissionMatterDevice device) {
        this.device = device;
    }

    @Override
    public void onSuccess(ThreadPairConditions pairConditions) {
        L.i(ThingCommissionMatterDevice.TAG, "fetchThreadPairConditions success : " + pairConditions);
        // Stored first so that the fail path and the gateway bind can read the cloud devId from
        // these conditions.
        device.threadPairConditions = pairConditions;
        pairConditions.isAttachToMatter = device.commissioningParams.isAttachToMatter();
        boolean isThreadBle = pairConditions.isThreadBle;
        boolean isBleActivated = pairConditions.isBleActivated;
        if (isThreadBle && isBleActivated) {
            if (pairConditions.isFoundByBle) {
                L.i(ThingCommissionMatterDevice.TAG, " ble channel, thread ble already bind, isAttachToMatter: "
                        + pairConditions.isAttachToMatter + ","
                        + "forGwSupportThread:"
                        + pairConditions.isGwSupportThread + ","
                        + "gwId: " + pairConditions.gwId);
                // Over BLE, an already activated device continues only in the attach flow, and
                // then only with a Thread-capable gateway and a same-space activation, which sets
                // useATM.
                if (pairConditions.isAttachToMatter) {
                    if (pairConditions.isGwSupportThread && pairConditions.isSameSpaceBleActivated()) {
                        pairConditions.useATM = true;
                        device.handleThreadConditions(pairConditions);
                    } else {
                        // Fails with 5006 when a gateway id is set and 5002 when it is empty.
                        String code =
                                !TextUtils.isEmpty(pairConditions.gwId) ? "5006" : "5002";
                        device.cleanupAndFail(code, "The device is already bind,"
                                + "start attachToMatter,"
                                + "but gw not available ，devId = " + pairConditions.sameSpaceDeviceDevId);
                    }
                } else {
                    device.cleanupAndFail("5002", "The device is already bind, "
                            + "and not attachToMatter flow");
                }
            } else { // mdns channel
                // On the mDNS route, a cloud-activated device is commissioned unless it is
                // activated in the same space. A device without cloud activation needs either a
                // same-space activation with a Thread-capable gateway, which sets useATM, or no
                // gateway at all.
                if (pairConditions.isThingCloudActivated) {
                    if (pairConditions.isSameSpaceBleActivated()) {
                        device.cleanupAndFail("5002",
                                "Same space,The device ble & thread is already bind:");
                    } else {
                        device.handleThreadConditions(pairConditions);
                    }
                } else {
                    if (pairConditions.isSameSpaceBleActivated()) {
                        if (pairConditions.isGwSupportThread) {
                            pairConditions.useATM = true;
                            device.handleThreadConditions(pairConditions);
                        } else {
                            device.cleanupAndFail("5002",
                                    "Same space,The device ble cloud is already bind:");
                        }
                    } else {
                        if (TextUtils.isEmpty(pairConditions.gwId)) {
                            device.handleThreadConditions(pairConditions);
                        } else {
                            device.cleanupAndFail("5002",
                                    "The device ble cloud is already bind:");
                        }
                    }
                }
            }
        } else if (isThreadBle) {
            // Thread-BLE but not yet activated. BLE-found devices take the new flow when there is
            // no gateway or the gateway supports Thread. mDNS-found devices need a Thread-capable
            // gateway, no cloud activation and fetched network info. For example, a BLE-found
            // device with an empty gwId gives bleChannelNewFlow true.
            boolean bleChannelNewFlow = pairConditions.isFoundByBle
                    && (TextUtils.isEmpty(pairConditions.gwId)
                    || pairConditions.isGwSupportThread);
            boolean mdnsChannelNewFlow = !pairConditions.isFoundByBle
                    && pairConditions.isGwSupportThread
                    && !pairConditions.isThingCloudActivated
                    && pairConditions.networkInfoBean != null;
            L.i(ThingCommissionMatterDevice.TAG, "prepareForThreadCommissioning:"
                    + " bleChannelNewFlow: " + bleChannelNewFlow
                    + ", mdnsChannelNewFlow: " + mdnsChannelNewFlow);

            if (bleChannelNewFlow || mdnsChannelNewFlow) {
                long spaceId = device.commissioningParams.getSpaceId();
                // Cloud activation and the BLE auth run first, and NetworkInfoCallback receives
                // their outcome together with these conditions and the space id.
                device.startThreadBleCommissioning(spaceId,
                        new NetworkInfoCallback(this, pairConditions, spaceId));
            } else {
                device.handleThreadConditions(pairConditions);
            }
        } else {
            // Devices that are not Thread-BLE skip every activation check and commission straight
            // away.
            device.handleThreadConditions(pairConditions);
        }
    }

    @Override
    public void onError(String errorCode, String errorMessage) {
        L.e(ThingCommissionMatterDevice.TAG, "fetchThreadPairConditions onError: " + errorCode + " : " + errorMessage);
        // Errors go through cleanupAndFail, so pairing on the node is cancelled before the failure
        // is reported.
        device.cleanupAndFail(errorCode, errorMessage);
    }
}
