/*
 * start takes the gateway's already-known sub-devices as reported, then runs a poll loop on the
 * main looper. Each poll asks the cloud for the gateway's sub-devices, stores and announces every
 * id not yet reported, and schedules the next poll two seconds after the answer arrives. A
 * separate timer set to the builder's timeout stops the activator and reports an error if it is
 * still running. stop clears every pending post, so a later poll or timeout cannot fire.
 */
package com.calverex.smart.home.sdk;

import android.os.Handler;
import android.os.Looper;

import com.calverex.smart.android.base.ApiParams;
import com.calverex.smart.android.network.Business;
import com.calverex.smart.android.network.http.BusinessResponse;
import com.calverex.smart.home.sdk.builder.ThingGwSubDevActivatorBuilder;
import com.calverex.smart.interior.device.bean.DeviceRespBean;
import com.calverex.smart.sdk.api.IThingActivator;
import com.calverex.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Waits for sub-devices to join a gateway: asks the cloud for the gateway's sub-devices every two
 * seconds and reports each one that the home didn't hold under the gateway when it started, once,
 * until stopped or timed out; the caller picks its own.
 */
public class GwSubDevActivator implements IThingActivator {
    public static final String API_SUB_DEVICES = "thing.m.device.sub.list";
    private static final long INTERVAL_MS = 2000;
    /**
     * This handler is bound to the main looper, so scheduled polls, the timeout and their removal
     * all run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ThingGwSubDevActivatorBuilder builder;
    /**
     * Holds ids that were known at start or have already been announced. Only a successful add
     * lets a device be announced, so each id is announced once.
     */
    private final Set<String> reported = new HashSet<>();
    /**
     * Volatile, so a stop made on one thread is seen by a network callback on another.
     */
    private volatile boolean running;

    public GwSubDevActivator(ThingGwSubDevActivatorBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void start() {
        running = true;
        // Sub-devices the home already holds under this gateway count as reported, so only
        // newcomers get announced.
        for (DeviceBean device : ThingHomeSdk.getDataInstance().getDeviceList()) {
            if (builder.getDevId().equals(device.parentDevId)) {
                reported.add(device.devId);
            }
        }
        handler.post(this::poll);
        // Finding sub-devices does not cancel this timer. Unless the caller calls stop, the error
        // arrives at timeout even after successes. The timer calls stop before reporting, so no
        // poll follows it.
        handler.postDelayed(() -> {
            if (running) {
                stop();
                builder.getListener().onError("3006", "no sub-device joined " + builder.getDevId());
            }
        }, builder.getTimeOut());
    }

    @Override
    public void stop() {
        running = false;
        // Clearing every callback drops both the pending poll and the timeout. A poll whose
        // request is already in flight sees running as false and schedules no successor.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        stop();
    }

    private void poll() {
        ApiParams params = new ApiParams(API_SUB_DEVICES, "1.0", true);
        params.putPostData("gwId", builder.getDevId());
        new Business().asyncArrayList(params, DeviceRespBean.class, new Business.ResultListener<ArrayList<DeviceRespBean>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<DeviceRespBean> result, String apiName) {
                // A failed request does not end the loop; the next round still comes after the
                // interval.
                next();
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<DeviceRespBean> devices, String apiName) {
                for (DeviceRespBean device : devices) {
                    // running is checked for each device, so a stop in the middle of a list
                    // announces nothing further. Each new device is stored in the data store
                    // before the listener hears of it.
                    if (running && reported.add(device.devId)) {
                        ThingHomeSdk.getDataInstance().putDeviceBean(device);
                        builder.getListener().onActiveSuccess(device);
                    }
                }
                next();
            }
        });
    }

    private void next() {
        if (running) {
            // The interval counts from the answer rather than the request, so polls never overlap.
            handler.postDelayed(this::poll, INTERVAL_MS);
        }
    }
}
