/*
 * Ties the native LAN layer to the SDK's devices: ThingNetworkInterface reports broadcasts,
 * channel changes and frames back through the three LanCallback methods. A broadcast updates the
 * devices map and, through openChannel, starts a channel for a known home device that has a local
 * key. channels records the ids whose channel is open or opening, so repeated broadcasts do not
 * reconnect. A drop clears the id, so the next broadcast reopens the channel. The callback lists
 * are copy-on-write, so callbacks may register or leave while a dispatch runs.
 */
package com.calverex.sdk.hardware;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.calverex.sdk.hardware.bean.HResponse;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.device.ThingNetworkInterface;
import com.calverex.smart.android.hardware.bean.HgwBean;
import com.calverex.smart.home.sdk.ThingHomeSdk;
import com.calverex.smart.sdk.bean.DeviceBean;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's LAN device service, started with the SDK: finds devices from their UDP broadcasts,
 * opens a LAN channel to each device added with its local key (and to each device of the loaded
 * home that is heard), sends control frames on it, and hands devices, channel changes and answers
 * to the registered callbacks.
 */
public class HardwareManager implements ThingNetworkInterface.LanCallback {
    private static final String TAG = "HardwareManager";
    /** Devices broadcast themselves on this port. */
    private static final int UDP_PORT = 6667;
    private static final HardwareManager INSTANCE = new HardwareManager();
    private final List<HardwareDevCallback> devCallbacks = new CopyOnWriteArrayList<>();
    private final List<HardwareFindCallback> findCallbacks = new CopyOnWriteArrayList<>();
    /**
     * The latest HgwBean for each gwId; each broadcast replaces the earlier one, so ip and version
     * follow what the device last announced.
     */
    private final Map<String, HgwBean> devices = new ConcurrentHashMap<>();
    /** The devices whose channel is open or opening. */
    private final Set<String> channels = ConcurrentHashMap.newKeySet();

    public static HardwareManager getInstance() {
        return INSTANCE;
    }

    public void startService(Context context) {
        // The callback is set before listening starts, so broadcasts from the first one on reach
        // onUDPData.
        ThingNetworkInterface.setLanCallback(this);
        ThingNetworkInterface.startUDPListen(UDP_PORT);
    }

    public void addDevCallback(HardwareDevCallback callback) {
        devCallbacks.add(callback);
    }

    public void removeDevCallback(HardwareDevCallback callback) {
        devCallbacks.remove(callback);
    }

    public void addFindCallback(HardwareFindCallback callback) {
        findCallbacks.add(callback);
    }

    public void removeFindCallback(HardwareFindCallback callback) {
        findCallbacks.remove(callback);
    }

    /**
     * Stores the bean without opening a channel; a later openChannel can use it.
     */
    public void putHgwBean(String gwId, HgwBean hgwBean) {
        devices.put(gwId, hgwBean);
    }

    /** Opens the device's LAN channel with its local key; onDevUpdate tells whether the device took it. */
    public void addHgw(HgwBean hgwBean, String localKey, long timeout) {
        // Unlike openChannel, this does not check channels, so calling it again for a device
        // starts another connect.
        devices.put(hgwBean.gwId, hgwBean);
        // Marked before connecting, so a broadcast that arrives while the connect runs does not
        // start a second one.
        channels.add(hgwBean.gwId);
        ThingNetworkInterface.connectLan(hgwBean.gwId, hgwBean.ip, localKey, timeout);
    }

    /** Opens the channel of a device of the loaded home once it is heard, with the home's local key for it. */
    public void openChannel(String devId) {
        HgwBean hgwBean = devices.get(devId);
        DeviceBean device = ThingHomeSdk.getDataInstance().getDeviceBean(devId);
        // All four must hold: the device was heard on the LAN, the home data knows it, it has a
        // local key, and no channel is open or opening. For example, a device heard before the
        // home loaded is skipped now and picked up at its next broadcast.
        if (hgwBean != null && device != null && device.localKey != null && !channels.contains(devId)) {
            addHgw(hgwBean, device.localKey, 0L);
        }
    }

    /** The device's answer comes through onDevResponse. */
    public void sendLocalControl(String devId, int frameType, byte[] data, ControlCallback callback) {
        int result = ThingNetworkInterface.sendLanData(devId, frameType, data);
        // Any other result is passed on as the error code; for example, -1 becomes "-1".
        if (result == 0) {
            callback.onSuccess();
        } else {
            callback.onError(String.valueOf(result), "no LAN channel to " + devId);
        }
    }

    @Override
    public void onUDPData(String ip, byte[] data) {
        HgwBean hgwBean = JSON.parseObject(new String(data, StandardCharsets.UTF_8), HgwBean.class);
        // The sender's address replaces any ip in the payload.
        hgwBean.ip = ip;
        devices.put(hgwBean.gwId, hgwBean);
        // Runs before the find callbacks, so a device of the home is already connecting when they
        // hear of it.
        openChannel(hgwBean.gwId);
        List<HgwBean> found = Collections.singletonList(hgwBean);
        for (HardwareFindCallback callback : findCallbacks) {
            callback.onFind(found);
        }
    }

    @Override
    public void onLanConnect(String devId, boolean connected) {
        HgwBean hgwBean = devices.get(devId);
        L.i(TAG, "lan channel " + devId + " connected: " + connected);
        // A drop frees the id, so openChannel may reconnect at the next broadcast; a successful
        // connect leaves it marked.
        if (!connected) {
            channels.remove(devId);
        }
        for (HardwareDevCallback callback : devCallbacks) {
            callback.onDevUpdate(hgwBean, connected);
        }
    }

    @Override
    public void onLanData(String devId, int frameType, int code, byte[] data) {
        // The version comes from the device's latest broadcast or added bean.
        HResponse response = new HResponse(devId, frameType, code, devices.get(devId).version, data);
        for (HardwareDevCallback callback : devCallbacks) {
            callback.onDevResponse(response);
        }
    }
}
