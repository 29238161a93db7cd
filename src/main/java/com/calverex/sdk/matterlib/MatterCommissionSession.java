/*
 * Drives one commissioning at a time through the commissioning controller from
 * ChipControllerManager. connectDevice fills a ConnectResult from the discovery, opens PASE and
 * arms a timeout. The shared events listener turns a good PASE into readDevice, whose reads settle
 * the result, and Connect answers the caller exactly once. commissionWifi, commissionThread and
 * commissionOnNetwork then run the controller's commissioning, whose NOC, info and completion
 * events go to the listener from setCompletionListener. notifyNodeReady later labels the node's
 * fabric.
 */
package com.calverex.sdk.matterlib;

import android.os.Handler;
import android.os.Looper;

import chip.devicecontroller.ChipClusters;
import chip.devicecontroller.ChipDeviceController;
import chip.devicecontroller.NetworkCredentials;
import chip.devicecontroller.model.ChipAttributePath;
import chip.devicecontroller.model.NodeState;

import com.calverex.sdk.matter.api.ConnectedDeviceCallback;
import com.calverex.sdk.matter.api.ICompletionListener;
import com.calverex.sdk.matter.clusters.MatterClustersOperate;
import com.calverex.sdk.matter.presenter.PaseConnectionKeeper;
import com.calverex.sdk.matter.presenter.ThingMatterDeviceConnectManager;
import com.calverex.sdk.matter.util.uuid.ThingMatterUUIDParser;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.sdk.ThingBaseSdk;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.bean.ConnectResult;
import com.calverex.smart.sdk.bean.DiscoveryResult;
import com.calverex.smart.sdk.bean.PASEParameters;
import com.calverex.smart.sdk.bean.UuidInfo;
import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Opens the PASE session to a discovered device (connectDevice), runs the controller's
 * commissioning of one node at a time on the commissioning controller (an existing PASE session
 * is kept alive meanwhile), and
 * hands its events to the completion listener: the NOC step, the device's commissioning info, and
 * the end, where a failure goes to onError.
 */
public final class MatterCommissionSession {
    public static final String TAG = "thing_matter MatterCommissionSession";
    /** The controller's commissioning ended in an error. */
    public static final String ERROR_COMMISSIONING = "3004";
    /** The PASE session failed (wrong PIN) or the device didn't answer in time. */
    public static final String ERROR_CONNECT = "3036";
    /** How long connectDevice waits for the device when the parameters give no timeout, in ms. */
    private static final long CONNECT_TIMEOUT = 60000;
    private static final MatterCommissionSession INSTANCE = new MatterCommissionSession();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read without a null check by the NOC, info and completion events, so it must be set before
     * any commissioning call.
     */
    private volatile ICompletionListener completionListener;
    /** The connect waiting for its PASE session. */
    private volatile Connect connecting;

    public static MatterCommissionSession getInstance() {
        return INSTANCE;
    }

    public void setCompletionListener(ICompletionListener listener) {
        completionListener = listener;
    }

    /** A device already on the network: PASE with its discriminator and PIN at its address. */
    public void commissionOnNetwork(long nodeId, String ip, int port, int discriminator, long pin) {
        // A null controller has already been reported to the completion listener by controller(),
        // so nothing more is done here.
        ChipDeviceController controller = controller();
        if (controller != null) {
            controller.pairDeviceWithAddress(nodeId, ip, port, discriminator, pin, null);
        }
    }

