/*
 * Drives one native camera session for the app. connect creates the ThingCameraImpl, registers
 * this object as its listener and keeps the session id that every later answer reports. Each other
 * call runs on that camera through call, and reply turns its integer result or native callback
 * into one OperationDelegateCallBack answer. Session events update the connected flag and go to
 * the registered listener, while each YUV frame goes to both the bound view and the listener. When
 * createDevice runs before startPreview, the preview plays the virtual camera's cloud video
 * instead.
 */
package com.calverex.smart.camera.ipccamerasdk.p2p;

import android.content.Context;

import com.calverex.smart.camera.api.ThingCameraConstants;
import com.calverex.smart.camera.api.ThingCameraListener;
import com.calverex.smart.camera.callback.ThingBaseCallback;
import com.calverex.smart.camera.callback.ThingFinishableCallback;
import com.calverex.smart.camera.camerasdk.thingplayer.callback.AbsP2pCameraListener;
import com.calverex.smart.camera.camerasdk.thingplayer.callback.OperationDelegateCallBack;
import com.calverex.smart.camera.ipccamerasdk.bean.CameraInfoBean;
import com.calverex.smart.camera.ipccamerasdk.bean.ConfigCameraBean;
import com.calverex.smart.camera.middleware.p2p.DeviceCreateCallback;
import com.calverex.smart.camera.utils.chaos.thread.UPThreadPoolManager;
import com.calverex.smart.camera.v2.ThingCameraImpl;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.function.ToIntFunction;

/**
 * The P2P camera over one native session (ThingCameraImpl): the app's calls become native calls,
 * the native answers become OperationDelegateCallBack answers, the session's events go to the
 * registered listener and its frames to the bound view.
 */
public class CameraP2PImpl implements ICameraP2P, ThingCameraListener {
    /** ThingCameraImpl's answer when there is no native session. */
    private static final int NO_SESSION = -10000;
    /** Talk data is plain PCM. */
    private static final int ENCODE_PCM = 0;

    /**
     * Replaced only in connect, when it is missing or its handle is no longer valid. Each call
     * reads it once, so a call keeps working on the camera it started with.
     */
    private volatile ThingCameraImpl camera;
    /**
     * Holds the last session that connect got. Every answer reports it, and it is 0 before the
     * first connect.
     */
    private volatile int sessionId;
    /**
     * Set by a successful connect or a session status of 0 or more. Cleared by a successful
     * disconnect, destroyP2P or a negative status.
     */
    private volatile boolean connected;
    private volatile AbsP2pCameraListener listener;
    /**
     * Gets each frame before the listener does.
     */
    private volatile AbsP2pCameraListener view;
    /**
     * The path of the last recording that started, kept until the next one starts so that a stop
     * can answer it.
     */
    private volatile String recordPath;
    /**
     * Set by createDevice; while it is set, startPreview plays this camera's video instead of the
     * live stream.
     */
    private volatile ConfigCameraBean virtualCamera;

    @Override
    public Executor getExecutor() {
        return UPThreadPoolManager.getInstance();
    }

    @Override
    public synchronized void connect(CameraInfoBean info, int mode, boolean audioPlaySync, OperationDelegateCallBack callBack) {
        if (camera == null || !camera.isHandleValid()) {
            // The listener is this object, so session events, frames and echo data come back
            // through the callbacks below.
            camera = new ThingCameraImpl(info.getP2pId(), ThingCameraConstants.P2PType.THING_P2P, null, this);
            camera.setDeviceFeatures(info.getSkill());
        }
        // The native connect answers the session's id, or a negative code
        int session = camera.connect(info.getP2pId(), null, null, info.getPassword(), null, audioPlaySync, mode);
        // Only a non-negative session is kept; a failed connect leaves the old session id and
        // connected flag as they were.
        if (session >= 0) {
            sessionId = session;
            connected = true;
        }
        // Math.min maps any session id to success code 0 and keeps negative codes. Session 3
        // answers onSuccess with "3"; session -3 answers onFailure with -3.
        reply(callBack, Math.min(session, 0), String.valueOf(session));
    }

