/*
 * Tracks Matter devices by operational name and keeps sessions to them. Names are mapped to device
 * ids through addOperationalDevice. mDNS resolves from NsdResolver arrive in handleServiceResolve,
 * which stores the address and connects any known device that is not online. Every connection goes
 * through getConnectedDevicePointer, which updates the online and discovered sets and tells
 * MatterOnlineListeners about each real change. A failed connect puts the name on the low quality
 * queue, and onDestroy drops all state and stops discovery.
 */
package com.calverex.sdk.matter.presenter;

import android.util.Pair;

import chip.devicecontroller.ChipDeviceController;
import chip.devicecontroller.GetConnectedDeviceCallbackJni;

import com.calverex.sdk.matter.api.ConnectedDeviceCallback;
import com.calverex.sdk.matter.discover.nsd.NsdResolver;
import com.calverex.sdk.matterlib.ChipControllerManager;
import com.calverex.sdk.matterlib.DiscoveryRestarter;
import com.calverex.sdk.matterlib.LowQualityDeviceConnectionManager;
import com.calverex.sdk.matterlib.MatterDeviceCache;
import com.calverex.sdk.matterlib.NsdServiceListener;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.sdk.ThingBaseSdk;
import com.calverex.smart.sdk.api.MatterOnlineListener;
import com.calverex.smart.sdk.bean.ThingMatterDeviceBean;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The operational Matter devices, by their mDNS name ("compressed fabric id-node id" in 16 hex
 * digits each): their addresses as mDNS resolves them, whether the app has reached them, and the
 * operational sessions to them. A device that can't be reached is resolved again on the low
 * quality queue and reconnected once it is.
 */
public enum ThingMatterDeviceConnectManager implements NsdServiceListener {
    INSTANCE;
    private static final String TAG = "thing_matter ThingMatterDeviceConnectManager";
    /**
     * Device id by operational name; the online and discovered sets below are keyed by device id,
     * not by name.
     */
    private final Map<String, String> operationalDevices = new ConcurrentHashMap<>();
    /**
     * Host and port by operational name from the latest resolve; entries are removed only by
     * onDestroy.
     */
    private final Map<String, Pair<String, Integer>> addresses = new ConcurrentHashMap<>();
    private final Set<String> online = ConcurrentHashMap.newKeySet();
    private final Set<String> discovered = ConcurrentHashMap.newKeySet();
    private final List<MatterOnlineListener> listeners = new CopyOnWriteArrayList<>();

    public static String operationalName(long compressedFabricId, long nodeId) {
        // Both ids print as 16 upper-case hex digits, zero-padded, with negative values shown in
        // unsigned form: compressed fabric 0x1A and node 5 give
        // "000000000000001A-0000000000000005".
        return String.format("%016X-%016X", compressedFabricId, nodeId);
    }

    /** The home's fabric starts, or starts again: the devices already reached stay reached. */
    public void init() {
    }

    public void onDestroy() {
        // Clears the maps and sets without telling listeners that any device went offline.
        online.clear();
        discovered.clear();
        operationalDevices.clear();
        addresses.clear();
        NsdResolver.getInstance().reset();
        LowQualityDeviceConnectionManager.getInstance().clearAll();
    }

    public void restartDiscovery(DiscoveryRestarter.Callback callback) {
        // Reset and then start, so the browse is registered anew even if one was already running;
        // the callback runs immediately and does not wait for discovery to start.
        NsdResolver.getInstance().reset();
        NsdResolver.getInstance().start(ThingBaseSdk.getApplication());
        callback.onRestarted();
    }

    public void clearOperationalDevice() {
        operationalDevices.clear();
    }

    /** Device ids by operational name. */
    public Map<String, String> getOperationalDeviceMap() {
        return operationalDevices;
    }

    public void addOperationalDevice(String operationalName, String devId) {
        operationalDevices.put(operationalName, devId);
    }

    /** Adds the node of the fabric and connects it; a fabric without a controller yet adds nothing. */
    public void addOperationalDevice(long fabricId, long nodeId, String devId) {
        long compressedFabricId = ChipControllerManager.getInstance().getCompressedFabricId(fabricId);
        // A value of 0 is taken to mean the fabric has no controller yet. Nothing is stored, so
        // the device must be added again by a later call.
        if (compressedFabricId == 0) {
            L.w(TAG, "fabric " + fabricId + " not ready for " + devId);
            return;
        }
        String name = operationalName(compressedFabricId, nodeId);
        addOperationalDevice(name, devId);
        connect(name);
    }