    /** The device of the node's PASE session joins the Thread network of the dataset (hex). */
    public void commissionThread(String datasetHex, long nodeId) {
        ChipDeviceController controller = controller();
        if (controller != null) {
            // When hexStringToBytes gives null, an empty dataset is sent.
            byte[] dataset = ThingMatterUUIDParser.hexStringToBytes(datasetHex);
            // The keeper gets the PASE session's pointer before commissionDevice starts, so that
            // session stays alive while the network step runs.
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
        // Reaches the node over an operational session on the home fabric; a failure is only
        // logged.
        ThingMatterDeviceConnectManager.INSTANCE.getConnectedDevicePointer(
                ChipControllerManager.getInstance().getFabricId(), nodeId, new ConnectedDeviceCallback() {
                    @Override
                    public void onDeviceConnected(long devicePointer) {
                        // The label is the app's display label from the package manager.
                        String label = ThingBaseSdk.getApplication().getApplicationInfo()
                                .loadLabel(ThingBaseSdk.getApplication().getPackageManager()).toString();
                        // Endpoint 0, where the Operational Credentials cluster sits;
                        // updateFabricLabel sets the label of the fabric this session runs on.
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

    /**
     * Opens the PASE session to the discovered device with the setup PIN: over its BLE connection,
     * or at its address on the network. Over that session the device tells its network (Wi-Fi,
     * Thread, or one it is on already) and, when it has Thing's cluster, its uuid; the rest comes
     * from the discovery and the gateway given. Answers the ConnectResult that commissioning takes,
     * or one error: 3036 for a wrong PIN or a device that doesn't answer within the timeout (ms).
     */
    public void connectDevice(PASEParameters params, IThingDataCallback<ConnectResult> callback) {
        DiscoveryResult found = params.getDiscoveryResult();
        ChipDeviceController controller = ChipControllerManager.getInstance().getController();
        if (controller == null) {
            // Fails before any state changes: connecting and any pending timeout stay as they
            // were.
            callback.onError("3005", "DeviceController is illegal");
            return;
        }
        ConnectResult result = new ConnectResult();
        // Maps by constant name, so the two DiscoveryType enums must share names; otherwise
        // valueOf throws IllegalArgumentException.
        result.discoveryType = ConnectResult.DiscoveryType.valueOf(found.discoveryType.name());
        result.nodeId = found.nodeId;
        result.gwId = params.getGwId();
        result.featureInfo = found.featureInfo;
        result.thingProductId = found.thingProductId;
        result.thingActive = found.thingActive;
        result.containTCAS = found.containTCAS;
        Connect connect = new Connect(controller, result, callback);
        // Only the newest Connect can be answered, because answer ignores a Connect that is no
        // longer in connecting.
        connecting = connect;
        // The timeout starts before PASE is requested; a timeout of 0 or less gives 60000 ms.
        handler.postDelayed(connect, params.getTimeout() > 0 ? params.getTimeout() : CONNECT_TIMEOUT);
        // Set before PASE is established so that onPairingComplete reaches this session's events.
        controller.setCompletionListener(events);
        if (found.discoveryType == DiscoveryResult.DiscoveryType.BLE) {
            // BLE: PASE runs over the discovery's existing BLE connection, and the address fields
            // stay unset.
            controller.establishPaseConnection(found.nodeId, found.bleResult.connectionId, params.getSetupPinCode());
        } else {
            // Otherwise the mDNS address and port are used for PASE and are also returned in the
            // result.
            result.ipAddress = found.mdnsResult.ipAddress;
            result.port = found.mdnsResult.port;
            controller.establishPaseConnection(found.nodeId, result.ipAddress, result.port, params.getSetupPinCode());
        }
    }

    /** Reads the device's network features, then its uuid on Thing's cluster, which only Thing's devices have. */
    private void readDevice(Connect connect) {
        ConnectResult result = connect.result;
        // Pointer to the device still in its PASE session, used for both reads.
        long pointer = connect.controller.getDeviceBeingCommissionedPointer(result.nodeId);
        MatterClustersOperate.readAttributes(pointer, path(ChipDeviceController.NETWORK_COMMISSIONING, 0xFFFC), false,
                new IThingDataCallback<NodeState>() {
                    @Override
                    public void onSuccess(NodeState state) {
                        // Feature map bits: bit 1 (value 2) means Thread and is checked first, bit
                        // 0 (value 1) means Wi-Fi, and otherwise the device is already on a
                        // network. For example, 3 gives THREAD and 4 gives ON_NETWORK.
                        long features = ((Number) MatterClustersOperate.valueOf(state, 0,
                                ChipDeviceController.NETWORK_COMMISSIONING, 0xFFFC)).longValue();
                        result.typeEnum = (features & 2) != 0 ? MatterDeviceTypeEnum.THREAD
                                : (features & 1) != 0 ? MatterDeviceTypeEnum.WIFI : MatterDeviceTypeEnum.ON_NETWORK;
                        MatterClustersOperate.readAttributes(pointer, path(MatterClustersOperate.THING_CLUSTER,
                                MatterClustersOperate.ATTR_UUID), false, new IThingDataCallback<NodeState>() {
                            @Override
                            public void onSuccess(NodeState thing) {
                                // The uuid bytes pass through hex text to the parser; a uuid it
                                // can't parse leaves uuid null while isThingMatter is still set.
                                UuidInfo info = ThingMatterUUIDParser.INSTANCE.parseUuidInfo(ByteUtils.bytesToString((byte[])
                                        MatterClustersOperate.valueOf(thing, 0, MatterClustersOperate.THING_CLUSTER,
                                                MatterClustersOperate.ATTR_UUID)));
                                result.isThingMatter = true;
                                result.uuid = info == null ? null : info.uuid;
                                connect.answer(null, null);
                            }

                            @Override
                            public void onError(String errorCode, String errorMessage) {
                                // A failed uuid read still answers success, leaving isThingMatter
                                // and uuid unset.
                                connect.answer(null, null);
                            }
                        });
                    }

                    @Override
                    public void onError(String errorCode, String errorMessage) {
                        // Only a failed feature read fails the connect, and it does so with the
                        // read's own code.
                        connect.answer(errorCode, errorMessage);
                    }
                });
    }

    private static ArrayList<ChipAttributePath> path(long clusterId, long attributeId) {
        // Endpoint 0, in a mutable list because readAttributes takes an ArrayList.
        return new ArrayList<>(Collections.singletonList(ChipAttributePath.newInstance(0, clusterId, attributeId)));
    }

    /** The commissioning controller, listened to by this session; a missing one fails the attempt. */
    private ChipDeviceController controller() {
        ChipDeviceController controller = ChipControllerManager.getInstance().getController();
        if (controller == null) {
            ICompletionListener listener = completionListener;
            if (listener != null) {
                // Without a listener the failure is silent, and the caller just gets null.
                listener.onError("3005", "DeviceController is illegal");
            }
            return null;
        }
        controller.setCompletionListener(events);
        return controller;
    }

    /**
     * One listener serves both phases: the PASE result goes to the pending Connect, and
     * commissioning events go to completionListener.
     */
    private final ChipDeviceController.CompletionListener events = new ChipDeviceController.CompletionListener() {
        @Override
        public void onPairingComplete(long errorCode) {
            Connect connect = connecting;
            // No connect is pending, for example because it already timed out or was answered, so
            // the event is dropped.
            if (connect == null) {
                return;
            } else if (errorCode == 0) {
                readDevice(connect);
            } else {
                // Example: errorCode 50 becomes the message "PASE session failed: 0x32".
                connect.answer(ERROR_CONNECT, "PASE session failed: 0x" + Long.toHexString(errorCode));
            }
        }

        @Override
        public void onReadCommissioningInfo(int vendorId, int productId, int wifiEndpointId, int threadEndpointId) {
            completionListener.onReadCommissioningInfo(vendorId, productId, wifiEndpointId, threadEndpointId);
        }

        @Override
        public void onCommissioningStatusUpdate(long nodeId, String stage, long errorCode) {
            L.i(TAG, "stage " + stage + " of " + Long.toHexString(nodeId) + ": " + errorCode);
            // Only a successful SendNOC stage is forwarded; other stages, and failed ones, are
            // only logged.
            if ("SendNOC".equals(stage) && errorCode == 0) {
                completionListener.onSendNOC(nodeId);
            }
        }

        @Override
        public void onCommissioningComplete(long nodeId, long errorCode) {
            if (errorCode == 0) {
                completionListener.onCommissioningComplete(nodeId, 0);
            } else {
                // Any nonzero code maps to 3004, with the controller's code kept in hex in the
                // message.
                completionListener.onError(ERROR_COMMISSIONING, "Commissioning failed: 0x" + Long.toHexString(errorCode));
            }
        }
    };

    /** A connect's caller, answered once: by the device's answers, or by the timeout (run). */
    private final class Connect implements Runnable {
        final ChipDeviceController controller;
        final ConnectResult result;
        final IThingDataCallback<ConnectResult> callback;

        Connect(ChipDeviceController controller, ConnectResult result, IThingDataCallback<ConnectResult> callback) {
            this.controller = controller;
            this.result = result;
            this.callback = callback;
        }

        @Override
        public void run() {
            // On timeout the controller abandons the attempt for this node before the caller gets
            // 3036.
            controller.stopDevicePairing(result.nodeId);
            answer(ERROR_CONNECT, "connect device failed.");
        }

        /** The result, or the error when there is a code. */
        void answer(String errorCode, String errorMessage) {
            // Whichever comes first, the timeout or a device answer, wins; later calls return
            // here, as do calls on a Connect replaced by a newer connectDevice.
            if (connecting != this) {
                return;
            }
            connecting = null;
            // Cancels the timeout so that it can't answer again after a device answer.
            handler.removeCallbacks(this);
            if (errorCode == null) {
                callback.onSuccess(result);
            } else {
                callback.onError(errorCode, errorMessage);
            }
        }
    }
}