    @Override
    public void createDevice(DeviceCreateCallback callBack, ConfigCameraBean config) {
        // Stored first, so the preview after this connect already plays the virtual video.
        virtualCamera = config;
        CameraInfoBean info = new CameraInfoBean();
        info.setP2pId(config.getDevId());
        // Mode 1 without audio sync, with a camera info that has neither a password nor a skill.
        connect(info, 1, false, callBack);
    }

    @Override
    public void setDeviceFeatures(String jsonFeatures) {
        call(c -> c.setDeviceFeatures(jsonFeatures));
    }

    @Override
    public void disconnect(boolean active, OperationDelegateCallBack callBack) {
        // With no camera this answers NO_SESSION and leaves the connected flag as it is.
        int result = call(c -> c.disconnect(active));
        if (result == 0) {
            connected = false;
        }
        reply(callBack, result, null);
    }

    @Override
    public void destroyP2P() {
        // Cleared before the native destroy, so isConnecting is false even when there is no
        // camera.
        connected = false;
        call(ThingCameraImpl::destroy);
    }

    @Override
    public boolean isConnecting() {
        // Reports the last known session state, not whether a connect is running.
        return connected;
    }

    @Override
    public void registerP2PCameraListener(AbsP2pCameraListener listener) {
        this.listener = listener;
    }

    @Override
    public void removeOnP2PCameraListener() {
        listener = null;
    }

    @Override
    public void generateCameraView(Object view) {
        // Anything that is not an AbsP2pCameraListener unbinds the view.
        this.view = view instanceof AbsP2pCameraListener ? (AbsP2pCameraListener) view : null;
    }

    @Override
    public void startPreview(int clarity, OperationDelegateCallBack callBack) {
        // Read once, so a concurrent createDevice cannot switch the branch between the check and
        // the use.
        ConfigCameraBean virtual = virtualCamera;
        // The virtual branch passes no finish callback, so the answer at the video's end goes
        // nowhere.
        request(callBack, c -> virtual == null ? c.startPreview(clarity, answer(callBack))
                : c.playVideoMessage(virtual.getVirtualCameraUrl(), 0, virtual.getVirtualCameraEncryptKey(), answer(callBack, null)));
    }

    @Override
    public void stopPreview(OperationDelegateCallBack callBack) {
        request(callBack, c -> c.stopPreview(answer(callBack)));
    }

    @Override
    public void setVideoClarity(int clarity, OperationDelegateCallBack callBack) {
        request(callBack, c -> c.setVideoClarity(clarity, answer(callBack)));
    }

    @Override
    public void getVideoClarity(OperationDelegateCallBack callBack) {
        request(callBack, c -> c.getVideoClarity(answer(callBack)));
    }

    @Override
    public void setMute(int mute, OperationDelegateCallBack callBack) {
        // The native answer's data is dropped; a success answers the mute asked for, so 1 answers
        // "1".
        request(callBack, c -> c.setMute(mute, (data, code) -> reply(callBack, code, String.valueOf(mute))));
    }

    @Override
    public void setAudioEffect(int effect) {
        // A robot voice, whose ratio and pitch change grow with the effect's number
        call(c -> c.setAudioEffectParameters(effect > 0, Math.min(1f, effect / 4f), 1f, 100f, 50f * effect) == 0
                ? c.enableAudioEffect(effect > 0) : -1);
    }

    @Override
    public void startAudioTalk(OperationDelegateCallBack callBack) {
        request(callBack, c -> c.startAudioTalk(answer(callBack)));
    }

    @Override
    public void stopAudioTalk(OperationDelegateCallBack callBack) {
        // Answered at once from the native result, unlike startAudioTalk, whose answer comes
        // through its callback.
        reply(callBack, call(ThingCameraImpl::stopAudioTalk), null);
    }

    @Override
    public int sendAudioTalkData(byte[] data, int length) {
        // Copies the first length bytes. A length past the array pads the copy with zeros, and a
        // negative one throws NegativeArraySizeException. Returns the native result, or NO_SESSION
        // when there is no camera.
        return call(c -> c.sendAudioTalkData(Arrays.copyOf(data, length), ENCODE_PCM));
    }

    @Override
    public void snapshot(String folderPath, String fileName, Context context, OperationDelegateCallBack callBack) {
        // The answer's data is this joined path: folder "a" and name "b.jpg" give "a/b.jpg".
        String path = new File(folderPath, fileName).getPath();
        reply(callBack, call(c -> c.snapshot(path, ThingCameraConstants.Rotation.NONE)), path);
    }

