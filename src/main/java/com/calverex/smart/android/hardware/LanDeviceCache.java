/*
 * Keeps device records by id, online-status listeners, and a queue of waiting callers for each
 * device and frame type. The single instance registers with HardwareManager in its constructor,
 * then gets both status reports and device answers from it. send queues a caller and hands the
 * frame to HardwareManager; onDevResponse later pairs each answer with the oldest caller under the
 * same key. The getters hand out this one object for each plugin role.
 */
package com.calverex.smart.android.hardware;

import com.calverex.sdk.hardware.ControlCallback;
import com.calverex.sdk.hardware.HardwareDevCallback;
import com.calverex.sdk.hardware.HardwareManager;
import com.calverex.sdk.hardware.bean.HResponse;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.hardware.bean.HgwBean;
import com.calverex.smart.interior.api.IThingHardwarePlugin;
import com.calverex.smart.interior.device.IThingHardwareOnlineStatusListener;
import com.calverex.smart.interior.hardware.IThingHardwareResultCallback;
import com.calverex.smart.interior.hardware.ThingLocalNormalControlBean;
import com.calverex.smart.interior.hardware.builder.ThingQueryInfoBuilder;
import com.calverex.smart.sdk.api.IResultCallback;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's LAN device service as the Matter part uses it: the LAN devices that are online, as the
 * LAN layer (HardwareManager) reports them through onDevUpdate, and control frames to them. Frames go out on the
 * device's LAN channel and are answered from the device's answer; a device without a channel answers
 * an error, so that callers fall back to MQTT.
 */
public final class LanDeviceCache implements IThingHardwarePlugin, IThingHardwarePlugin.IThingHardware,
        IThingHardwarePlugin.IThingHardwareBusiness, IThingHardwarePlugin.IFrameTypeQueryManager, HardwareDevCallback {
    /**
     * Built eagerly when the class loads, so the constructor's callback registration happens once.
     */
    public static final LanDeviceCache INSTANCE = new LanDeviceCache();
    private static final String TAG = "LanDeviceCache";
    /**
     * Device records by id. Entries are added only through putHgwBean and removed on an offline
     * report.
     */
    private final Map<String, HgwBean> online = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so a listener may be added while a report is being delivered; a listener
     * added twice hears each report twice.
     */
    private final List<IThingHardwareOnlineStatusListener> listeners = new CopyOnWriteArrayList<>();
    /** Callers waiting for a device's answer, by device and frame type ("devId/frameType"), oldest first. */
    private final Map<String, Queue<IThingHardwareResultCallback>> waiting = new ConcurrentHashMap<>();

    private LanDeviceCache() {
        HardwareManager.getInstance().addDevCallback(this);
    }

    public void addOnlineStatusListener(IThingHardwareOnlineStatusListener listener) {
        listeners.add(listener);
    }

    /** The LAN layer's report that a device came online or went offline. */
    @Override
    public void onDevUpdate(HgwBean hgwBean, boolean isOnline) {
        // An online report leaves the map as it is; listeners hear both kinds of report.
        if (!isOnline) {
            online.remove(hgwBean.gwId);
        }
        for (IThingHardwareOnlineStatusListener listener : listeners) {
            listener.onDeviceOnlineStatusUpdate(hgwBean, isOnline);
        }
    }

    /** A device's answer goes to the oldest caller waiting for its answer to that frame type. */
    @Override
    public void onDevResponse(HResponse response) {
        // The key is built as in send: device "d1" answering frame type 5 looks up "d1/5". An
        // answer with no queue, or an empty one, is dropped.
        Queue<IThingHardwareResultCallback> queue = waiting.get(response.getDevId() + "/" + response.getType());
        IThingHardwareResultCallback callback = queue == null ? null : queue.poll();
        if (callback == null) {
            return;
        }
        // Code 0 passes the answer's binary data on; any other code becomes an error carrying that
        // number as text.
        if (response.getCode() == 0) {
            callback.onSuccess(true, response.getDataBinary());
        } else {
            callback.onError(String.valueOf(response.getCode()), response.getDevId() + " refused frame " + response.getType());
        }
    }

    @Override
    public IThingHardware getHardwareInstance() {
        return this;
    }

    @Override
    public IThingHardwareBusiness getHardwareBusinessInstance() {
        return this;
    }

    @Override
    public IFrameTypeQueryManager getFrameTypeQueryManager() {
        return this;
    }

    @Override
    public HgwBean getDevId(String devId) {
        // A null id gives null without reaching the map, whose lookup would throw on a null key.
        return devId == null ? null : online.get(devId);
    }

    @Override
    public void putHgwBean(String devId, HgwBean hgwBean) {
        online.put(devId, hgwBean);
    }

    @Override
    public void normalControl(ThingLocalNormalControlBean bean, IResultCallback callback) {
        // Adapts the caller's plain callback: the answer's data is dropped, and only success or
        // the error reaches it.
        send(bean, new IThingHardwareResultCallback() {
            @Override
            public void onError(String code, String error) {
                callback.onError(code, error);
            }

            @Override
            public void onSuccess(boolean success, byte[] data) {
                callback.onSuccess();
            }
        });
    }

    @Override
    public IHardwareQuery newHardwareQueryInstance(ThingQueryInfoBuilder builder) {
        // Nothing is sent when the query is built. Each run of the returned query sends the frame
        // again and queues its callback again.
        return () -> send(builder.frame, builder.resultCallback);
    }

    /** Sends the JSON frame on the device's LAN channel; the device's answer comes through onDevResponse. */
    private void send(ThingLocalNormalControlBean bean, IThingHardwareResultCallback callback) {
        L.i(TAG, "frame " + bean.frameType + " to " + bean.devId + ": " + bean.data);
        // The callback is queued before the frame goes out, so an answer that comes at once still
        // finds it.
        Queue<IThingHardwareResultCallback> queue = waiting.computeIfAbsent(bean.devId + "/" + bean.frameType,
                key -> new ConcurrentLinkedQueue<>());
        queue.add(callback);
        HardwareManager.getInstance().sendLocalControl(bean.devId, bean.frameType, bean.data.toJSONString().getBytes(StandardCharsets.UTF_8),
                new ControlCallback() {
                    @Override
                    public void onError(String errorCode, String errorMsg) {
                        // A frame that could not be sent takes its own callback back out of the
                        // queue, so no later answer reaches it. It then answers code "3054" with
                        // the LAN layer's message.
                        queue.remove(callback);
                        callback.onError("3054", errorMsg);
                    }

                    @Override
                    public void onSuccess() {
                        // Sent: the answer comes through onDevResponse.
                    }
                });
    }
}
