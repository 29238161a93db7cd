/*
 * Connects and drives the P2P camera of one device. A connect first asks the cloud for the
 * device's camera info and saves its raw JSON per device in shared preferences. Then, on the
 * thread that execute picks, it checks that the info's P2P type matches sdkProvider and connects
 * the ICameraP2P built by reflection from CameraStrategy's class for that type. The connecting
 * flag, set by startConnect and cleared in connectWithInfo's finally, lets only one connect run at
 * a time. All other camera calls go to mCameraP2P unchanged, and startPreview without a clarity
 * uses the kept info's.
 */
package com.calverex.smart.camera.middleware.p2p;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.network.Business;
import com.calverex.smart.android.network.http.BusinessResponse;
import com.calverex.smart.camera.api.ThingCameraConstants;
import com.calverex.smart.camera.camerasdk.thingplayer.callback.AbsP2pCameraListener;
import com.calverex.smart.camera.camerasdk.thingplayer.callback.OperationDelegateCallBack;
import com.calverex.smart.camera.ipccamerasdk.bean.CameraInfoBean;
import com.calverex.smart.camera.ipccamerasdk.bean.ConfigCameraBean;
import com.calverex.smart.camera.ipccamerasdk.p2p.ICameraP2P;
import com.calverex.smart.camera.middleware.InnerConnectParams;
import com.calverex.smart.camera.utils.chaos.SDKSharePreferencesUtil;

/**
 * The P2P camera of one device. A connect gets the device's camera info from the cloud, keeps it
 * for the SDK's questions about the device, and connects the ICameraP2P that CameraStrategy gives
 * for the device's P2P type; the camera's other calls go to that ICameraP2P. One connect runs at a
 * time: another one meanwhile is answered ERROR_CONNECTING.
 */
public abstract class BaseCameraP2P implements IThingSmartCameraP2P {
    private static final String TAG = "BaseCameraP2P";
    /**
     * The cloud API that answers a device's camera info.
     */
    private static final String API_CAMERA_INFO = "thing.m.ipc.config.get";
    /** The native connect's default P2P mode, the one ThingCameraImpl's short connect uses. */
    private static final int DEFAULT_MODE = 1;

    /**
     * Every call below, apart from the connect checks, goes straight to this camera, so it must
     * exist before they run.
     */
    protected ICameraP2P mCameraP2P;
    /**
     * The P2P type this object serves; a camera info of any other type is refused.
     */
    protected int sdkProvider;
    private final String devId;
    private final SDKSharePreferencesUtil spUtil = new SDKSharePreferencesUtil();
    /**
     * The latest cloud request. Each requestCameraInfo replaces it, and destroyCameraBusiness
     * destroys only that one.
     */
    private Business business;
    /**
     * Kept once a connect passes the type check; startPreview reads its clarity.
     */
    private volatile CameraInfoBean cameraInfo;
    /**
     * True from startConnect until connectWithInfo ends, so a second connect in the meantime is
     * refused.
     */
    private volatile boolean connecting;

    public BaseCameraP2P(int type, String id) {
        sdkProvider = type;
        devId = id;
        createCameraP2P(id);
    }

    /** Makes the camera for the device's P2P type; it stays null for a type that has none. */
    public void createCameraP2P(String devId) {
        try {
            // Reflection needs a public no-argument constructor on the class that CameraStrategy
            // gives. Any failure, including a null class, is logged and leaves mCameraP2P as it
            // was.
            mCameraP2P = (ICameraP2P) CameraStrategy.getCamera(sdkProvider).getConstructor().newInstance();
        } catch (Exception e) {
            L.e(TAG, "generateCamera failed, provider: " + sdkProvider);
        }
    }

    /**
     * Runs connectWithInfo after the cloud answers; the subclass picks the thread.
     */
    public abstract void execute(Runnable runnable);

    /** Hands the device's features, from the camera info kept for it, to the camera. */
    public void setDeviceFeatures() {
        // Reads the JSON saved by the last successful info request; nothing happens before one was
        // saved.
        String json = spUtil.getConfigInfoByDevice(devId);
        if (mCameraP2P != null && json != null) {
            // Parses the whole saved info only to take its skill.
            mCameraP2P.setDeviceFeatures(JSON.parseObject(json, CameraInfoBean.class).getSkill());
        }
    }

