/*
 * A singleton that acts both as the device manager and as the GATT callback. connectBleDevice
 * opens a GATT connection, onConnectionStateChange starts service discovery, and
 * onServicesDiscovered enables notifications, records the link and only then reports CONNECTED.
 * publishTransferData writes the write characteristic and completes in onCharacteristicWrite,
 * while notify-characteristic changes fan out to the device's transfer listeners. Every GATT event
 * is mapped back to a device id by MAC.
 */
package com.calverex.smart.android.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.text.TextUtils;

import com.calverex.smart.android.ble.api.OnBleDataTransferListener;
import com.calverex.smart.android.ble.builder.BleConnectBuilder;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.home.sdk.ThingHomeSdk;
import com.calverex.smart.sdk.ThingBaseSdk;
import com.calverex.smart.sdk.api.IResultCallback;
import com.calverex.smart.sdk.bean.DeviceBean;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The SDK's BLE layer over Android's GATT: a device, found by its MAC, is linked with a GATT
 * connection; its transfer service has a characteristic that the app writes and one that the
 * device notifies on.
 */
public final class BleTransferLink extends BluetoothGattCallback implements IThingBleManager {
    /**
     * The single instance is the callback of every connection it opens, so all devices share these
     * maps.
     */
    public static final BleTransferLink INSTANCE = new BleTransferLink();
    public static final UUID SERVICE = UUID.fromString("0000fe10-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000fe11-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000fe12-0000-1000-8000-00805f9b34fb");
    private static final String TAG = "BleTransferLink";
    /** The GATT of each device by its id, once connected. */
    private final Map<String, BluetoothGatt> links = new ConcurrentHashMap<>();
    private final Map<String, IDeviceConnectStatusListener> statusListeners = new ConcurrentHashMap<>();
    private final Map<String, Set<OnBleDataTransferListener>> transferListeners = new ConcurrentHashMap<>();
    /**
     * Holds at most one write callback per device; a second write before the first completes
     * replaces it, and the first callback is then never called.
     */
    private final Map<String, IResultCallback> pendingWrites = new ConcurrentHashMap<>();

    private BleTransferLink() {
    }

    /** Linked by GATT, or over the BLE mesh. */
    @Override
    public boolean isBleLocalOnline(String devId) {
        // A device counts as linked only after service discovery has stored its GATT, not at the
        // bare connection.
        return devId != null && (links.containsKey(devId) || BleMeshLink.INSTANCE.isBleLocalOnline(devId));
    }

    @Override
    public void connectBleDevice(List<BleConnectBuilder> builders) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BleConnectBuilder builder : builders) {
            DeviceBean device = ThingHomeSdk.getDataInstance().getDeviceBean(builder.devId);
            // A device is skipped with no callback when there is no adapter, the device isn't
            // loaded, it has no MAC, or a link already exists.
            if (adapter == null || device == null || TextUtils.isEmpty(device.mac) || links.containsKey(builder.devId)) {
                continue;
            }
            L.i(TAG, "connect " + builder.devId + " level " + builder.level);
            // autoConnect is the inverse of directConnect: a direct connect tries once now,
            // otherwise Android connects whenever the device comes into range.
            adapter.getRemoteDevice(device.mac).connectGatt(ThingBaseSdk.getApplication(), !builder.directConnect, this);
        }
    }

    @Override
    public void registerDeviceConnectStatus(String devId, IDeviceConnectStatusListener listener) {
        statusListeners.put(devId, listener);
    }

    @Override
    public void unregisterDevcieConnectStatus(String devId) {
        statusListeners.remove(devId);
    }

    @Override
    public void publishTransferData(String devId, byte[] data, IResultCallback callback) {
        BluetoothGatt gatt = links.get(devId);
        BluetoothGattService service = gatt == null ? null : gatt.getService(SERVICE);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(WRITE);
        // A missing link, service or characteristic fails the same way, at once, with BLE_OFFLINE.
        if (characteristic == null) {
            callback.onError("BLE_OFFLINE", devId + " has no BLE link");
            return;
        }
        // The callback is stored before the write starts, so onCharacteristicWrite can find it
        // even if it fires before writeCharacteristic returns.
        pendingWrites.put(devId, callback);
        characteristic.setValue(data);
        // If Android refuses the write, the stored entry is removed and this call's callback
        // fails; onError runs only when there was still an entry to remove.
        if (!gatt.writeCharacteristic(characteristic) && pendingWrites.remove(devId) != null) {
            callback.onError("BLE_WRITE_FAILED", "write to " + devId + " refused");
        }
    }

    @Override
    public void registerTransferListener(String devId, OnBleDataTransferListener listener) {
        // Each device's listener set is created on first use and is copy-on-write, so
        // notifications can iterate while listeners change; adding the same listener twice keeps
        // one entry.
        transferListeners.computeIfAbsent(devId, id -> new CopyOnWriteArraySet<>()).add(listener);
    }

    @Override
    public void unregisterTransferListener(String devId, OnBleDataTransferListener listener) {
        Set<OnBleDataTransferListener> listeners = transferListeners.get(devId);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        String devId = devIdOf(gatt);
        // GATT events from devices missing from the loaded list are ignored; such a connection is
        // neither closed nor reported.
        if (devId == null) {
            return;
        }
        // Any other state, or a failed status, counts as a disconnect: the link is dropped, the
        // GATT is closed and DISCONNECTED is reported.
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            gatt.discoverServices();
        } else {
            links.remove(devId);
            gatt.close();
            notifyStatus(devId, "DISCONNECTED");
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        String devId = devIdOf(gatt);
        BluetoothGattService service = gatt.getService(SERVICE);
        // Without the transfer service the device never enters links, so it stays offline and
        // nothing is reported.
        if (devId == null || service == null) {
            return;
        }
        BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY);
        if (notify != null) {
            gatt.setCharacteristicNotification(notify, true);
        }
        links.put(devId, gatt);
        // CONNECTED goes out only after the link is stored, so a listener can write as soon as it
        // hears it.
        notifyStatus(devId, "CONNECTED");
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        String devId = devIdOf(gatt);
        // Taking the callback out of the map means each write completes at most once; an event
        // with nothing pending is dropped.
        IResultCallback callback = devId == null ? null : pendingWrites.remove(devId);
        if (callback == null) {
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback.onSuccess();
        } else {
            callback.onError(String.valueOf(status), "write to " + devId + " failed");
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        String devId = devIdOf(gatt);
        Set<OnBleDataTransferListener> listeners = devId == null ? null : transferListeners.get(devId);
        // Changes on other characteristics, or on a device with no listener set, are dropped.
        if (listeners != null && NOTIFY.equals(characteristic.getUuid())) {
            for (OnBleDataTransferListener listener : listeners) {
                listener.onReceive(value);
            }
        }
    }

    private void notifyStatus(String devId, String status) {
        IDeviceConnectStatusListener listener = statusListeners.get(devId);
        if (listener != null) {
            listener.onStatusChanged(devId, status);
        }
    }

    /** The id of the loaded device with the GATT's address. */
    private String devIdOf(BluetoothGatt gatt) {
        // Searches all loaded devices on every GATT event and compares MACs without regard to
        // case; the first device with a matching MAC wins.
        String mac = gatt.getDevice().getAddress();
        for (DeviceBean device : ThingHomeSdk.getDataInstance().getDeviceList()) {
            if (mac.equalsIgnoreCase(device.mac)) {
                return device.devId;
            }
        }
        return null;
    }
}
