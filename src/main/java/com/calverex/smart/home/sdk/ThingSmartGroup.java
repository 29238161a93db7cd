/*
 * Controls a group by fanning work out to its member devices. The member list is read again from
 * the data store by groupId on every publish and every report. publishDps opens a ThingSmartDevice
 * per member and joins their callbacks into one answer with a counter and a flag. A group listener
 * hears dp reports from any current member.
 */
package com.calverex.smart.home.sdk;

import com.alibaba.fastjson.JSONObject;
import com.calverex.smart.android.mqtt.IThingMqttRetainChannelListener;
import com.calverex.smart.mqtt.ThingMqttServer;
import com.calverex.smart.sdk.api.IGroupListener;
import com.calverex.smart.sdk.api.IResultCallback;
import com.calverex.smart.sdk.api.IThingGroup;
import com.calverex.smart.sdk.bean.DeviceBean;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** A group's control: dps go to each of its devices, and their dp reports are the group's. */
public class ThingSmartGroup implements IThingGroup {
    private final long groupId;
    private final List<IThingMqttRetainChannelListener> groupListeners = new CopyOnWriteArrayList<>();

    public ThingSmartGroup(long groupId) {
        this.groupId = groupId;
    }

    /** Answers once: success when every device took the dps, else the first error. */
    @Override
    public void publishDps(String dps, IResultCallback callback) {
        List<DeviceBean> devices = ThingHomeSdk.getDataInstance().getDeviceBeanList(groupId);
        if (devices == null || devices.isEmpty()) {
            callback.onError("GROUP_EMPTY", "group " + groupId + " has no devices");
            return;
        }
        // left counts the successes still due, and failed records that an error was passed on. For
        // three devices where one fails, the error goes out once and left stops at 1, so success
        // never fires; if all three succeed, the third success brings left to 0.
        AtomicInteger left = new AtomicInteger(devices.size());
        AtomicBoolean failed = new AtomicBoolean();
        for (DeviceBean device : devices) {
            new ThingSmartDevice(device.devId).publishDps(dps, new IResultCallback() {
                @Override
                public void onError(String code, String error) {
                    // getAndSet lets only the first error through, even when errors arrive on
                    // different threads.
                    if (!failed.getAndSet(true)) {
                        callback.onError(code, error);
                    }
                }

                @Override
                public void onSuccess() {
                    if (left.decrementAndGet() == 0 && !failed.get()) {
                        callback.onSuccess();
                    }
                }
            });
        }
    }

    @Override
    public void registerGroupListener(IGroupListener listener) {
        IThingMqttRetainChannelListener onReport = message -> {
            JSONObject dps = ThingSmartDevice.reportedDps(message);
            // Membership is re-read for each message, so devices added or removed later count
            // without registering again.
            List<DeviceBean> devices = ThingHomeSdk.getDataInstance().getDeviceBeanList(groupId);
            if (dps != null && devices != null
                    && devices.stream().anyMatch(device -> device.devId.equals(message.getDataId()))) {
                // The listener gets the reporting device's dps under the group id; which member
                // sent them is not passed on.
                listener.onDpUpdate(groupId, dps.toJSONString());
            }
        };
        groupListeners.add(onReport);
        ThingMqttServer.INSTANCE.registerMqttRetainChannelListener(onReport);
    }

    @Override
    public void unRegisterGroupListener() {
        for (IThingMqttRetainChannelListener listener : groupListeners) {
            ThingMqttServer.INSTANCE.removeMqttRetainChannelListener(listener);
        }
        groupListeners.clear();
    }
}