    public SDKSharePreferencesUtil getSpUtil() {
        return spUtil;
    }

    public void requestCameraInfo(String devId, Business.ResultListener<CameraInfoBean> listener) {
        business = new Business();
        business.asyncRequest(com.google.android.material.internal.a_2.b(API_CAMERA_INFO, "2.0", "devId", devId),
                CameraInfoBean.class, listener);
    }

    public void destroyCameraBusiness() {
        if (business != null) {
            business.onDestroy();
        }
    }

    @Override
    public void connect(String devId, OperationDelegateCallBack callBack) {
        requestAndConnect(devId, DEFAULT_MODE, false, callBack);
    }

    @Override
    public void connect(String devId, int mode, OperationDelegateCallBack callBack) {
        requestAndConnect(devId, mode, false, callBack);
    }

    @Override
    public void connect(String devId, boolean audioPlaySync, OperationDelegateCallBack callBack) {
        requestAndConnect(devId, DEFAULT_MODE, audioPlaySync, callBack);
    }

    @Override
    public void connect(String devId, CameraInfoBean info, OperationDelegateCallBack callBack) {
        // Uses the given info as it is, with no cloud request and nothing saved.
        connect(info, DEFAULT_MODE, false, callBack);
    }

    @Override
    public void connect(CameraInfoBean info, int mode, boolean audioPlaySync, OperationDelegateCallBack callBack) {
        // Runs the whole connect on the caller's thread, not through execute.
        if (startConnect(callBack)) {
            connectWithInfo(info, mode, audioPlaySync, callBack);
        }
    }

    @Override
    public void connectWithDevId(String devId, OperationDelegateCallBack callBack) {
        connect(devId, callBack);
    }

    public void innerConnect(InnerConnectParams innerConnectParams, OperationDelegateCallBack callBack) {
        // A null params object means all defaults: mode 1, no audio sync and this camera's own
        // device.
        InnerConnectParams params = innerConnectParams != null ? innerConnectParams : new InnerConnectParams();
        requestAndConnect(params.devId != null ? params.devId : devId, params.mode, params.audioPlaySync, callBack);
    }

    private void requestAndConnect(String devId, int mode, boolean audioPlaySync, OperationDelegateCallBack callBack) {
        // The gate comes before the cloud request, so a refused connect costs no request.
        if (!startConnect(callBack)) {
            return;
        }
        requestCameraInfo(devId, new Business.ResultListener<CameraInfoBean>() {
            @Override
            public void onSuccess(BusinessResponse response, CameraInfoBean info, String api) {
                if (info != null) {
                    // Saves the response's raw result rather than the parsed bean, so
                    // setDeviceFeatures can parse it later. A null bean saves nothing but still
                    // goes on to connect, which then fails with ERROR_CAMERA_INFO.
                    spUtil.setConfigInfoByDevice(devId, response.getResult());
                }
                execute(() -> connectWithInfo(info, mode, audioPlaySync, callBack));
            }

            @Override
            public void onFailure(BusinessResponse response, CameraInfoBean info, String api) {
                L.e(TAG, "camera info of " + devId + ": " + response.getErrorCode());
                // A failed request still ends in connectWithInfo, so the connecting flag is
                // cleared and the caller gets ERROR_CAMERA_INFO.
                execute(() -> connectWithInfo(null, mode, audioPlaySync, callBack));
            }
        });
    }

    /**
     * Synchronized so the check and the set are one step, and only one of two racing connects
     * passes. Every caller that passes must reach connectWithInfo, the only place that clears the
     * flag.
     */
    private synchronized boolean startConnect(OperationDelegateCallBack callBack) {
        if (connecting) {
            fail(callBack, ThingCameraConstants.ERROR_CONNECTING);
            return false;
        }
        connecting = true;
        return true;
    }

