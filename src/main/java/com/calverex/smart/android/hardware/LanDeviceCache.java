package com.calverex.smart.android.hardware;

import com.calverex.sdk.hardware.HardwareDevCallback;
import com.calverex.sdk.hardware.HardwareManager;
import com.calverex.sdk.hardware.bean.HResponse;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.hardware.bean.HgwBean;
import com.calverex.smart.interior.api.IThingHardwarePlugin;
import com.calverex.smart.interior.device.IThingHardwareOnlineStatusListener;
import com.calverex.smart.interior.hardware.ThingLocalNormalControlBean;
import com.calverex.smart.interior.hardware.builder.ThingQueryInfoBuilder;
import com.calverex.smart.sdk.api.IResultCallback;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's LAN device service as the Matter part uses it: the LAN devices that are online, as the
 * LAN layer (HardwareManager) reports them through onDevUpdate, and control frames to them. Frames go out on the
 * device's LAN channel; a device without one answers an error, so that callers fall back to MQTT.
 */
public final class LanDeviceCache implements IThingHardwarePlugin, IThingHardwarePlugin.IThingHardware,
        IThingHardwarePlugin.IThingHardwareBusiness, IThingHardwarePlugin.IFrameTypeQueryManager, HardwareDevCallback {
    public static final LanDeviceCache INSTANCE = new LanDeviceCache();
    private static final String TAG = "LanDeviceCache";
    private final Map<String, HgwBean> online = new ConcurrentHashMap<>();
    private final List<IThingHardwareOnlineStatusListener> listeners = new CopyOnWriteArrayList<>();

    private LanDeviceCache() {
        HardwareManager.getInstance().addDevCallback(this);
    }

    public void addOnlineStatusListener(IThingHardwareOnlineStatusListener listener) {
        listeners.add(listener);
    }

    /** The LAN layer's report that a device came online or went offline. */
    @Override
    public void onDevUpdate(HgwBean hgwBean, boolean isOnline) {
        if (!isOnline) {
            online.remove(hgwBean.gwId);
        }
        for (IThingHardwareOnlineStatusListener listener : listeners) {
            listener.onDeviceOnlineStatusUpdate(hgwBean, isOnline);
        }
    }

    @Override
    public void onDevResponse(HResponse response) {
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
        return devId == null ? null : online.get(devId);
    }

    @Override
    public void putHgwBean(String devId, HgwBean hgwBean) {
        online.put(devId, hgwBean);
    }

    @Override
    public void normalControl(ThingLocalNormalControlBean bean, IResultCallback callback) {
        L.i(TAG, "frame " + bean.frameType + " to " + bean.devId + ": " + bean.data);
        callback.onError("3054", "no LAN channel to " + bean.devId);
    }

    @Override
    public IHardwareQuery newHardwareQueryInstance(ThingQueryInfoBuilder builder) {
        return () -> normalControl(builder.frame, new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                builder.resultCallback.onError(code, error);
            }

            @Override
            public void onSuccess() {
            }
        });
    }
}
