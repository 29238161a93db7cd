/*
 * Sends Matter-support calls to a registered IMatterBridge and runs single BLE request/response
 * exchanges with a device. connectDevice forwards to the bridge and sets waitingCommissioning when
 * the bridge asks the app to commission. sendCommissioningComplete and sendCommissioningError
 * forward only while that flag is set, and every end of a connection clears the flag and the
 * listener list. startTransfer registers bleDataListener and arms a timeout on handler; the first
 * matching frame or the timeout ends the exchange through completeTransfer or finishTransfer,
 * which report once and unregister. The two Thread-attach methods publish a request and then wait
 * for a reply under a fixed command header.
 */
package com.calverex.sdk.matterlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.calverex.sdk.core.PluginManager;
import com.calverex.sdk.matter.activator.IMatterBridge;
import com.calverex.sdk.matter.activator.IMatterSupport;
import com.calverex.sdk.matter.api.IMatterSupportCallback;
import com.calverex.sdk.matter.bean.CommissionInfo;
import com.calverex.smart.android.ble.IThingBleManager;
import com.calverex.smart.android.ble.api.OnBleDataTransferListener;
import com.calverex.smart.android.ble.builder.BleConnectBuilder;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.interior.api.IThingBlePlugin;
import com.calverex.smart.sdk.api.IResultCallback;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.bean.ConnectDeviceBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MatterSupportManager implements IMatterSupport {
    public static final String TAG = "ThingMatterSupport";
    public static final MatterSupportManager INSTANCE = new MatterSupportManager();

    public IMatterBridge bridge;

    /**
     * State of the one transfer in progress; each startTransfer overwrites it, replacing an
     * earlier callback without notifying it.
     */
    public BleTransferCallback callback;
    public String deviceId;
    public int commandHeader;
    /**
     * True only between onRequestAppCommission and the next finish, failure, complete or error
     * call.
     */
    public boolean waitingCommissioning = false;
    public final List<MatterSupportListener> listeners = new ArrayList<>();
    /**
     * Frame layout: byte 0 is the command id, compared unsigned with commandHeader; byte 1 is the
     * payload length; the payload starts at index 2. For example, with header 9, {0x09, 0x01,
     * 0x01} yields {0x01}, while {0x09, 0x05, 0x01} claims 5 bytes with only 1 present and
     * completes with an empty array. Frames shorter than 2 bytes or with another id are ignored,
     * and the transfer keeps waiting.
     */
    public final OnBleDataTransferListener bleDataListener = new OnBleDataTransferListener() {
        @Override
        public void onReceive(byte[] bytes) {
            if (bytes.length < 2) {
                return;
            }

            try {
                int commandId = (bytes[0] & 0xFF);
                if (commandId == commandHeader) {
                    int dataLen = (bytes[1] & 0xFF);
                    if (dataLen > 0 && dataLen <= bytes.length - 2) {
                        byte[] value = new byte[dataLen];
                        System.arraycopy(bytes, 2, value, 0, dataLen);
                        completeTransfer(value);
                    } else {
                        completeTransfer(new byte[0]);
                    }
                }
            } catch (Throwable t) {

            }
        }
    };

    /**
     * Holds only the transfer timeout; removeCallbacksAndMessages(null) on it clears everything
     * posted here.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** The BLE connect's timeout, apart from the transfer's, so neither cancels the other. */
    public final Handler bleHandler = new Handler(Looper.getMainLooper());

    public static MatterSupportManager getInstance() {
        return INSTANCE;
    }

    /**
     * Forwarded only while commissioning is awaited and a bridge exists; the bridge's result is
     * only logged. The flag and the listeners are cleared either way, without notifying the
     * listeners.
     */
    public void sendCommissioningError(String code) {
        L.d(TAG, "sendCommissioningError: "
                + " isWaitingCommissioning: " + waitingCommissioning
                + "," + "code: " + code);
        if (waitingCommissioning) {
            if (bridge != null) {
                bridge.sendCommissioningError(code, new IResultCallback() {
                    @Override
                    public void onError(String code, String error) {
                        L.i(TAG, "onError() called with: code = [" + code + "], error = [" + error + "]");
                    }

                    @Override
                    public void onSuccess() {
                        L.d(TAG, "onSuccess: ");
                    }
                });

            }
        }
        waitingCommissioning = false;
        listeners.clear();
    }

    /**
     * Looked up on every call and null when the BLE plugin is unavailable, so callers must check
     * it.
     */
    public final IThingBleManager getBleManager() {
        IThingBlePlugin blePlugin = PluginManager.service(IThingBlePlugin.class);
        if (blePlugin != null) {
            return blePlugin.getThingBleManager();
        }
        return null;
    }

    /**
     * Without a bridge this returns and never calls the callback. The wrapper notifies and clears
     * the listeners before the caller's onFinish or onFail runs; the callback must not be null.
     */
    public void connectDevice(Context context, ConnectDeviceBuilder builder, IMatterSupportCallback callback) {
        if (this.bridge != null) {
            waitingCommissioning = false;
            this.bridge.connectDevice(context, builder, new IMatterSupportCallback() {
                @Override
                public void onFinish() {
                    waitingCommissioning = false;
                    notifyFinish();
                    callback.onFinish();
                }

                @Override
                public void onFail(String code, String msg) {
                    waitingCommissioning = false;
                    notifyFailure(code, msg);
                    callback.onFail(code, msg);
                }

                @Override
                public void onRequestAppCommission(CommissionInfo commissionInfo) {
                    waitingCommissioning = true;
                    callback.onRequestAppCommission(commissionInfo);
                }
            });
        }
    }

    public boolean isMatterBridgeReady() {
        return this.bridge != null;
    }

    public void removeListener(MatterSupportListener listener) {
        if (listener == null) {
            return;
        }
        listeners.remove(listener);
    }

    /**
     * An offline device fails at once, before any field changes. Removing earlier callbacks before
     * posting means only the latest transfer can time out.
     */
    public void startTransfer(BleTransferCallback callback, String deviceId, int commandHeader, long timeoutMillis) {
        //检查设备是否在线
        IThingBleManager bleManager = getBleManager();
        if (bleManager == null || !bleManager.isBleLocalOnline(deviceId)) {
            callback.onFail("device is offline");
            return;
        }
        this.callback = callback;
        this.deviceId = deviceId;
        this.commandHeader = commandHeader;

        bleManager.registerTransferListener(deviceId, bleDataListener);

        //开启超时
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finishTransfer("timeout");
            }
        }, timeoutMillis);

    }

    /**
     * Same rules as sendCommissioningError: forwarded only while waiting and with a bridge, then
     * the flag and listeners are cleared regardless.
     */
    public void sendCommissioningComplete(String code) {
        L.d(TAG, "sendCommissioningComplete id :" + code + ", " + "isWaitingCommissioning : " + waitingCommissioning);
        if (waitingCommissioning) {
            if (bridge != null) {
                bridge.sendCommissioningComplete(code, new IResultCallback() {
                    @Override
                    public void onError(String code, String error) {
                        L.i(TAG, "onError() called with: code = [" + code + "], error = [" + error + "]");
                    }

                    @Override
                    public void onSuccess() {
                        L.d(TAG, "onSuccess: ");
                    }
                });

            }
        }
        waitingCommissioning = false;
        listeners.clear();
    }

    /**
     * Null and duplicates, judged by equals, are ignored, so a listener is notified once per
     * event.
     */
    public void addListener(MatterSupportListener listener) {
        if (listener == null) {
            return;
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Reports the error at most once, since the callback is cleared after use, then cancels the
     * timeout and detaches the frame listener; the timeout calls it with "timeout".
     */
    public final void finishTransfer(String error) {
        if (callback != null) {
            callback.onFail(error);
            callback = null;
        }
        handler.removeCallbacksAndMessages(null);

        if (getBleManager() != null && !TextUtils.isEmpty(deviceId)) {
            getBleManager().unregisterTransferListener(deviceId, bleDataListener);
        }
    }

    /**
     * Requests a forced direct connection, listens for status changes of this device and arms a
     * timeout on bleHandler. The callback gets true on the first CONNECTED status for this id and
     * false when the timeout fires; it must not be null even when the BLE manager is missing.
     */
    public void connectBle(String deviceId, long timeout, BleCallback<Boolean> callback) {
        IThingBleManager bleManager = getInstance().getBleManager();
        if (bleManager == null) {
            callback.onResult(false);
            return;
        }
        List<BleConnectBuilder> bleConnectBuilderList = Collections.singletonList(new BleConnectBuilder()
                .setDevId(deviceId)
                .setLevel(BleConnectBuilder.Level.FORCE)
                .setDirectConnect(true)
        );
        bleManager.connectBleDevice(bleConnectBuilderList);
        bleManager.registerDeviceConnectStatus(deviceId, (id, status) -> {
            onConnectStatus(deviceId, callback, id, status);
        });
        bleHandler.removeCallbacksAndMessages(null);
        bleHandler.postDelayed(() -> {
            finishBleConnect(deviceId, callback);
        }, timeout);
    }

    private void finishBleConnect(String deviceId, BleCallback callback) {
        completeBleConnect(deviceId, callback, false);
    }

    /**
     * Only CONNECTED for the requested id ends the attempt; every other status is ignored, so a
     * failed connection ends only at the timeout.
     */
    private void onConnectStatus(String deviceId, BleCallback callback, String id, String status) {
        if (TextUtils.equals(status, "CONNECTED") &&
                TextUtils.equals(deviceId, id)) {
            completeBleConnect(deviceId, callback, true);
        }
    }

    /**
     * The timeout is cancelled before reporting, so a successful connect is not also reported as
     * false; the status listener is then removed.
     */
    public final void completeBleConnect(String deviceId, BleCallback<Boolean> callback, boolean isConnected) {
        bleHandler.removeCallbacksAndMessages(null);
        if (callback != null) {
            callback.onResult(isConnected);
        }
        IThingBleManager bleManager = getInstance().getBleManager();
        if (bleManager == null) {
            return;
        }
        bleManager.unregisterDevcieConnectStatus(deviceId);
    }

    /**
     * Iterates over a copy so a listener may remove itself during the callback; clearing
     * afterwards means each listener hears of a connection's end once.
     */
    public final void notifyFailure(String code, String msg) {
        L.d(TAG, "matterSupportFail() called with: " + "code = [" + code + "], msg = [" + msg + "]");
        for (MatterSupportListener listener : new ArrayList<>(listeners)) {
            listener.onMatterSupportFail(code, msg);
        }
        listeners.clear();
    }

    /**
     * Success counterpart of finishTransfer: delivers the payload at most once, cancels the
     * timeout and detaches the frame listener.
     */
    public final void completeTransfer(byte[] value) {
        if (callback != null) {
            callback.onResponse(value);
            callback = null;
        }
        handler.removeCallbacksAndMessages(null);

        if (getBleManager() != null && !TextUtils.isEmpty(deviceId)) {
            getBleManager().unregisterTransferListener(deviceId, bleDataListener);
        }
    }

    public final void notifyFinish() {
        L.d(TAG, "matterSupportFinish: ");
        for (MatterSupportListener listener : new ArrayList<>(listeners)) {
            listener.onMatterSupportFinish();
        }
        listeners.clear();
    }


    @Override
    public void registerMatterSupportBridge(IMatterBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void unregisterMatterSupportBridge() {
        this.bridge = null;
    }

    /**
     * After the request is published, waits up to 5000 ms for a frame with header 10. A non-empty
     * payload is decoded as a String in the platform default charset; an empty one is reported as
     * error 5005. Publish errors and timeouts are also mapped to 5005.
     */
    @Override
    public void attachThreadDeviceToMatter(String deviceId, IThingDataCallback<String> dataCallback) {
        //是否在线
        IThingBleManager bleManager = getInstance().getBleManager();
        if (bleManager == null || !bleManager.isBleLocalOnline(deviceId)) {
            if (dataCallback != null) {
                dataCallback.onError("error", "device ble is not online");
            }
            return;
        }
        //发送指令
        bleManager.publishTransferData(deviceId, new byte[]{}, new IResultCallback() {
            @Override
            public void onSuccess() {
                getInstance().startTransfer(new BleTransferCallback() {
                    @Override
                    public void onResponse(byte[] bytes) {
                        L.i(TAG, "onResponse: value " + ByteUtils.bytesToString(bytes));
                        if (bytes.length > 0) {
                            String value = new String(bytes);
                            if (dataCallback != null) {
                                dataCallback.onSuccess(value);
                            }
                        } else {
                            if (dataCallback != null) {
                                dataCallback.onError("5005", "receive empty");
                            }
                        }
                    }

                    @Override
                    public void onFail(String error) {
                        if (dataCallback != null) {
                            dataCallback.onError("5005", error);
                        }
                    }
                }, deviceId, 10, 5000);
            }

            @Override
            public void onError(String code, String error) {
                if (dataCallback != null) {
                    dataCallback.onError("5005", error);
                }
            }
        });

    }

    /**
     * Waits up to 5000 ms for a frame with header 9; the answer is true only when the first
     * payload byte is 1. An empty payload is reported as false through onSuccess, not as an error,
     * and failures become 5003.
     */
    @Override
    public void isThreadDeviceCanAttachedToMatter(String deviceId, IThingDataCallback<Boolean> dataCallback) {
        //是否设备在线
        IThingBleManager bleManager = getInstance().getBleManager();
        if (bleManager == null || !bleManager.isBleLocalOnline(deviceId)) {
            if (dataCallback != null) {
                dataCallback.onError("error", "device ble is not online");
            }
            return;
        }
        //发送指令
        bleManager.publishTransferData(deviceId, new byte[]{}, new IResultCallback() {
            @Override
            public void onSuccess() {
                getInstance().startTransfer(new BleTransferCallback() {
                    @Override
                    public void onResponse(byte[] bytes) {
                        L.i(TAG, "onResponse: value " + ByteUtils.bytesToString(bytes));
                        boolean result = false;
                        if (bytes.length > 0) {
                            result = (bytes[0] & 0xFF) == 1;
                        }
                        if (dataCallback != null) {
                            dataCallback.onSuccess(result);
                        }
                    }

                    @Override
                    public void onFail(String error) {
                        if (dataCallback != null) {
                            dataCallback.onError("5003", error);
                        }
                    }
                }, deviceId, 9, 5000);
            }

            @Override
            public void onError(String code, String error) {
                if (dataCallback != null) {
                    dataCallback.onError("5003", error);
                }
            }
        });
    }


    /**
     * Receives the outcome of one transfer: completeTransfer calls onResponse and finishTransfer
     * calls onFail, each at most once per startTransfer.
     */
    public interface BleTransferCallback {
        void onResponse(byte[] payload);

        void onFail(String error);
    }
}