    private void connectWithInfo(CameraInfoBean info, int mode, boolean audioPlaySync, OperationDelegateCallBack callBack) {
        try {
            if (info == null) {
                fail(callBack, ThingCameraConstants.ERROR_CAMERA_INFO);
            } else if (info.getP2pType() != sdkProvider) {
                fail(callBack, ThingCameraConstants.ERROR_P2P_TYPE);
            } else {
                // Kept only after the type matched, so startPreview never reads an info of another
                // type.
                cameraInfo = info;
                mCameraP2P.connect(info, mode, audioPlaySync, callBack);
            }
        } finally {
            // Cleared even if the inner connect throws. With CameraP2PImpl, whose connect answers
            // before it returns, the native connect has finished by this point.
            connecting = false;
        }
    }

    private static void fail(OperationDelegateCallBack callBack, int errCode) {
        if (callBack != null) {
            // Gate and check failures report session id 0 and request id 0.
            callBack.onFailure(0, 0, errCode);
        }
    }

    @Override
    public void createDevice(DeviceCreateCallback callBack, ConfigCameraBean config) {
        mCameraP2P.createDevice(callBack, config);
    }

    @Override
    public void setDeviceFeatures(String jsonFeatures) {
        mCameraP2P.setDeviceFeatures(jsonFeatures);
    }

    @Override
    public void disconnect(OperationDelegateCallBack callBack) {
        // The short disconnect is a passive one, with active false.
        mCameraP2P.disconnect(false, callBack);
    }

    @Override
    public void disconnect(boolean active, OperationDelegateCallBack callBack) {
        mCameraP2P.disconnect(active, callBack);
    }

    @Override
    public void destroyP2P() {
        mCameraP2P.destroyP2P();
        // Destroys the camera first, then the pending cloud request, if there is one.
        destroyCameraBusiness();
    }

    @Override
    public boolean isConnecting() {
        // True while a connect is being set up here, the cloud request included, or while the
        // camera reports itself connected.
        return connecting || mCameraP2P.isConnecting();
    }

    @Override
    public void registerP2PCameraListener(AbsP2pCameraListener listener) {
        mCameraP2P.registerP2PCameraListener(listener);
    }

    @Override
    public void removeOnP2PCameraListener() {
        mCameraP2P.removeOnP2PCameraListener();
    }

    @Override
    public void generateCameraView(Object view) {
        mCameraP2P.generateCameraView(view);
    }

    @Override
    public void startPreview(OperationDelegateCallBack callBack) {
        CameraInfoBean info = cameraInfo;
        // Clarity is 0 before any connect kept an info; otherwise it is the info's vedioClarity,
        // so an info with 2 previews at 2.
        mCameraP2P.startPreview(info == null ? 0 : info.getVedioClarity(), callBack);
    }

    @Override
    public void startPreview(int clarity, OperationDelegateCallBack callBack) {
        mCameraP2P.startPreview(clarity, callBack);
    }

    @Override
    public void stopPreview(OperationDelegateCallBack callBack) {
        mCameraP2P.stopPreview(callBack);
    }

    @Override
    public void setVideoClarity(int clarity, OperationDelegateCallBack callBack) {
        mCameraP2P.setVideoClarity(clarity, callBack);
    }

    @Override
    public void getVideoClarity(OperationDelegateCallBack callBack) {
        mCameraP2P.getVideoClarity(callBack);
    }

    @Override
    public void setMute(int mute, OperationDelegateCallBack callBack) {
        mCameraP2P.setMute(mute, callBack);
    }

    @Override
    public void setAudioEffect(int effect) {
        mCameraP2P.setAudioEffect(effect);
    }

    @Override
    public void startAudioTalk(OperationDelegateCallBack callBack) {
        mCameraP2P.startAudioTalk(callBack);
    }

    @Override
    public void stopAudioTalk(OperationDelegateCallBack callBack) {
        mCameraP2P.stopAudioTalk(callBack);
    }

    @Override
    public int sendAudioTalkData(byte[] data, int length) {
        // Returns the camera's result code as it is.
        return mCameraP2P.sendAudioTalkData(data, length);
    }

    @Override
    public void snapshot(String folderPath, String fileName, Context context, OperationDelegateCallBack callBack) {
        mCameraP2P.snapshot(folderPath, fileName, context, callBack);
    }