    @Override
    public void startRecordLocalMp4(String folderPath, String fileName, Context context, OperationDelegateCallBack callBack) {
        String path = new File(folderPath, fileName).getPath();
        // The native call gets the folder and the name separately; the joined path is only what
        // the answer and the later stop report.
        int result = call(c -> c.startRecordLocalMp4(folderPath, fileName, null, ThingCameraConstants.Rotation.NONE.value()));
        if (result == 0) {
            recordPath = path;
        }
        reply(callBack, result, path);
    }

    @Override
    public void stopRecordLocalMp4(OperationDelegateCallBack callBack) {
        // Answers the path of the last recording that started, or an empty string if none ever
        // did.
        reply(callBack, call(ThingCameraImpl::stopRecordLocalMp4), recordPath);
    }

    @Override
    public void queryRecordDaysByMonth(int year, int month, OperationDelegateCallBack callBack) {
        // Zero-pads the year to four digits and the month to two, so month 3 becomes 03. Locale.US
        // keeps the digits ASCII in any locale.
        String queryMonth = String.format(Locale.US, "%04d%02d", year, month);
        request(callBack, c -> c.getRecordDaysByMonth(queryMonth, answer(callBack)));
    }

    @Override
    public void queryRecordTimeSliceByDay(int year, int month, int day, OperationDelegateCallBack callBack) {
        // Same padding as the month query, with a two-digit day after the month.
        String queryDay = String.format(Locale.US, "%04d%02d%02d", year, month, day);
        request(callBack, c -> c.getRecordFragmentsByDay(queryDay, answer(callBack)));
    }

    @Override
    public void startPlayBack(int startTime, int stopTime, int playTime, OperationDelegateCallBack callBack, OperationDelegateCallBack finishCallBack) {
        // The same native callback answers callBack through onResponse and finishCallBack through
        // onFinished.
        request(callBack, c -> c.startPlayBack(startTime, stopTime, playTime, answer(callBack, finishCallBack)));
    }

    @Override
    public void pausePlayBack(OperationDelegateCallBack callBack) {
        // Pause, resume and stop of this kind answer at once from the native result code, with no
        // data.
        reply(callBack, call(ThingCameraImpl::pausePlayBack), null);
    }

    @Override
    public void resumePlayBack(OperationDelegateCallBack callBack) {
        reply(callBack, call(ThingCameraImpl::resumePlayBack), null);
    }

    @Override
    public void stopPlayBack(OperationDelegateCallBack callBack) {
        request(callBack, c -> c.stopPlayBack(answer(callBack)));
    }

    @Override
    public void playCloudDataWithStartTime(long startTime, long endTime, boolean isEvent, String jsonAuthParams, String encryptKey, OperationDelegateCallBack callBack, OperationDelegateCallBack finishCallBack) {
        request(callBack, c -> c.playCloudDataWithStartTime(startTime, endTime, isEvent, jsonAuthParams, encryptKey, answer(callBack, finishCallBack)));
    }

    @Override
    public void pausePlayCloudVideo(OperationDelegateCallBack callBack) {
        reply(callBack, call(ThingCameraImpl::pausePlayCloudData), null);
    }

    @Override
    public void resumePlayCloudVideo(OperationDelegateCallBack callBack) {
        reply(callBack, call(ThingCameraImpl::resumePlayCloudData), null);
    }

    @Override
    public void stopPlayCloudVideo(OperationDelegateCallBack callBack) {
        reply(callBack, call(ThingCameraImpl::stopPlayCloudData), null);
    }

    @Override
    public void playVideoMessage(String videoUrl, int startTime, String encryptKey, OperationDelegateCallBack callBack, OperationDelegateCallBack finishCallBack) {
        request(callBack, c -> c.playVideoMessage(videoUrl, startTime, encryptKey, answer(callBack, finishCallBack)));
    }

    @Override
    public void pauseVideoMessage(OperationDelegateCallBack callBack) {
        reply(callBack, call(ThingCameraImpl::pauseVideoMessage), null);
    }

    @Override
    public void resumeVideoMessage(OperationDelegateCallBack callBack) {
        reply(callBack, call(ThingCameraImpl::resumeVideoMessage), null);
    }

