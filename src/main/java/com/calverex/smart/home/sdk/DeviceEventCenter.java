/*
 * Fans device events out to the registered global listeners, after first bringing the store's
 * cached device in line with the change. Listeners that implement IDevExtendListener get the
 * fuller calls, which carry dp times and the source; plain IDevListener ones get the reduced form.
 * ThingHomeDataStore creates the center with itself and calls onAdded and onRemoved as devices
 * enter or leave its map. onDpUpdate and onStatusChanged are called from outside with the source
 * constants.
 */
package com.calverex.smart.home.sdk;

import com.alibaba.fastjson.JSON;
import com.calverex.sdk.device.analysis.ConnectStatusManager;
import com.calverex.smart.interior.device.bean.DeviceRespBean;
import com.calverex.smart.sdk.api.IDevExtendListener;
import com.calverex.smart.sdk.api.IDevListener;
import com.calverex.smart.sdk.bean.DeviceBean;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The SDK's device events: the global listeners hear each change that the device data takes. */
public final class DeviceEventCenter {
    /** The change came over the local (BLE mesh) link. */
    public static final int SOURCE_LOCAL = 1;
    /** Another app reported the change on the Yu channel. */
    public static final int SOURCE_YU = 2;
    private final ThingHomeDataStore data;
    /**
     * Copy-on-write, so listeners can register while a notification loop runs without locking.
     * Each loop walks a snapshot taken when it began.
     */
    private final CopyOnWriteArrayList<IDevListener> listeners = new CopyOnWriteArrayList<>();

    DeviceEventCenter(ThingHomeDataStore data) {
        this.data = data;
    }

    /** A listener registered again is still told each change once. */
    public void registerGlobalDevListener(IDevListener listener) {
        listeners.addIfAbsent(listener);
    }

    /**
     * Only extended listeners are told about additions.
     */
    void onAdded(String devId) {
        for (IDevListener listener : listeners) {
            if (listener instanceof IDevExtendListener) {
                ((IDevExtendListener) listener).onAdded(devId);
            }
        }
    }

    void onRemoved(String devId) {
        // The device's connect status entry is dropped before any listener hears of the removal.
        ConnectStatusManager.INSTANCE.removeDevConnectStatus(devId);
        for (IDevListener listener : listeners) {
            listener.onRemoved(devId);
        }
    }

    /** The device's cached dps and their times take the new values before the listeners hear them. */
    public void onDpUpdate(String devId, String dps, Map<String, Long> dpsTime, int source) {
        DeviceBean device = data.getDeviceBean(devId);
        if (device != null) {
            // A device with no dps yet gets a fresh map, so the merge below has somewhere to go.
            if (device.dps == null) {
                device.dps = new HashMap<>();
            }
            // Keys in the update overwrite cached ones, and dps the update leaves out keep their
            // old values. For example, a cache of {"1":true,"2":5} merged with {"2":7} becomes
            // {"1":true,"2":7}.
            device.dps.putAll(JSON.parseObject(dps));
            // Only cloud-listed beans carry dp times, so a plain DeviceBean, or an update that
            // arrives without times, leaves them alone.
            if (device instanceof DeviceRespBean && dpsTime != null) {
                DeviceRespBean respBean = (DeviceRespBean) device;
                if (respBean.getDpsTime() == null) {
                    respBean.setDpsTime(new HashMap<>());
                }
                respBean.getDpsTime().putAll(dpsTime);
            }
        }
        // Listeners hear the update even when the device is not in the store.
        for (IDevListener listener : listeners) {
            if (listener instanceof IDevExtendListener) {
                ((IDevExtendListener) listener).onDpUpdate(devId, dps, dpsTime, source);
            } else {
                listener.onDpUpdate(devId, dps);
            }
        }
    }

    /** A device that comes online over the local link is reported to the cloud as connected. */
    public void onStatusChanged(String devId, boolean online, int source) {
        // Only an online change from the local link is reported to ConnectStatusManager. Offline
        // changes and Yu-sourced ones reach the listeners only.
        if (online && source == SOURCE_LOCAL) {
            ConnectStatusManager.INSTANCE.reportConnectStatus(devId, source);
        }
        for (IDevListener listener : listeners) {
            if (listener instanceof IDevExtendListener) {
                ((IDevExtendListener) listener).onStatusChanged(devId, online, source);
            } else {
                listener.onStatusChanged(devId, online);
            }
        }
    }
}