    @Override
    public void startRecordLocalMp4(String folderPath, String fileName, Context context, OperationDelegateCallBack callBack) {
        mCameraP2P.startRecordLocalMp4(folderPath, fileName, context, callBack);
    }

    @Override
    public void stopRecordLocalMp4(OperationDelegateCallBack callBack) {
        mCameraP2P.stopRecordLocalMp4(callBack);
    }

    @Override
    public void queryRecordDaysByMonth(int year, int month, OperationDelegateCallBack callBack) {
        mCameraP2P.queryRecordDaysByMonth(year, month, callBack);
    }

    @Override
    public void queryRecordTimeSliceByDay(int year, int month, int day, OperationDelegateCallBack callBack) {
        mCameraP2P.queryRecordTimeSliceByDay(year, month, day, callBack);
    }

    @Override
    public void startPlayBack(int startTime, int stopTime, int playTime, OperationDelegateCallBack callBack, OperationDelegateCallBack finishCallBack) {
        mCameraP2P.startPlayBack(startTime, stopTime, playTime, callBack, finishCallBack);
    }

    @Override
    public void pausePlayBack(OperationDelegateCallBack callBack) {
        mCameraP2P.pausePlayBack(callBack);
    }

    @Override
    public void resumePlayBack(OperationDelegateCallBack callBack) {
        mCameraP2P.resumePlayBack(callBack);
    }

    @Override
    public void stopPlayBack(OperationDelegateCallBack callBack) {
        mCameraP2P.stopPlayBack(callBack);
    }

    @Override
    public void playCloudDataWithStartTime(long startTime, long endTime, boolean isEvent, String jsonAuthParams, String encryptKey, OperationDelegateCallBack callBack, OperationDelegateCallBack finishCallBack) {
        // The auth params and key pass through unchanged; this class adds nothing to cloud
        // playback.
        mCameraP2P.playCloudDataWithStartTime(startTime, endTime, isEvent, jsonAuthParams, encryptKey, callBack, finishCallBack);
    }

    @Override
    public void pausePlayCloudVideo(OperationDelegateCallBack callBack) {
        mCameraP2P.pausePlayCloudVideo(callBack);
    }

    @Override
    public void resumePlayCloudVideo(OperationDelegateCallBack callBack) {
        mCameraP2P.resumePlayCloudVideo(callBack);
    }

    @Override
    public void stopPlayCloudVideo(OperationDelegateCallBack callBack) {
        mCameraP2P.stopPlayCloudVideo(callBack);
    }

    @Override
    public void playVideoMessage(String videoUrl, int startTime, String encryptKey, OperationDelegateCallBack callBack, OperationDelegateCallBack finishCallBack) {
        mCameraP2P.playVideoMessage(videoUrl, startTime, encryptKey, callBack, finishCallBack);
    }

    @Override
    public void pauseVideoMessage(OperationDelegateCallBack callBack) {
        mCameraP2P.pauseVideoMessage(callBack);
    }

    @Override
    public void resumeVideoMessage(OperationDelegateCallBack callBack) {
        mCameraP2P.resumeVideoMessage(callBack);
    }

    @Override
    public void stopVideoMessage(OperationDelegateCallBack callBack) {
        mCameraP2P.stopVideoMessage(callBack);
    }

    @Override
    public void playAudioMessage(String audioUrl, int startTime, String encryptKey, OperationDelegateCallBack callBack, OperationDelegateCallBack finishCallBack) {
        mCameraP2P.playAudioMessage(audioUrl, startTime, encryptKey, callBack, finishCallBack);
    }

    @Override
    public void pauseAudioMessage(OperationDelegateCallBack callBack) {
        mCameraP2P.pauseAudioMessage(callBack);
    }

    @Override
    public void resumeAudioMessage(OperationDelegateCallBack callBack) {
        mCameraP2P.resumeAudioMessage(callBack);
    }

    @Override
    public void stopAudioMessage(OperationDelegateCallBack callBack) {
        mCameraP2P.stopAudioMessage(callBack);
    }
}
