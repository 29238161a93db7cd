/*
 * Receives commissioning-session events for one ThingCommissionMatterDevice and moves it to its
 * next step. onSendNOC marks pair step 3 and, for isThingMatter results, writes ACL entries.
 * onCommissioningComplete runs the vendor-id check and then cloud activation. Errors go to the
 * device's fail path. onReadCommissioningInfo copies the vendor and product ids onto the device
 * and into the shared RecordPairLog, where activation later reads them.
 */
package com.calverex.sdk.matterlib;

import chip.devicecontroller.ChipDeviceController;

import com.calverex.sdk.matter.activator.SetupPayload;
import com.calverex.sdk.matter.api.ICompletionListener;
import com.calverex.sdk.matter.discover.BluetoothHelper;
import com.calverex.sdk.matter.util.CertifiedUtil;
import com.calverex.sdk.matter.util.RecordPairLog;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.sdk.api.MatterActivatorExtCallback;

public class CommissioningCompletionListener implements ICompletionListener {
    private final ThingCommissionMatterDevice device;
    public CommissioningCompletionListener(ThingCommissionMatterDevice device) {
        this.device = device;
    }
    /**
     * Without a controller the pairing fails with 3005 and nothing else runs here. Otherwise step
     * 3 is published to ActivatorStatus and, when the callback supports it, to the extended status
     * update.
     */
    @Override
    public void onSendNOC(long nodeId) {
        ChipDeviceController controller = ChipControllerManager.getInstance().getController();
        if (controller == null) {
            device.onPairFailed("3005", "DeviceController is illegal");
        } else {
            ActivatorStatus.pairStep = "3";
            if (device.activatorCallback instanceof MatterActivatorExtCallback) {
                ((MatterActivatorExtCallback) device.activatorCallback).onCommissioningStatusUpdate(3);
            }
            long devicePointer = controller
                    .getDeviceBeingCommissionedPointer(nodeId);
            String gwId = device.connectResult.gwId;
            // Only isThingMatter results get ACL entries. checkAclForDevice receives the
            // commissioning device pointer, not nodeId, and keeps local connection disabled until
            // the ACL write succeeds.
            if (device.commissioningParams.getConnectResult().isThingMatter) {
                device.checkAclForDevice(devicePointer, gwId);
            }
        }
    }

    @Override
    public void onCommissioningComplete(long nodeId, int code) {
        L.i("thing_matter_pair ", "The commissioning complete " + nodeId);
        CertifiedUtil.recordStep(ThingCommissionMatterDevice.TAG, "onCommissioningComplete");
        BluetoothHelper.INSTANCE.onNotifyChipConnectionClosed(0);
        // checkVidForOldDeviceCompat calls back with an empty string or an error text, and
        // handleCheckVidMsg only logs that text. Cloud activation therefore starts even if the
        // fabric read failed.
        device.checkVidForOldDeviceCompat(nodeId,
                msg -> handleCheckVidMsg(nodeId, msg));
    }

    private void handleCheckVidMsg(long nodeId, String msg) {
        L.i(ThingCommissionMatterDevice.TAG, "checkVidForOldDeviceCompat msg:" + msg);
        device.cloudActiveDevice(nodeId);
    }

    @Override
    public void onError(String errorCode, String errorMsg) {
        device.recordPairFailLog(errorCode, errorMsg);
        device.onPairFailed(errorCode, errorMsg);
    }

    /**
     * An attestation failure is only forwarded to the activator callback; this listener does not
     * fail or release the pairing here.
     */
    @Override
    public void onDeviceAttestationFailed(long nodeId, long errorCode, int code) {
        if (device.activatorCallback != null) {
            device.activatorCallback.onDeviceAttestationFailed(nodeId, errorCode, code);
        }
    }

    @Override
    public void onReadCommissioningInfo(int vendorId, int productId,
                                        int wifiEndPointId, int threadEndPointId) {
        L.i(ThingCommissionMatterDevice.TAG, "onReadCommissioningInfo() called with:"
                + " vendorId = [" + vendorId + "],"
                + " productId = [" + productId + "],"
                + " wifiEndpointId = [" + wifiEndPointId + "],"
                + " threadEndpointId = [" + threadEndPointId + "]");
        // activateDevice and the Thread gateway bind read these fields, so activation uses
        // whatever this callback last stored, or zero if it never ran.
        device.vendorId = vendorId;
        device.productId = productId;
        String vendorIdStr = Integer.toString(vendorId);
        String productIdStr = Integer.toString(device.productId);
        RecordPairLog recordPairLog = RecordPairLog.INSTANCE;
        recordPairLog.vendorId = vendorIdStr;
        recordPairLog.productId = productIdStr;

        // The discriminator goes into the log only when both the payload and its discriminator
        // exist; otherwise the log field is left as it was.
        SetupPayload setupPayload = device.setupPayload;
        if (setupPayload != null) {
            SetupPayload.Discriminator discriminator = setupPayload.discriminator;
            if (discriminator != null) {
                recordPairLog.discriminator = discriminator.value;
            }
        }
    }

}
