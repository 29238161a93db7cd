package com.calverex.sdk.matterlib;

import chip.devicecontroller.ChipClusters;
import chip.devicecontroller.ChipDeviceController;
import chip.devicecontroller.NetworkCredentials;

import com.calverex.sdk.matter.api.ConnectedDeviceCallback;
import com.calverex.sdk.matter.api.ICompletionListener;
import com.calverex.sdk.matter.presenter.PaseConnectionKeeper;
import com.calverex.sdk.matter.presenter.ThingMatterDeviceConnectManager;
import com.calverex.sdk.matter.util.uuid.ThingMatterUUIDParser;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.sdk.ThingBaseSdk;

/**
 * Runs the controller's commissioning of one node at a time on the commissioning controller (an
 * existing PASE session is kept alive meanwhile), and
 * hands its events to the completion listener: the NOC step, the device's commissioning info, and
 * the end, where a failure goes to onError.
 */
public final class MatterCommissionSession {
    public static final String TAG = "thing_matter MatterCommissionSession";
    /** The controller's commissioning ended in an error. */
    public static final String ERROR_COMMISSIONING = "3004";
    private static final MatterCommissionSession INSTANCE = new MatterCommissionSession();
    private volatile ICompletionListener completionListener;

    public static MatterCommissionSession getInstance() {
        return INSTANCE;
    }

    public void setCompletionListener(ICompletionListener listener) {
        completionListener = listener;
    }

    /** A device already on the network: PASE with its discriminator and PIN at its address. */
    public void commissionOnNetwork(long nodeId, String ip, int port, int discriminator, long pin) {
        ChipDeviceController controller = controller();
        if (controller != null) {
            controller.pairDeviceWithAddress(nodeId, ip, port, discriminator, pin, null);
        }
    }

    /** The device of the node's PASE session joins the Thread network of the dataset (hex). */
    public void commissionThread(String datasetHex, long nodeId) {
        ChipDeviceController controller = controller();
        if (controller != null) {
            byte[] dataset = ThingMatterUUIDParser.hexStringToBytes(datasetHex);
            PaseConnectionKeeper.INSTANCE.startKeeper(controller.getDeviceBeingCommissionedPointer(nodeId));
            controller.commissionDevice(nodeId, null,
                    NetworkCredentials.forThread(new NetworkCredentials.ThreadCredentials(dataset == null ? new byte[0] : dataset)));
        }
    }

    /** The device of the node's PASE session joins the Wi-Fi network. */
    public void commissionWifi(String ssid, String password, long nodeId) {
        ChipDeviceController controller = controller();
        if (controller != null) {
            PaseConnectionKeeper.INSTANCE.startKeeper(controller.getDeviceBeingCommissionedPointer(nodeId));
            controller.commissionDevice(nodeId, null,
                    NetworkCredentials.forWiFi(new NetworkCredentials.WiFiCredentials(ssid, password)));
        }
    }

    /** The node is online on the home's fabric: it gets the app's name as its fabric label. */
    public void notifyNodeReady(long nodeId) {
        ThingMatterDeviceConnectManager.INSTANCE.getConnectedDevicePointer(
                ChipControllerManager.getInstance().getFabricId(), nodeId, new ConnectedDeviceCallback() {
                    @Override
                    public void onDeviceConnected(long devicePointer) {
                        String label = ThingBaseSdk.getApplication().getApplicationInfo()
                                .loadLabel(ThingBaseSdk.getApplication().getPackageManager()).toString();
                        new ChipClusters.OperationalCredentialsCluster(devicePointer, 0).updateFabricLabel(
                                new ChipClusters.DefaultClusterCallback() {
                                    @Override
                                    public void onSuccess() {
                                        L.i(TAG, "fabric label set on " + Long.toHexString(nodeId));
                                    }

                                    @Override
                                    public void onError(Exception error) {
                                        L.w(TAG, "fabric label not set on " + Long.toHexString(nodeId) + ": " + error);
                                    }
                                }, label);
                    }

                    @Override
                    public void onConnectionFailure(long id, String error) {
                        L.w(TAG, "node " + Long.toHexString(nodeId) + " not reachable: " + error);
                    }
                });
    }

    /** The commissioning controller, listened to by this session; a missing one fails the attempt. */
    private ChipDeviceController controller() {
        ChipDeviceController controller = ChipControllerManager.getInstance().getController();
        ICompletionListener listener = completionListener;
        if (controller == null) {
            if (listener != null) {
                listener.onError("3005", "DeviceController is illegal");
            }
            return null;
        }
        controller.setCompletionListener(new ChipDeviceController.CompletionListener() {
            @Override
            public void onReadCommissioningInfo(int vendorId, int productId, int wifiEndpointId, int threadEndpointId) {
                listener.onReadCommissioningInfo(vendorId, productId, wifiEndpointId, threadEndpointId);
            }

            @Override
            public void onCommissioningStatusUpdate(long nodeId, String stage, long errorCode) {
                L.i(TAG, "stage " + stage + " of " + Long.toHexString(nodeId) + ": " + errorCode);
                if ("SendNOC".equals(stage) && errorCode == 0) {
                    listener.onSendNOC(nodeId);
                }
            }

            @Override
            public void onCommissioningComplete(long nodeId, long errorCode) {
                if (errorCode == 0) {
                    listener.onCommissioningComplete(nodeId, 0);
                } else {
                    listener.onError(ERROR_COMMISSIONING, "Commissioning failed: 0x" + Long.toHexString(errorCode));
                }
            }
        });
        return controller;
    }
}
