/*
 * Declares the app's control of one P2P camera. It covers connecting and tearing down the session,
 * binding a listener and a render target, live preview and talk, and local snapshots and
 * recordings. It also covers playing SD-card records, cloud video, and audio or video messages.
 * BaseCameraP2P forwards its calls here, and CameraP2PImpl carries them out over the native
 * session.
 */
package com.calverex.smart.camera.ipccamerasdk.p2p;

import android.content.Context;

import com.calverex.smart.camera.camerasdk.thingplayer.callback.AbsP2pCameraListener;
import com.calverex.smart.camera.camerasdk.thingplayer.callback.OperationDelegateCallBack;
import com.calverex.smart.camera.ipccamerasdk.bean.CameraInfoBean;
import com.calverex.smart.camera.ipccamerasdk.bean.ConfigCameraBean;
import com.calverex.smart.camera.middleware.p2p.DeviceCreateCallback;

import java.util.concurrent.Executor;

/**
 * A P2P camera: one session with a device, reached with the device's camera info. Each call
 * answers its callback once; a finish callback answers when what plays has played to its end.
 */
public interface ICameraP2P {
    Executor getExecutor();

    /**
     * mode and audioPlaySync go to the native connect unchanged; a success answers the session id
     * as text.
     */
    void connect(CameraInfoBean info, int mode, boolean audioPlaySync, OperationDelegateCallBack callBack);

    /**
     * active is passed to the native disconnect; a successful disconnect marks the camera as not
     * connected.
     */
    void disconnect(boolean active, OperationDelegateCallBack callBack);

    /**
     * Tears the session down at once, with no answer.
     */
    void destroyP2P();

    /**
     * True while the session is up; BaseCameraP2P also counts its own pending connect.
     */
    boolean isConnecting();

    void registerP2PCameraListener(AbsP2pCameraListener listener);

    void removeOnP2PCameraListener();

    /** Binds the render target that a video view created; its frames go there. */
    void generateCameraView(Object view);

    /**
     * clarity is the stream clarity asked for. BaseCameraP2P's overload without it uses the camera
     * info's vedioClarity.
     */
    void startPreview(int clarity, OperationDelegateCallBack callBack);

    void stopPreview(OperationDelegateCallBack callBack);

    /** Answers the clarity now streamed. */
    void setVideoClarity(int clarity, OperationDelegateCallBack callBack);

    void getVideoClarity(OperationDelegateCallBack callBack);

    /** 1 mutes the camera's sound, 0 plays it; answers the mute now set. */
    void setMute(int mute, OperationDelegateCallBack callBack);

    /** 0 is the plain voice; each higher number a stronger robot voice. */
    void setAudioEffect(int effect);

    void startAudioTalk(OperationDelegateCallBack callBack);

    void stopAudioTalk(OperationDelegateCallBack callBack);

    /**
     * Sends length bytes of PCM talk audio and returns the native result code.
     */
    int sendAudioTalkData(byte[] data, int length);

    /** Saves the picture shown as a JPEG file; answers its path. */
    void snapshot(String folderPath, String fileName, Context context, OperationDelegateCallBack callBack);

    /**
     * The file goes under folderPath with fileName; the answer is the joined path.
     */
    void startRecordLocalMp4(String folderPath, String fileName, Context context, OperationDelegateCallBack callBack);

    /** Answers the path of the MP4 file saved. */
    void stopRecordLocalMp4(OperationDelegateCallBack callBack);

    /** Answers the days of the month that have SD-card recordings: {"days":[1,5]}. */
    void queryRecordDaysByMonth(int year, int month, OperationDelegateCallBack callBack);

    /** Answers the day's recordings: {"items":[{"startTime":s,"endTime":s,"type":t}]}, in seconds. */
    void queryRecordTimeSliceByDay(int year, int month, int day, OperationDelegateCallBack callBack);

    void startPlayBack(int startTime, int stopTime, int playTime, OperationDelegateCallBack callBack, OperationDelegateCallBack finishCallBack);

    void pausePlayBack(OperationDelegateCallBack callBack);

    void resumePlayBack(OperationDelegateCallBack callBack);

    void stopPlayBack(OperationDelegateCallBack callBack);

    /**
     * jsonAuthParams and encryptKey are handed to the native player as they are.
     */
    void playCloudDataWithStartTime(long startTime, long endTime, boolean isEvent, String jsonAuthParams, String encryptKey, OperationDelegateCallBack callBack, OperationDelegateCallBack finishCallBack);

    void pausePlayCloudVideo(OperationDelegateCallBack callBack);

    void resumePlayCloudVideo(OperationDelegateCallBack callBack);

    void stopPlayCloudVideo(OperationDelegateCallBack callBack);

    /** startTime is in milliseconds, as for audio messages. */
    void playVideoMessage(String videoUrl, int startTime, String encryptKey, OperationDelegateCallBack callBack, OperationDelegateCallBack finishCallBack);

    void pauseVideoMessage(OperationDelegateCallBack callBack);

    void resumeVideoMessage(OperationDelegateCallBack callBack);

    void stopVideoMessage(OperationDelegateCallBack callBack);

    void playAudioMessage(String audioUrl, int startTime, String encryptKey, OperationDelegateCallBack callBack, OperationDelegateCallBack finishCallBack);

    void pauseAudioMessage(OperationDelegateCallBack callBack);

    void resumeAudioMessage(OperationDelegateCallBack callBack);

    void stopAudioMessage(OperationDelegateCallBack callBack);

    /** Connects a virtual camera, whose preview then plays the config's cloud video. */
    void createDevice(DeviceCreateCallback callBack, ConfigCameraBean config);

    /** The device's features (its camera info's skill JSON), for the session. */
    void setDeviceFeatures(String jsonFeatures);
}
