/*
 * Connects to a virtual camera by sending an asynchronous request with the device id. The playback
 * URL and key in the answer go to the underlying camera P2P object, which creates the device and
 * reports the result to the caller's callback. Around that request it writes fixed capability
 * values and a fixed camera configuration into the SDK shared preferences. Camera-info queries are
 * answered from that same fixed configuration rather than from the network. createCameraP2P has to
 * run before connect or startPreview, since both skip the device steps while mCameraP2P is null.
 */
package com.calverex.smart.camera.middleware.p2p;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calverex.smart.android.base.ApiParams;
import com.calverex.smart.android.network.Business;
import com.calverex.smart.android.network.http.BusinessResponse;
import com.calverex.smart.camera.camerasdk.thingplayer.callback.OperationDelegateCallBack;
import com.calverex.smart.camera.ipccamerasdk.bean.CameraInfoBean;
import com.calverex.smart.camera.ipccamerasdk.bean.ConfigCameraBean;
import com.calverex.smart.camera.ipccamerasdk.p2p.ICameraP2P;
import com.calverex.smart.camera.middleware.CameraLogger;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.camera.utils.chaos.SDKSharePreferencesUtil;

public final class VirtualCameraP2P extends ThingSmartCameraP2P {
    /**
     * Replaced on every connect, so after repeated connects destroyCameraBusiness releases only
     * the most recent instance.
     */
    public Business business;

    public VirtualCameraP2P(int type, String id) {
        super(type, id);
    }

    @Override
    public final void connect(String uuid, OperationDelegateCallBack communication) {
        business = new Business();
        // The answer arrives later on the listener below, while the rest of connect goes on at
        // once without waiting for it.
        ApiParams createPostParams = com.google.android.material.internal.a_2.b("thing.m.ipc.virtual.video.get", "1.0", "devId", uuid);
        business.asyncRequest(createPostParams, new Business.ResultListener() {
            @Override
            public final void onFailure(BusinessResponse businessResponse, Object obj, String str) {
                if (communication != null) {
                    // Every failure reaches the caller as the same triple (0, 0, -10001), so
                    // network errors and bad answers look alike to the caller.
                    communication.onFailure(0, 0, -10001);
                }
            }

            @Override
            public final void onSuccess(BusinessResponse businessResponse, Object obj, String str) {
                // The body is cast to a fastjson JSONObject, and a body of another type makes the
                // cast throw into the catch below.
                JSONObject jSONObject = (JSONObject) obj;
                try {
                    String playUrl = jSONObject.getString("url");
                    String encryptKey = jSONObject.getString("secretKey");
                    // When either value is empty, the caller gets -10001 as for a failed request.
                    if (TextUtils.isEmpty(playUrl) || TextUtils.isEmpty(encryptKey)) {
                        L.i("ThingSmartVirtualCameraP2P", "playUrl or encryptKey is null");
                        onFailure(businessResponse, obj, str);
                        return;
                    }
                    // The URL and key are used only when createCameraP2P has already built
                    // mCameraP2P and uuid is non-null. The outcome of device creation reaches the
                    // caller through DeviceCreateCallback.
                    ICameraP2P iCameraP2P = mCameraP2P;
                    if (iCameraP2P != null) {
                        if (uuid != null) {
                            ConfigCameraBean configCameraBean = new ConfigCameraBean();
                            configCameraBean.setVirtualCameraUrl(playUrl);
                            configCameraBean.setVirtualCameraEncryptKey(encryptKey);
                            configCameraBean.setDevId(uuid);
                            iCameraP2P.createDevice(new DeviceCreateCallback(communication), configCameraBean);
                        }
                    }
                } catch (Exception unused) {
                    // A missing body or a device that fails to be created fails the connect too.
                    onFailure(businessResponse, obj, str);
                }
            }
        });
        // These values are written synchronously, before the request above has answered, so they
        // are set whether or not the connect succeeds. requestCameraInfo writes the same six
        // values again.
        getSpUtil().putIntValue("hardwareCapability", 4);
        getSpUtil().putIntValue("hardwareCapability_count", 2);
        getSpUtil().putIntValue("callmode", 1);
        getSpUtil().putIntValue("callmode_count", 2);
        getSpUtil().putIntValue("camera_video_clarity", 4);
        getSpUtil().putIntValue("video_num", 2);
        SDKSharePreferencesUtil sDKSharePreferencesUtil = getSpUtil();
        CameraInfoBean cameraInfoBean = new CameraInfoBean();
        // If parsing throws, the empty CameraInfoBean created above is kept. Either way the
        // clarity is forced to 4 before the bean is stored as JSON under "camera_config_info".
        try {
            cameraInfoBean = JSON.parseObject("{\"maxZoomInTimes\":12,\"vedioClarity\":4,\"id\":\"6c3a42121c0e631ff7hum3\",\"skill\":\"{\\\"cloudGW\\\":1,\\\"videos\\\":[{\\\"streamType\\\":2,\\\"codecType\\\":4,\\\"sampleRate\\\":90000,\\\"profileId\\\":\\\"\\\",\\\"width\\\":1920,\\\"height\\\":1080},{\\\"streamType\\\":4,\\\"codecType\\\":4,\\\"width\\\":640,\\\"height\\\":360}],\\\"audios\\\":[{\\\"codecType\\\":101,\\\"sampleRate\\\":8000,\\\"dataBit\\\":16,\\\"channels\\\":1}],\\\"p2p\\\":3,\\\"cloudStorage\\\":1,\\\"doorbellStorage\\\":1,\\\"aiDetect\\\":1,\\\"localStorage\\\":16777217,\\\"cascade\\\":1,\\\"sdk_version\\\":\\\"5.0.1\\\",\\\"cloudStorage\\\":1,\\\"webrtc\\\":3,\\\"video_num\\\": 2}\",\"upgradeRelay\":true,\"p2pSpecifiedType\":4,\"password\":\"P2P_PASSWORD_PLACEHOLDER\",\"p2pPolicy\":0,\"p2pId\":\"6c3a42121c0e631ff7hum3\",\"p2pType\":4,\"isLowPower\":false,\"timeZoneId\":\"Asia\\/Shanghai\",\"audioAttributes\":{\"hardwareCapability\":[1,2],\"callMode\":[1,2]}}", CameraInfoBean.class);
        } catch (Exception e) {
            L.e("ThingSmartVirtualCameraP2P", "config JSON parseObject error");
        }
        cameraInfoBean.setVedioClarity(4);
        sDKSharePreferencesUtil.putStringValue("camera_config_info", JSON.toJSONString(cameraInfoBean));
        // In this class requestCameraInfo calls onSuccess synchronously with the fixed result, so
        // the per-device config is saved before connect returns. Only onSuccess is ever called
        // there, so the empty onFailure has no effect.
        requestCameraInfo(uuid, new Business.ResultListener() {
            @Override
            public final void onFailure(BusinessResponse businessResponse, Object obj, String str) {
            }

            @Override
            public final void onSuccess(BusinessResponse businessResponse, Object obj, String str) {
                // The config is keyed by device id, so an empty uuid skips storing it.
                if (!TextUtils.isEmpty(uuid) && businessResponse != null) {
                    getSpUtil().setConfigInfoByDevice(uuid, businessResponse.getResult());
                }
            }
        });
    }