    @Override
    public void stopVideoMessage(OperationDelegateCallBack callBack) {
        reply(callBack, call(ThingCameraImpl::stopVideoMessage), null);
    }

    @Override
    public void playAudioMessage(String audioUrl, int startTime, String encryptKey, OperationDelegateCallBack callBack, OperationDelegateCallBack finishCallBack) {
        request(callBack, c -> c.playAudioMessage(audioUrl, startTime, encryptKey, answer(callBack, finishCallBack)));
    }

    @Override
    public void pauseAudioMessage(OperationDelegateCallBack callBack) {
        reply(callBack, call(ThingCameraImpl::pauseAudioMessage), null);
    }

    @Override
    public void resumeAudioMessage(OperationDelegateCallBack callBack) {
        reply(callBack, call(ThingCameraImpl::resumeAudioMessage), null);
    }

    @Override
    public void stopAudioMessage(OperationDelegateCallBack callBack) {
        reply(callBack, call(ThingCameraImpl::stopAudioMessage), null);
    }

    @Override
    public void onSessionStatusChanged(int sessionId, int channel, int sessionStatus) {
        // Any non-negative status counts as connected and a negative one marks the session as
        // down, whatever connect's own result was.
        connected = sessionStatus >= 0;
        AbsP2pCameraListener l = listener;
        if (l != null) {
            // The listener gets this camera, not the native session id.
            l.onSessionStatusChanged(this, channel, sessionStatus);
        }
    }

    @Override
    public void onReceiveFrameYUVData(int sessionId, ByteBuffer frame, int width, int height, long timestamp) {
        // Each receiver gets its own duplicate: the bytes are shared but the position and limit
        // are not, so one reader cannot move the other's.
        AbsP2pCameraListener v = view;
        if (v != null) {
            v.onReceiveFrameYUVData(sessionId, frame.duplicate(), width, height, timestamp);
        }
        AbsP2pCameraListener l = listener;
        if (l != null) {
            l.onReceiveFrameYUVData(sessionId, frame.duplicate(), width, height, timestamp);
        }
    }

    @Override
    public void onReceiveSpeakerEchoData(ByteBuffer pcm, int sampleRate) {
        AbsP2pCameraListener l = listener;
        if (l != null) {
            // The echo buffer is passed as it is, with no duplicate, and the view never gets it.
            l.onReceiveSpeakerEchoData(pcm, sampleRate);
        }
    }

    /**
     * Every native call goes through here: camera is read once, and NO_SESSION is returned when
     * there is none.
     */
    private int call(ToIntFunction<ThingCameraImpl> op) {
        ThingCameraImpl c = camera;
        return c == null ? NO_SESSION : op.applyAsInt(c);
    }

    /** A native call that answers through its callback: one refused at once is answered here. */
    private void request(OperationDelegateCallBack callBack, ToIntFunction<ThingCameraImpl> op) {
        // 0 means the native side accepted the call and will answer through its callback. Any
        // other result never reaches that callback, so it is answered here.
        int result = call(op);
        if (result != 0) {
            reply(callBack, result, null);
        }
    }

    /**
     * A null callback drops the answer. The request id is always 0, and null data becomes an empty
     * string, so onSuccess never gets null.
     */
    private void reply(OperationDelegateCallBack callBack, int code, String data) {
        if (callBack == null) {
            return;
        }
        if (code == 0) {
            callBack.onSuccess(sessionId, 0, data == null ? "" : data);
        } else {
            callBack.onFailure(sessionId, 0, code);
        }
    }

    /**
     * Adapts a single native answer to reply: its code picks success or failure, and its data goes
     * on as the result.
     */
    private ThingBaseCallback answer(OperationDelegateCallBack callBack) {
        return (data, code) -> reply(callBack, code, data);
    }

    /**
     * onResponse answers callBack and onFinished answers finishCallBack; a null finishCallBack
     * drops the end answer.
     */
    private ThingFinishableCallback answer(OperationDelegateCallBack callBack, OperationDelegateCallBack finishCallBack) {
        return new ThingFinishableCallback() {
            @Override
            public void onResponse(String data, int errCode) {
                reply(callBack, errCode, data);
            }

            @Override
            public void onFinished(String data, int errCode) {
                reply(finishCallBack, errCode, data);
            }
        };
    }
}
