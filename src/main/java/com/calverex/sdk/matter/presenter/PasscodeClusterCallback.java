/*
 * Confirms that a node answers on its operational session before the cloud's passcode for a
 * multi-fabric window is returned to the caller. The General Commissioning breadcrumb is read only
 * as a round trip, and its value is ignored. answer takes the pending callback from the device and
 * clears it, so the caller hears exactly once.
 */
package com.calverex.sdk.matter.presenter;

import chip.devicecontroller.ChipClusters;

import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.api.IThingMatterMultipleFabricDevice;

/**
 * Answers the cloud's passcode to the caller of getMultipleFabricPasscode once the device answers
 * on its operational session: 3036 when it can't be reached, 3037 when it doesn't answer.
 */
public class PasscodeClusterCallback implements ChipClusterHelper.ClusterCallback<ChipClusters.GeneralCommissioningCluster> {
    private final ThingMatterMultipleFabricDevice device;
    private final IThingMatterMultipleFabricDevice.MultipleFabricPasscode passcode;

    public PasscodeClusterCallback(ThingMatterMultipleFabricDevice device,
                                   IThingMatterMultipleFabricDevice.MultipleFabricPasscode passcode) {
        this.device = device;
        this.passcode = passcode;
    }

    @Override
    public void onCluster(ChipClusters.GeneralCommissioningCluster cluster) {
        if (cluster == null) {
            answer(null, "3036", "Connect failed.");
            return;
        }
        // The breadcrumb value is not used; a successful read only shows that the session answers.
        cluster.readBreadcrumbAttribute(new ChipClusters.LongAttributeCallback() {
            @Override
            public void onSuccess(long breadcrumb) {
                answer(passcode, null, null);
            }

            @Override
            public void onError(Exception error) {
                answer(null, "3037", "read general commissioning failed: " + error);
            }
        });
    }

    private void answer(IThingMatterMultipleFabricDevice.MultipleFabricPasscode result, String code, String message) {
        IThingDataCallback<IThingMatterMultipleFabricDevice.MultipleFabricPasscode> callback = device.getPasscodeDataCallback();
        // Nothing is sent when the request was already answered or nobody is waiting.
        if (callback == null) {
            return;
        }
        // Cleared before calling out, so a second answer for the same request finds no callback.
        device.clearPasscodeDataCallback();
        if (result != null) {
            callback.onSuccess(result);
        } else {
            callback.onError(code, message);
        }
    }
}