    @Override
    public final void connectWithDevId(String devId, OperationDelegateCallBack operationDelegateCallBack) {
        // Same flow as connect, with the device id used as the uuid.
        connect(devId, operationDelegateCallBack);
    }

    @Override
    public final void createCameraP2P(String devId) {
        try {
            // Device features are set before the P2P object is built. The concrete class comes
            // from CameraStrategy for sdkProvider and is created by reflection through its public
            // no-argument constructor.
            setDeviceFeatures();
            mCameraP2P = (ICameraP2P) CameraStrategy.getCamera(sdkProvider).getConstructor().newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            CameraLogger.logError(new StringBuilder("generateCamera failed, provider: "), sdkProvider, "ThingSmartVirtualCameraP2P");
        }
    }

    @Override
    public final void destroyCameraBusiness() {
        // Base cleanup runs first, then the request helper made by connect is released. If connect
        // never ran, the field is null and the step is skipped.
        super.destroyCameraBusiness();
        Business business2 = business;
        if (business2 != null) {
            business2.onDestroy();
        }
    }

    // Answers with a fixed camera configuration instead of querying the cloud.
    @Override
    public final void requestCameraInfo(String devId, Business.ResultListener resultListener) {
        // Without a listener, only the preferences are written. With one, the listener receives
        // the raw JSON as the response result and the parsed bean, clarity forced to 4, as its
        // object, both on the calling thread.
        if (resultListener != null) {
            BusinessResponse businessResponse = new BusinessResponse();
            businessResponse.setResult("{\"maxZoomInTimes\":12,\"vedioClarity\":4,\"id\":\"6c3a42121c0e631ff7hum3\",\"skill\":\"{\\\"cloudGW\\\":1,\\\"videos\\\":[{\\\"streamType\\\":2,\\\"codecType\\\":4,\\\"sampleRate\\\":90000,\\\"profileId\\\":\\\"\\\",\\\"width\\\":1920,\\\"height\\\":1080},{\\\"streamType\\\":4,\\\"codecType\\\":4,\\\"width\\\":640,\\\"height\\\":360}],\\\"audios\\\":[{\\\"codecType\\\":101,\\\"sampleRate\\\":8000,\\\"dataBit\\\":16,\\\"channels\\\":1}],\\\"p2p\\\":3,\\\"cloudStorage\\\":1,\\\"doorbellStorage\\\":1,\\\"aiDetect\\\":1,\\\"localStorage\\\":16777217,\\\"cascade\\\":1,\\\"sdk_version\\\":\\\"5.0.1\\\",\\\"cloudStorage\\\":1,\\\"webrtc\\\":3,\\\"video_num\\\": 2}\",\"upgradeRelay\":true,\"p2pSpecifiedType\":4,\"password\":\"P2P_PASSWORD_PLACEHOLDER\",\"p2pPolicy\":0,\"p2pId\":\"6c3a42121c0e631ff7hum3\",\"p2pType\":4,\"isLowPower\":false,\"timeZoneId\":\"Asia\\/Shanghai\",\"audioAttributes\":{\"hardwareCapability\":[1,2],\"callMode\":[1,2]}}");
            CameraInfoBean cameraInfoBean = new CameraInfoBean();
            try {
                cameraInfoBean = JSON.parseObject("{\"maxZoomInTimes\":12,\"vedioClarity\":4,\"id\":\"6c3a42121c0e631ff7hum3\",\"skill\":\"{\\\"cloudGW\\\":1,\\\"videos\\\":[{\\\"streamType\\\":2,\\\"codecType\\\":4,\\\"sampleRate\\\":90000,\\\"profileId\\\":\\\"\\\",\\\"width\\\":1920,\\\"height\\\":1080},{\\\"streamType\\\":4,\\\"codecType\\\":4,\\\"width\\\":640,\\\"height\\\":360}],\\\"audios\\\":[{\\\"codecType\\\":101,\\\"sampleRate\\\":8000,\\\"dataBit\\\":16,\\\"channels\\\":1}],\\\"p2p\\\":3,\\\"cloudStorage\\\":1,\\\"doorbellStorage\\\":1,\\\"aiDetect\\\":1,\\\"localStorage\\\":16777217,\\\"cascade\\\":1,\\\"sdk_version\\\":\\\"5.0.1\\\",\\\"cloudStorage\\\":1,\\\"webrtc\\\":3,\\\"video_num\\\": 2}\",\"upgradeRelay\":true,\"p2pSpecifiedType\":4,\"password\":\"P2P_PASSWORD_PLACEHOLDER\",\"p2pPolicy\":0,\"p2pId\":\"6c3a42121c0e631ff7hum3\",\"p2pType\":4,\"isLowPower\":false,\"timeZoneId\":\"Asia\\/Shanghai\",\"audioAttributes\":{\"hardwareCapability\":[1,2],\"callMode\":[1,2]}}", CameraInfoBean.class);
            } catch (Exception e) {
                L.e("ThingSmartVirtualCameraP2P", "config JSON parseObject error");
            }
            cameraInfoBean.setVedioClarity(4);
            resultListener.onSuccess(businessResponse, cameraInfoBean, "");
        }
        getSpUtil().putIntValue("hardwareCapability", 4);
        getSpUtil().putIntValue("hardwareCapability_count", 2);
        getSpUtil().putIntValue("callmode", 1);
        getSpUtil().putIntValue("callmode_count", 2);
        getSpUtil().putIntValue("camera_video_clarity", 4);
        getSpUtil().putIntValue("video_num", 2);
    }

    @Override
    public final void startPreview(int clarity, OperationDelegateCallBack operationDelegateCallBack) {
        // Features are applied again before each preview. When mCameraP2P is null the call returns
        // without ever invoking the callback.
        setDeviceFeatures();
        ICameraP2P iCameraP2P = mCameraP2P;
        if (iCameraP2P != null) {
            iCameraP2P.startPreview(clarity, operationDelegateCallBack);
        }
    }
}