    /** Connects each device that is not reached yet. */
    public void resolveAllDevice() {
        for (String name : operationalDevices.keySet()) {
            // online holds device ids, so each name is turned into its id before the check.
            if (!online.contains(operationalDevices.get(name))) {
                connect(name);
            }
        }
    }

    /** Opens a session to the named device; one that can't be reached goes on the low quality queue. */
    public void connect(String operationalName) {
        String devId = operationalDevices.get(operationalName);
        ThingMatterDeviceBean bean = MatterDeviceCache.getInstance().getMatterDeviceBean(devId);
        // A name with no cached device bean is skipped without being queued.
        if (bean == null) {
            return;
        }
        getConnectedDevicePointer(bean.getFabricId(), bean.getNodeId(), new ConnectedDeviceCallback() {
            @Override
            public void onDeviceConnected(long devicePointer) {
                L.i(TAG, devId + " connected");
            }

            @Override
            public void onConnectionFailure(long nodeId, String error) {
                // The name is queued and the next resolve task started, so an unreachable device
                // is retried through mDNS rather than by connecting again directly.
                LowQualityDeviceConnectionManager.getInstance().enqueue(operationalName);
                LowQualityDeviceConnectionManager.getInstance().executeNextResolveTask();
            }
        });
    }

    public void getConnectedDevicePointer(long fabricId, long nodeId, ConnectedDeviceCallback callback) {
        ChipDeviceController controller = ChipControllerManager.getInstance().getController(fabricId);
        if (controller == null) {
            // Reported through the normal failure path with the node id, so callers need no
            // separate null check.
            callback.onConnectionFailure(nodeId, "Matter device controller uninitialized.");
            return;
        }
        // Looked up before connecting. A node missing from the map still gets its pointer, but
        // online and discovered are left unchanged.
        String devId = operationalDevices.get(operationalName(controller.getCompressedFabricId(), nodeId));
        controller.getConnectedDevicePointer(nodeId, new GetConnectedDeviceCallbackJni.GetConnectedDeviceCallback() {
            @Override
            public void onDeviceConnected(long devicePointer) {
                if (devId != null) {
                    discovered.add(devId);
                    setOnline(devId, true);
                }
                callback.onDeviceConnected(devicePointer);
            }

            @Override
            public void onConnectionFailure(long id, Exception error) {
                if (devId != null) {
                    setOnline(devId, false);
                }
                callback.onConnectionFailure(id, error.getMessage());
            }
        });
    }

    public void disconnect(String devId) {
        setOnline(devId, false);
    }

    public boolean isOnline(String devId) {
        return devId != null && online.contains(devId);
    }

    /** Whether the device was found on the network: resolved or reached. */
    public boolean isDiscovered(String devId) {
        return devId != null && discovered.contains(devId);
    }

    public void registerMatterOnlineListener(MatterOnlineListener listener) {
        listeners.add(listener);
    }

    public void unregisterMatterOnlineListener(MatterOnlineListener listener) {
        listeners.remove(listener);
    }

    private void setOnline(String devId, boolean isOnline) {
        // Listeners are notified only when the set's add or remove actually changes it, so a
        // second online report for a device already online notifies no one.
        if (isOnline ? online.add(devId) : online.remove(devId)) {
            for (MatterOnlineListener listener : listeners) {
                listener.onChange(devId, isOnline);
            }
        }
    }

    /** The node's address as mDNS resolved it, or null. */
    public Pair<String, Integer> getAddress(long fabricId, long nodeId) {
        // The name is built the same way as in addOperationalDevice, so this finds only an address
        // resolved under that exact name.
        return addresses.get(operationalName(ChipControllerManager.getInstance().getCompressedFabricId(fabricId), nodeId));
    }

    @Override
    public void onResolveFailed(String name, String error) {
        L.w(TAG, name + " not resolved: " + error);
    }

    @Override
    public void handleServiceBrowse(String[] serviceTypes, String resultData, long ttl, long flags) {
    }

    /** A node found on the network: its address is kept, and a known device is connected. */
    @Override
    public void handleServiceResolve(String name, String serviceType, String domain, String hostName, int port,
                                     Map<String, byte[]> txtRecordMap, long ttl, long flags) {
        // Stored for every resolved name, known or not, so getAddress also works for a node added
        // later; hostName may be null.
        addresses.put(name, new Pair<>(hostName, port));
        String devId = operationalDevices.get(name);
        if (devId != null) {
            discovered.add(devId);
            // A device already online is not reconnected; discovered is set in either case, so the
            // device counts as found even if it is never reached.
            if (!online.contains(devId)) {
                connect(name);
            }
        }
    }
}
