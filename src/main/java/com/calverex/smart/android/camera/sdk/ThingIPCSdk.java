/*
 * Exposes one shared Camera object through three interface views (core, doorbell and cloud) and a
 * lazily made HomeProxy. Camera answers each query by reading the device's stored camera info JSON
 * from the SDK's shared preferences and parsing it as a CameraInfoBean. A missing entry gives
 * null, so yes-or-no questions answer false and the P2P type falls back to the SDK's own. getVAS
 * builds a new service object on each call, while the camera and the proxy are single instances.
 */
package com.calverex.smart.android.camera.sdk;

import com.alibaba.fastjson.JSON;
import com.calverex.smart.android.camera.sdk.api.IThingIPCCloud;
import com.calverex.smart.android.camera.sdk.api.IThingIPCCore;
import com.calverex.smart.android.camera.sdk.api.IThingIPCDoorBellManager;
import com.calverex.smart.android.camera.sdk.api.IThingIPCDoorbell;
import com.calverex.smart.android.camera.sdk.api.IThingIPCVAS;
import com.calverex.smart.camera.api.ThingCameraConstants;
import com.calverex.smart.camera.ipccamerasdk.bean.CameraInfoBean;
import com.calverex.smart.camera.ipccamerasdk.cloud.IThingCloudCamera;
import com.calverex.smart.camera.ipccamerasdk.cloud.ThingCloudCamera;
import com.calverex.smart.camera.middleware.DoorBellManager;
import com.calverex.smart.camera.middleware.ThingIPCVASImpl;
import com.calverex.smart.camera.middleware.p2p.CameraStrategy;
import com.calverex.smart.camera.middleware.p2p.IThingSmartCameraP2P;
import com.calverex.smart.camera.middleware.p2p.ThingSmartCameraP2P;
import com.calverex.smart.camera.nativeapi.ThingCameraNative;
import com.calverex.smart.camera.utils.chaos.SDKSharePreferencesUtil;
import com.calverex.smart.home.sdk.ThingHomeDataStore;
import com.calverex.smart.home.sdk.ThingHomeSdk;

/**
 * The IPC SDK's entry: cameras, doorbell and cloud storage. What it knows of a device comes from
 * the camera info that the device's last connect got from the cloud.
 */
public final class ThingIPCSdk {
    /**
     * Static and made eagerly, so all three getters return this same instance.
     */
    private static final Camera CAMERA = new Camera();
    /**
     * Guarded by getHomeProxy's class lock. It is made on first use, and making it constructs a
     * ThingHomeCamera, which registers with MQTT.
     */
    private static HomeProxy homeProxy;

    private ThingIPCSdk() {
    }

    public static IThingIPCCore getCameraInstance() {
        return CAMERA;
    }

    public static IThingIPCDoorbell getDoorbell() {
        return CAMERA;
    }

    public static IThingIPCCloud getCloud() {
        return CAMERA;
    }

    /** The cameras' messages and the devices, as the home's SDK holds them. */
    public static synchronized HomeProxy getHomeProxy() {
        if (homeProxy == null) {
            homeProxy = new HomeProxy();
        }
        return homeProxy;
    }

    /** The cloud's pages of the value-added services: cloud storage, AI, traffic and inspections. */
    public static IThingIPCVAS getVAS() {
        return new ThingIPCVASImpl();
    }

    public static final class HomeProxy {
        private final ThingHomeCamera cameraInstance = new ThingHomeCamera();

        public ThingHomeCamera getCameraInstance() {
            return cameraInstance;
        }

        public ThingHomeDataStore getDataInstance() {
            return ThingHomeSdk.getDataInstance();
        }
    }

    private static final class Camera implements IThingIPCCore, IThingIPCDoorbell, IThingIPCCloud {
        @Override
        public IThingSmartCameraP2P createCameraP2P(String devId) {
            CameraInfoBean info = cameraInfo(devId);
            // Before a first connect the device is taken for the SDK's own P2P type
            int type = info != null ? info.getP2pType() : ThingCameraConstants.P2PType.THING_P2P.value();
            // Checks that CameraStrategy knows the type and returns null if not; otherwise it
            // builds a new ThingSmartCameraP2P on every call, so callers should keep the one they
            // got.
            return CameraStrategy.getCamera(type) == null ? null : new ThingSmartCameraP2P(type, devId);
        }

        @Override
        public boolean isLowPowerDevice(String devId) {
            CameraInfoBean info = cameraInfo(devId);
            return info != null && info.isLowPower();
        }

        @Override
        public void wirelessWake(String devId) {
            CameraInfoBean info = cameraInfo(devId);
            // Uses the stored P2P id when there is one; before any info is stored, the device id
            // itself is passed.
            ThingCameraNative.setRemoteOnline(info != null ? info.getP2pId() : devId);
        }

        @Override
        public IThingIPCDoorBellManager getDoorBellManager() {
            return DoorBellManager.INSTANCE;
        }

        @Override
        public IThingCloudCamera createCloudCamera() {
            return new ThingCloudCamera();
        }

        @Override
        public boolean isSupportCloudStorage(String devId) {
            CameraInfoBean info = cameraInfo(devId);
            // Needs the info, a skill string, and a cloudStorage key equal to 1. For example,
            // skill {"cloudStorage":1} gives true, while a missing key reads as 0 through
            // getIntValue and gives false.
            return info != null && info.getSkill() != null && JSON.parseObject(info.getSkill()).getIntValue("cloudStorage") == 1;
        }

        private static CameraInfoBean cameraInfo(String devId) {
            // Makes a new util and does a fresh read on each query; nothing is cached in this
            // class.
            String json = new SDKSharePreferencesUtil().getConfigInfoByDevice(devId);
            return json == null ? null : JSON.parseObject(json, CameraInfoBean.class);
        }
    }
}
