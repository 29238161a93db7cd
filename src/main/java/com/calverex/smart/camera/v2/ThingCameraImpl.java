/*
 * Wraps one native camera object, identified by the long handle, behind ThingCameraInterface. Each
 * method checks that the handle is non-zero, logs the call, and forwards its arguments, with the
 * handle first, to the matching static ThingCameraNative function, returning that function's
 * result. One of two constructors obtains the handle from the native side, for a simple camera or
 * a station camera, and destroy() releases it and sets it back to 0. After that, every method
 * returns a sentinel without touching native code: -10000 for most int methods, -1 for a few,
 * -10000.0 for the bit rate and null for the String methods. Callbacks are mostly handed straight
 * to native code; the cloud download controls and setMute instead call the callback themselves, on
 * the calling thread, and return 0.
 */
package com.calverex.smart.camera.v2;

import android.os.Looper;

import androidx.annotation.MainThread;

import com.calverex.smart.camera.ThingCameraSDKManager;
import com.calverex.smart.camera.api.ThingCameraConstants;
import com.calverex.smart.camera.api.ThingCameraInterface;
import com.calverex.smart.camera.api.ThingCameraListener;
import com.calverex.smart.camera.callback.ThingBaseCallback;
import com.calverex.smart.camera.callback.ThingFileDownloadCallback;
import com.calverex.smart.camera.callback.ThingFinishableCallback;
import com.calverex.smart.camera.callback.ThingProgressiveCallback;
import com.calverex.smart.camera.nativeapi.ThingCameraNative;

import kotlin.text.a_2;

/**
 * Every method except the constructors and isHandleValid() uses the same guard: a zero handle
 * short-circuits to a sentinel, otherwise the handle value goes to ThingCameraNative. The native
 * functions receive the raw long and nothing on the Java side checks it again, so a new method
 * must copy the guard.
 */
public class ThingCameraImpl implements ThingCameraInterface {
    /**
     * Log tag used by every log call in the class, whether through the SDK logger or through
     * a_2.l.
     */
    private static final String TAG = "ThingCameraImpl";

    /**
     * Native camera handle, where 0 means there is no native object, either because the factory
     * returned 0 or because destroy() has run. The field is public and non-final, so code outside
     * the class can read or overwrite it. isHandleValid() and destroy() read it under the instance
     * lock, while the wrappers pass the field to native code directly after the check.
     */
    public long handle = 0L;

    /**
     * 创建SimpleP2P类型摄像机
     */
    public ThingCameraImpl(String did, ThingCameraConstants.P2PType cameraPType, String jsonAuthParams, ThingCameraListener listener) {
        // The factory's result is stored unchecked. If it returns 0 the object still constructs,
        // and every later call takes the sentinel path. cameraPType.value() turns the enum into
        // the int the native layer takes, so a null cameraPType throws NullPointerException here
        // and no handle is created.
        handle = ThingCameraNative.createSimpleCamera(did, cameraPType.value(), jsonAuthParams, listener);
    }

    /**
     * 创建Station类型摄像机
     */
    public ThingCameraImpl(String localKey, String bindCode, String did, ThingCameraConstants.P2PType cameraPType, String jsonAuthParams, ThingCameraListener listener) {
        // Works like the simple-camera constructor, but the station factory also takes localKey
        // and bindCode, in that order before did. A 0 result again leaves every method returning
        // its sentinel.
        handle = ThingCameraNative.createStationCamera(localKey, bindCode, did, cameraPType.value(), jsonAuthParams, listener);
    }


    /********************************************************************************************************************
     * General methods
     *******************************************************************************************************************/
    /**
     * 连接（thing p2p）
     */
    @Override
    public int connect(String did, String localKey, String snapshotToken, String token, String jsonTurnParams, boolean audioPlaySync, int p2pType) {
        // The full connect overload forwards p2pType unchanged, whereas the six-argument overload
        // below fixes it at 1. The native status is returned as-is; only -10000 is produced on the
        // Java side.
        if (isHandleValid()) {
            a_2.l(TAG, "connect() called for thing p2p");
            return ThingCameraNative.connect(handle, did, localKey, snapshotToken, token, jsonTurnParams, audioPlaySync, p2pType);
        }
        return -10000;
    }

    /**
     * 连接（thing p2p），最后一个参数固定为 1
     */
    @Override
    public int connect(String did, String localKey, String snapshotToken, String token, String jsonTurnParams, boolean audioPlaySync) {
        if (isHandleValid()) {
            a_2.l(TAG, "connect() called for thing p2p");
            // This is exactly the seven-argument overload called with p2pType 1. Changing one call
            // without the other makes the two connect paths behave differently for the same
            // arguments.
            return ThingCameraNative.connect(handle, did, localKey, snapshotToken, token, jsonTurnParams, audioPlaySync, 1);
        }
        return -10000;
    }

    @Override
    public int connect(String localKey, String bindCode, String did, String user) {
        if (isHandleValid()) {
            a_2.l(TAG, "connect() called for shangyun p2p");
            // This overload goes to a different native entry, connect4ppcs, and takes user instead
            // of tokens and turn parameters. localKey, bindCode and did come in the same order as
            // the station constructor's.
            return ThingCameraNative.connect4ppcs(handle, localKey, bindCode, did, user);
        }
        return -10000;
    }

    /**
     * 断开摄像机连接
     */
    @Override
    public int disconnect() {
        if (isHandleValid()) {
            a_2.l(TAG, "disconnect() ");
            // The no-argument form passes active = false, so disconnect() behaves the same as
            // disconnect(false).
            return ThingCameraNative.disconnect(handle,false);
        }
        return -10000;
    }

    /**
     * 断开摄像机连接
     */
    @Override
    public int disconnect(boolean active) {
        if (isHandleValid()) {
            a_2.l(TAG, "disconnect() ");
            // The caller's active flag is forwarded unchanged; the disconnect() overload above
            // supplies false for it.
            return ThingCameraNative.disconnect(handle,active);
        }
        return -10000;
    }

    /**
     * 释放底层摄像机对象，之后句柄失效
     */
    @Override
    public synchronized int destroy() {
        // Repeat calls are harmless: a second destroy() finds handle 0 and returns -10000 without
        // reaching native code. The check, the native destroy and the clearing are made under the
        // lock that isHandleValid() reads with, so two threads can't both destroy the handle.
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().e(TAG, " destroy " + handle);
            // The native result is returned as-is, but the handle is cleared on the next line
            // whatever that result was. A native destroy that reports failure therefore can't be
            // retried through this object.
            int result = ThingCameraNative.destroy(handle);
            handle = 0L;
            return result;
        }
        return -10000;
    }

    /**
     * 设置连接的设备信息
     *
     * @param jsonFeatures 设备信息
     */
    @Override
    public int setDeviceFeatures(String jsonFeatures) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "setDeviceFeatures() called with jsonFeatures=[" + jsonFeatures + "]");
            // jsonFeatures is passed through as an unparsed string and also appears verbatim in
            // the debug log. Malformed JSON is not caught on the Java side.
            return ThingCameraNative.setDeviceFeatures(handle, jsonFeatures);
        }
        return -10000;
    }

    @Override
    public int getCameraAbilities(ThingBaseCallback callback) {
        if (isHandleValid()) {
            a_2.l(TAG, "getCameraAbilities() called ");
            // Only the native call's int status comes back from this method. Any ability data has
            // to reach the caller through callback, which this method hands over without calling
            // it.
            return ThingCameraNative.getCameraAbilitys(handle, callback);
        }
        return -10000;
    }

    @Override
    public String getCloudUrls(long startTime, long endTime, boolean isEvent, String jsonAuthParams, String encryptKey) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "getCloudUrls() called with: startTime = [" + startTime + "], endTime = [" + endTime + "], isEvent = [" + isEvent + "], jsonAuthParams = [" + jsonAuthParams + "], encryptKey = [***]");
            // Unlike the int methods, this has no numeric sentinel: a zero handle yields null, so
            // callers must null-check before using the URLs. The log line prints encryptKey as ***
            // and shows the other arguments as passed; keep the mask when editing this or the
            // other log lines that take a key.
            return ThingCameraNative.getCloudUrls(handle, startTime, endTime, isEvent, jsonAuthParams, encryptKey);
        }
        return null;
    }

    /**
     * 返回当前连接MODE
     */
    @Override
    public int getConnectionMode() {
        if (isHandleValid()) {
            a_2.l(TAG, "getConnectionMode() ");
            // Returns whatever int the native layer reports for the current connection. The only
            // value produced in Java is -10000 for a zero handle.
            return ThingCameraNative.getConnectionMode(handle);
        }
        return -10000;
    }

    @Override
    public double getInstantaneousBitRateKBps() {
        if (isHandleValid()) {
            a_2.l(TAG, "getInstantaneousBitRateKBps() called");
            // The result is forwarded as a double, with no unit conversion in Java.
            return ThingCameraNative.getInstantaneousBitRateKBps(handle);
        }
        // This is the double form of the usual sentinel. A destroyed camera reads as -10000.0 KB/s
        // unless the caller tests for that value.
        return -10000.0;
    }

    /********************************************************************************************************************
     * Methods for playback
     *******************************************************************************************************************/
    @Override
    public int startPlayBackV2(int startTime, int stopTime, int encryptionMode, ThingFinishableCallback callback) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "startPlayBackV2() called with: startTime = [" + startTime + "], stopTime = [" + stopTime + "], playTime = [" + encryptionMode + "], callback = [" + callback + "]");
            // Shares ThingCameraNative.startPlayBack with the four-argument startPlayBack below.
            // The only difference is the fifth argument, 1 here and 0 there. A zero handle gives
            // -10000 here.
            return ThingCameraNative.startPlayBack(handle, startTime, stopTime, encryptionMode, 1, callback);
        }
        return -10000;
    }

    @Override
    public int startPlayBack(int startTime, int stopTime, int encryptionMode, ThingFinishableCallback callback) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "startPlayBack() called with: startTime = [" + startTime + "], stopTime = [" + stopTime + "], playTime = [" + encryptionMode + "], callback = [" + callback + "]");
            // Passes 0 as the fifth native argument, where startPlayBackV2 passes 1.
            return ThingCameraNative.startPlayBack(handle, startTime, stopTime, encryptionMode, 0, callback);

        }
        // When the handle is 0, this overload returns -1 rather than the -10000 that
        // startPlayBackV2 returns. A caller that tests only for -10000 will read a destroyed
        // camera here as a native status of -1.
        return -1;
    }



    @Override
    public int startPlayBackDownloadV2(int startTime, int stopTime, String folderPath, String mp4FileName, String thumbFileName, ThingCameraConstants.Rotation rotation, ThingProgressiveCallback callback) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "startPlayBackDownload() called with: startTime = [" + startTime + "], stopTime = [" + stopTime + "], folderPath = [" + folderPath + "], mp4FileName = [" + mp4FileName + "], thumbFileName = [" + thumbFileName + "], rotation = [" + rotation + "], callback = [" + callback + "]");
            // rotation.value() is evaluated while the native arguments are built, so a null
            // rotation throws NullPointerException even with a valid handle. The trailing 1 is the
            // only difference from startPlayBackDownload.
            return ThingCameraNative.startPlayBackDownload(handle, startTime, stopTime, folderPath, mp4FileName, thumbFileName, rotation.value(), 1, callback);
        }
        return -10000;
    }

    @Override
    public int startPlayBackDownload(int startTime, int stopTime, String folderPath, String mp4FileName, String thumbFileName, ThingCameraConstants.Rotation rotation, ThingProgressiveCallback callback) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "startPlayBackDownload() called with: startTime = [" + startTime + "], stopTime = [" + stopTime + "], folderPath = [" + folderPath + "], mp4FileName = [" + mp4FileName + "], thumbFileName = [" + thumbFileName + "], rotation = [" + rotation + "], callback = [" + callback + "]");
            // Passes 0 where the V2 form passes 1. With a zero handle this returns -1, whereas the
            // V2 form returns -10000.
            return ThingCameraNative.startPlayBackDownload(handle, startTime, stopTime, folderPath, mp4FileName, thumbFileName, rotation.value(), 0, callback);
        }
        return -1;
    }

    @Override
    public int pausePlayBackDownload(ThingBaseCallback callback) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "pausePlayBackDownload() called with: callback = [" + callback + "]");
            // Pause, resume and stop for playback downloads all hand the callback to native code
            // and return the native status. The cloud download controls further down work
            // differently: they call the callback themselves and return 0.
            return ThingCameraNative.pausePlayBackDownload(handle, callback);
        }
        return -10000;
    }

    @Override
    public int resumePlayBackDownload(ThingBaseCallback callback) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "resumePlayBackDownload() called with: callback = [" + callback + "]");
            // The callback is forwarded and not called here, so the return value is the native
            // status.
            return ThingCameraNative.resumePlayBackDownload(handle, callback);
        }
        return -10000;
    }

    @Override
    public int stopPlayBackDownload(ThingBaseCallback callback) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "stopPlayBackDownload() called with: callback = [" + callback + "]");
            // The same forwarding as pause and resume, with the callback passed through untouched.
            return ThingCameraNative.stopPlayBackDownload(handle, callback);
        }
        return -10000;
    }

    /**
     * play back
     *
     * @param playTime       播放时间
     * @param playBackMode   回放模式
     * @param jsonFragments  录像片段索引
     * @param callback       {@link ThingFinishableCallback}
     */
    @Override
    public int startPlayBack(int playTime, int playBackMode, String jsonFragments, ThingFinishableCallback callback) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "startPlayBack() called with: playTime = [" + playTime + "], mode = [" + playBackMode + "], jsonFragments = [" + jsonFragments + "], callback = [" + callback + "]");
            // Java picks this overload by its signature (int, int, String, callback) rather than
            // the (int, int, int, callback) form. For example, startPlayBack(10, 1, null, cb)
            // compiles only against this one, since null can't be an int. It goes to
            // startPlayBackWithPlayTime, and jsonFragments stays an unparsed string.
            return ThingCameraNative.startPlayBackWithPlayTime(handle, playTime, playBackMode, jsonFragments, callback);
        }
        return -10000;
    }


    /**
     * 下载回放图片
     *
     * @param startTime      startTime
     * @param stopTime      stopTime
     * @param folderPath     folderPath  保存路径路径
     * @param saveFilename   saveFilename 保存文件名
     * @param callback       回调结果
     */
    @Override
    public int downloadPlaybackImage(int startTime, int stopTime, String folderPath, String saveFilename, ThingBaseCallback callback) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "downloadPlaybackImage() called with: startTime = [" + startTime + "], stopTime = [" + stopTime + "], folder = [" + folderPath + "], saveFilename = [" + saveFilename + "], callback = [" + callback + "]");
            // startTime and stopTime are ints here, while the cloud methods take longs. Both are
            // forwarded without range checks, so a stopTime earlier than startTime reaches native
            // code as-is.
            return ThingCameraNative.downloadPlaybackImage(handle, startTime, stopTime, folderPath, saveFilename, callback);
        }
        return -10000;
    }

    @Override
    public int stopPlayBack(ThingBaseCallback callback) {
        if (isHandleValid()) {
            a_2.l(TAG, "stopPlayBack() called");
            // Stopping playback takes a callback. pausePlayBack and resumePlayBack below take
            // none, and their only result is the returned int.
            return ThingCameraNative.stopPlayBack(handle, callback);
        }
        return -10000;

    }

    @Override
    public int pausePlayBack() {
        if (isHandleValid()) {
            a_2.l(TAG, "pausePlayBack() called");
            // There is no callback, so the native int is the caller's only signal that the pause
            // took effect.
            return ThingCameraNative.pausePlayBack(handle);
        }
        return -10000;

    }

    @Override
    public int resumePlayBack() {
        if (isHandleValid()) {
            a_2.l(TAG, "resumePlayBack() called");
            // This mirrors pausePlayBack, and the result again comes back only as the native int.
            return ThingCameraNative.resumePlayBack(handle);
        }
        return -10000;

    }

    @Override
    public int setPlayBackSpeed(int speed, ThingBaseCallback callback) {
        if (isHandleValid()) {
            a_2.l(TAG, "setPlayBackSpeed() called");
            // speed is forwarded unchecked, so which values work is decided in native code. This
            // speed setting is separate from setPlayCloudDataSpeed, which covers cloud playback.
            return ThingCameraNative.setPlayBackSpeed(handle,speed,callback);
        }
        return -10000;
    }

    @Override
    public int startCloudDataDownload(long startTime, long stopTime, String jsonAuthParams, String encryptKey, String folderPath, String mp4FileName, String thumbFileName, ThingCameraConstants.Rotation rotation, ThingProgressiveCallback callback) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "startCloudDataDownload() called with: startTime = [" + startTime + "], stopTime = [" + stopTime + "], jsonAuthParams = [" + jsonAuthParams + "], encryptKey = [***], folderPath = [" + folderPath + "], mp4FileName = [" + mp4FileName + "], thumbnailName = [" + thumbFileName + "], rotation = [" + rotation + "], callback = [" + callback + "]");
            // The callback is passed to native code here and is also called directly on the next
            // line. A null callback gets through this call and only throws NullPointerException
            // afterwards, once the native download has already been asked to start.
            int result = ThingCameraNative.startCloudDataDownload(handle, startTime, stopTime, jsonAuthParams, encryptKey, folderPath, mp4FileName, thumbFileName, rotation.value(), callback);
            // The native int becomes a synchronous callback on the calling thread. A result of 0
            // gives ("success", 0) and any other r gives ("failed", r); for example, a native 5
            // gives ("failed", 5).
            callback.onResponse(result == 0 ? "success" : "failed", result);
            // 0 is returned whatever the native result was, so with a valid handle the real status
            // is visible only through the callback. The return value tells the caller only whether
            // the handle was valid (0) or not (-10000).
            return 0;
        }
        return -10000;
    }

    @Override
    public int pauseCloudDataDownload(ThingBaseCallback callback) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "pauseCloudDataDownload() called with: callback = [" + callback + "]");
            // The native pause takes no callback. The callback here is used only by this method,
            // on the next line.
            int result = ThingCameraNative.pauseCloudDataDownload(handle);
            // The mapping is the same as in startCloudDataDownload: 0 gives "success" and anything
            // else gives "failed" with the code. callback must be non-null or this line throws
            // after the pause has been sent.
            callback.onResponse(result == 0 ? "success" : "failed", result);
            return 0;
        }
        return -10000;
    }

    @Override
    public int resumeCloudDataDownload(ThingBaseCallback callback) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "resumeCloudDataDownload() called with: callback = [" + callback + "]");
            int result = ThingCameraNative.resumeCloudDataDownload(handle);
            // The same synchronous pattern: the native resume status reaches the caller only
            // through the callback, and the method returns 0.
            callback.onResponse(result == 0 ? "success" : "failed", result);
            return 0;
        }
        return -10000;
    }

    @Override
    public int cancelCloudDataDownload(ThingBaseCallback callback) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "cancelCloudDataDownload() called with: callback = [" + callback + "]");
            int result = ThingCameraNative.cancelCloudDataDownload(handle);
            // The cancel status is reported the same way. Because the callback is called before
            // returning, caller code that runs after this call already sees the callback's
            // effects.
            callback.onResponse(result == 0 ? "success" : "failed", result);
            return 0;
        }
        return -10000;
    }

    /********************************************************************************************************************
     * Methods for video message play
     *******************************************************************************************************************/

    @Override
    public int playVideoMessage(String videoUrl, int startTime, String encryptKey, ThingFinishableCallback callback) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "playVideoMessage() called with: videoUrl = [" + videoUrl + "], startTime = [" + startTime + "], encryptKey = [***], callback = [" + callback + "]");
            // videoUrl is forwarded as a plain string, with no parsing or validation in Java.
            // encryptKey is masked in the log line.
            return ThingCameraNative.playVideoMessage(handle, videoUrl, startTime, encryptKey, callback);
        }
        return -10000;
    }

    @Override
    public int pauseVideoMessage() {
        if (isHandleValid()) {
            a_2.l(TAG, "pauseVideoMessage() called");
            // Pause, resume and stop for video messages take no callback, so each reports only
            // through its returned int.
            return ThingCameraNative.pauseVideoMessage(handle);
        }
        return -10000;
    }

    @Override
    public int resumeVideoMessage() {
        if (isHandleValid()) {
            a_2.l(TAG, "resumeVideoMessage() called");
            // This mirrors pauseVideoMessage, with the native int as the only result.
            return ThingCameraNative.resumeVideoMessage(handle);
        }
        return -10000;
    }

    @Override
    public int stopVideoMessage() {
        if (isHandleValid()) {
            a_2.l(TAG, "stopVideoMessage() called");
            // Stopping likewise returns only the native int.
            return ThingCameraNative.stopVideoMessage(handle);
        }
        return -10000;
    }

    @Override
    public int startVideoMessageDownload(String videoUrl, String encryptKey, String folderPath, String mp4FileName, String thumbnailName, ThingCameraConstants.Rotation rotation, ThingProgressiveCallback callback) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "startVideoMessageDownload() called with: videoUrl = [" + videoUrl + "], encryptKey = [***], folderPath = [" + folderPath + "], mp4FileName = [" + mp4FileName + "], thumbnailName = [" + thumbnailName + "], rotation = [" + rotation + "], callback = [" + callback + "]");
            // Unlike the cloud downloads, the callback is handed to native code and not called
            // here, so the returned int is the native status. rotation must be non-null because
            // value() is read on this line.
            return ThingCameraNative.startVideoMessageDownload(handle, videoUrl, encryptKey, folderPath, mp4FileName, thumbnailName, rotation.value(), callback);
        }
        return -10000;
    }

    @Override
    public int pauseVideoMessageDownload(ThingBaseCallback callback) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "pauseVideoMessageDownload() called with: callback = [" + callback + "]");
            // The callback is forwarded, and no synchronous success or failed call is made in
            // Java.
            return ThingCameraNative.pauseVideoMessageDownload(handle, callback);
        }
        return -10000;
    }

    @Override
    public int resumeVideoMessageDownload(ThingBaseCallback callback) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "resumeVideoMessageDownload() called with: callback = [" + callback + "]");
            // This is the same forwarding pattern as pauseVideoMessageDownload.
            return ThingCameraNative.resumeVideoMessageDownload(handle, callback);
        }
        return -10000;
    }

    @Override
    public int cancelVideoMessageDownload(ThingBaseCallback callback) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "cancelVideoMessageDownload() called with: callback = [" + callback + "]");
            // Cancel also forwards its callback rather than calling it.
            return ThingCameraNative.cancelVideoMessageDownload(handle, callback);
        }
        return -10000;
    }

    /**
     * 将视频消息的 I 帧转换为图片
     *
     * @param videoUrl      videoUrl
     * @param encryptKey    加密key
     * @param folderPath    保存文件夹路径
     * @param playFinishedCallBack 进度回调
     */
    @Override
    public int startConvertIFrameToImageForVideoMessage(String videoUrl, String encryptKey, String folderPath, ThingProgressiveCallback playFinishedCallBack) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "startConvertIFrameToImageForVideoMessage() called with: videoUrl = [" + videoUrl + "], encryptKey = [***], folderPath = [" + folderPath + "], playFinishedCallBack = [" + playFinishedCallBack + "]");
            // Only a folder is given, with no file name, and playFinishedCallBack is passed to
            // native code unchanged. encryptKey is masked in the log.
            return ThingCameraNative.startConvertIFrameToImageForVideoMessage(handle, videoUrl, encryptKey, folderPath, playFinishedCallBack);
        }
        return -10000;
    }

    @Override
    public int cancelConvertIFrameToImageForVideoMessage() {
        if (isHandleValid()) {
            a_2.l(TAG, "cancelConvertIFrameToImageForVideoMessage() called");
            // Cancelling the conversion takes no callback, so the native int is its only result.
            return ThingCameraNative.cancelConvertIFrameToImageForVideoMessage(handle);
        }
        return -10000;
    }

    @Override
    public int playAudioMessage(String audioUrl, int startTime, String encryptKey, ThingFinishableCallback callback) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "playAudioMessage() called with: audioUrl = [" + audioUrl + "], startTimeInMS = [" + startTime + "], encryptKey = [***], callback = [" + callback + "]");
            // The log labels startTime as startTimeInMS, and the value is forwarded unchanged as
            // an int. As with video messages, encryptKey is masked in the log.
            return ThingCameraNative.playAudioMessage(handle, audioUrl, startTime, encryptKey, callback);
        }
        return -10000;
    }

    @Override
    public int pauseAudioMessage() {
        if (isHandleValid()) {
            a_2.l(TAG, "pauseAudioMessage() called");
            // Audio message pause, resume and stop take no callbacks, so each returns only the
            // native int.
            return ThingCameraNative.pauseAudioMessage(handle);
        }
        return -10000;
    }

    @Override
    public int resumeAudioMessage() {
        if (isHandleValid()) {
            a_2.l(TAG, "resumeAudioMessage() called");
            // This mirrors pauseAudioMessage.
            return ThingCameraNative.resumeAudioMessage(handle);
        }
        return -10000;
    }

    @Override
    public int stopAudioMessage() {
        if (isHandleValid()) {
            a_2.l(TAG, "stopAudioMessage() called");
            // Stopping an audio message returns only the native int.
            return ThingCameraNative.stopAudioMessage(handle);
        }
        return -10000;
    }

    /********************************************************************************************************************
     * Methods for audio talk
     *******************************************************************************************************************/
    @Override
    public int getAudioTalkParams(ThingBaseCallback callback) {
        if (isHandleValid()) {
            a_2.l(TAG, "getAudioTalkParams() called ");
            // The talk parameters can come back only through callback; this method returns just
            // the native status.
            return ThingCameraNative.getAudioTalkParams(handle, callback);
        }
        return -10000;
    }

    @Override
    public int startAudioTalk(ThingBaseCallback callback) {
        if (isHandleValid()) {
            a_2.l(TAG, "startAudioTalk() called");
            // The callback is forwarded to native code, and the method returns the native int.
            return ThingCameraNative.startAudioTalk(handle, callback);
        }
        return -10000;
    }

    @Override
    public int stopAudioTalk() {
        if (isHandleValid()) {
            a_2.l(TAG, "stopAudioTalk() called");
            // Unlike startAudioTalk, stopping takes no callback.
            return ThingCameraNative.stopAudioTalk(handle);
        }
        return -10000;
    }

    @Override
    public int sendAudioTalkData(byte[] data, int encodeType) {
        if (isHandleValid()) {
            // This is one of the methods that log nothing, so frequent calls add no log lines. The
            // data array and encodeType go straight to native code, with no null or length check
            // in Java.
            return ThingCameraNative.sendAudioTalkData(handle, data, encodeType);
        }
        return -10000;
    }

    @Override
    public int setAudioEffectParameters(boolean robotizationSupported, float robotizationRatio, float robotizationGain, float robotizationMinFreq, float robotizationFrequencyChange) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "setAudioEffectParameters() called with: robotizationSupported = [" + robotizationSupported + "]");
            // Only robotizationSupported is logged. The four float parameters are forwarded
            // without logging or range checks.
            return ThingCameraNative.setAudioEffectParameters(handle, robotizationSupported, robotizationRatio, robotizationGain, robotizationMinFreq, robotizationFrequencyChange);
        }
        return -10000;
    }

    @Override
    public int startVideoTalk(ThingBaseCallback callback) {
        if (isHandleValid()) {
            a_2.l(TAG, "startVideoTalk() ");
            // startVideoTalk, pauseVideoTalk and resumeVideoTalk take callbacks, while
            // stopVideoTalk does not.
            return ThingCameraNative.startVideoTalk(handle, callback);
        }
        return -10000;
    }

    @Override
    public int stopVideoTalk() {
        if (isHandleValid()) {
            a_2.l(TAG, "stopVideoTalk() ");
            // Stopping video talk returns only the native int.
            return ThingCameraNative.stopVideoTalk(handle);
        }
        return -10000;
    }

    @Override
    public int pauseVideoTalk(ThingBaseCallback callback) {
        if (isHandleValid()) {
            a_2.l(TAG, "startVideoTalk() ");
            // The log text here reads "startVideoTalk()", so this call can't be told apart from a
            // start in the logs. The native call is pauseVideoTalk.
            return ThingCameraNative.pauseVideoTalk(handle, callback);
        }
        return -10000;

    }

    @Override
    public int resumeVideoTalk(ThingBaseCallback callback) {
        if (isHandleValid()) {
            a_2.l(TAG, "startVideoTalk() ");
            // The log text here also reads "startVideoTalk()". The native call is resumeVideoTalk,
            // with the callback forwarded.
            return ThingCameraNative.resumeVideoTalk(handle, callback);
        }
        return -10000;
    }

    /**
     * start to send video talk data
     */
    @Override
    public int startSendVideoTalkData(int encodeType) {
        if (isHandleValid()) {
            a_2.l(TAG, "startSendVideoTalkData() ");
            // encodeType is forwarded unchanged. Sending is switched on and off with this method
            // and stopSendVideoTalkData, separately from startVideoTalk and stopVideoTalk.
            return ThingCameraNative.startSendVideoTalkData(handle, encodeType);
        }
        return -10000;
    }

    /**
     * stop to send video talk data
     */
    @Override
    public int stopSendVideoTalkData() {
        if (isHandleValid()) {
            a_2.l(TAG, "stopSendVideoTalkData() ");
            // Takes no arguments beyond the handle and returns the native int.
            return ThingCameraNative.stopSendVideoTalkData(handle);
        }
        return -10000;
    }

    /********************************************************************************************************************
     * Methods for video capture
     *******************************************************************************************************************/
    @MainThread
    @Override
    public int startVideoCapture(int width, int height, int frameRate) {
        if (isHandleValid()) {
            // The call is logged before the thread check, so a call rejected for being off the
            // main thread still leaves a debug line.
            ThingCameraSDKManager.Builder()
                    .getILog()
                    .d(TAG, "startVideoCapture() called with : width=[" + width + "] height=[" + height + "] frameRate=[" + frameRate + "]");
            // 必须在主线程调用
            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                // This is reached only with a valid handle. Off the main thread, a live camera
                // therefore gives -10100 while a destroyed one gives -10000. @MainThread is only a
                // lint hint; this comparison is what blocks the call at runtime.
                return -10100;
            }
            // On the main thread, width, height and frameRate are forwarded unchecked.
            return ThingCameraNative.startVideoCapture(handle, width, height, frameRate);
        }
        return -10000;
    }

    @MainThread
    @Override
    public int switchCamera() {
        if (isHandleValid()) {
            // The logging comes before the thread check, the same order as in startVideoCapture.
            ThingCameraSDKManager.Builder()
                    .getILog()
                    .d(TAG, "switchCamera() ");
            // 必须在主线程调用
            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                // This uses the same main-thread rule as startVideoCapture, with the same -10100
                // result and the same precedence of -10000 for a zero handle.
                return -10100;
            }
            return ThingCameraNative.switchCamera(handle);
        }
        return -10000;
    }

    @Override
    public int stopVideoCapture() {
        if (isHandleValid()) {
            a_2.l(TAG, "stopVideoCapture() ");
            // There is no main-thread check here, unlike startVideoCapture and switchCamera, so
            // this class accepts the call from any thread.
            return ThingCameraNative.stopVideoCapture(handle);
        }
        return -10000;
    }

    /********************************************************************************************************************
     * Methods for audio record
     *******************************************************************************************************************/
    @Override
    public int startAudioRecord(int sampleRate, int channel) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder()
                    .getILog()
                    .d(TAG, "startRecord() called with: sampleRate= [" + sampleRate + "] , channel= [" + channel + "]");
            // sampleRate and channel are forwarded unchanged. The log line labels the call
            // startRecord.
            return ThingCameraNative.startAudioRecord(handle, sampleRate, channel);
        }
        return -10000;
    }

    @Override
    public int stopAudioRecord() {
        if (isHandleValid()) {
            a_2.l(TAG, "stopAudioRecord() called");
            // Stopping the audio record takes no arguments and returns the native int.
            return ThingCameraNative.stopAudioRecord(handle);
        }
        return -10000;
    }

    /********************************************************************************************************************
     * Methods for preview
     *******************************************************************************************************************/
    @Override
    public int startPreview(int videoClarity, ThingBaseCallback callback) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().e(TAG, " startPreview " + handle);
            // Logged at error level with the raw handle value, as destroy() is, so preview starts
            // can be matched to the destroy of the same native object in the log.
            return ThingCameraNative.startPreview(handle, videoClarity, callback);
        }
        return -10000;
    }

    @Override
    public int stopPreview(ThingBaseCallback callback) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().e(TAG, " stopPreview " + handle);
            // Also logged at error level with the handle, pairing with the startPreview line.
            return ThingCameraNative.stopPreview(handle, callback);
        }
        return -10000;
    }

    /********************************************************************************************************************
     * 本地录像操作
     *******************************************************************************************************************/
    @Override
    public int startRecordLocalMp4(String folderPath, String mp4FileName, String thumbnailName, int rotate) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog()
                    .d(TAG, "startRecordLocalMp4() called with: folderPath = [" + folderPath + "], mp4FileName = [" + mp4FileName + "], thumbFileName = [" + thumbnailName + "], rotate = [" + rotate + "]");
            // The four-argument overload passes -1 for both filesize and duration. It behaves the
            // same as the six-argument form called with (-1, -1).
            return ThingCameraNative.startRecordLocalMp4(handle, folderPath, mp4FileName, thumbnailName, rotate,-1,-1);
        }
        return -10000;
    }

    @Override
    public int startRecordLocalMp4(String folderPath, String mp4FileName, String thumbnailName, int rotate,int filesize, int duration) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog()
                    .d(TAG, "startRecordLocalMp4() called with: folderPath = [" + folderPath + "], mp4FileName = [" + mp4FileName + "], thumbFileName = [" + thumbnailName + "], rotate = [" + rotate + "]");
            // filesize and duration are forwarded but not logged, so this log line is the same as
            // the short overload's.
            return ThingCameraNative.startRecordLocalMp4(handle, folderPath, mp4FileName, thumbnailName, rotate,filesize,duration);
        }
        return -10000;
    }


    /**
     * 停止本地录像
     */
    @Override
    public int stopRecordLocalMp4() {
        if (isHandleValid()) {
            a_2.l(TAG, "stopRecordLocalMp4() called");
            // Passes -1, -1, so stopRecordLocalMp4() behaves the same as stopRecordLocalMp4(-1,
            // -1).
            return ThingCameraNative.stopRecordLocalMp4(handle,-1,-1);
        }
        return -10000;
    }

    @Override
    public int stopRecordLocalMp4(int filesize, int duration) {
        if (isHandleValid()) {
            a_2.l(TAG, "stopRecordLocalMp4() called");
            // The caller's filesize and duration are forwarded unchanged.
            return ThingCameraNative.stopRecordLocalMp4(handle,filesize,duration);
        }
        return -10000;
    }


    /********************************************************************************************************************
     * Methods for snapshot
     *******************************************************************************************************************/

    /**
     * 截图，宽高传 -1
     * @param absoluteFilePath 图片保存路径
     * @param rotation 旋转角度
     */
    @Override
    public int snapshot(String absoluteFilePath, ThingCameraConstants.Rotation rotation) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "snapshot() called with: absoluteFilePath = [" + absoluteFilePath + "], rotation = [" + rotation + "]");
            // rotation must be non-null, since value() is read here.
            return ThingCameraNative.snapshot(handle, absoluteFilePath, rotation.value(), -1, -1);
        }
        return -10000;
    }

    @Override
    public int snapshot(String absoluteFilePath, ThingCameraConstants.Rotation rotation, int width, int height) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "snapshot() called with: absoluteFilePath = [" + absoluteFilePath + "], rotation = [" + rotation + "]");
            // width and height are forwarded but not logged, so snapshots at different sizes
            // produce identical log lines.
            return ThingCameraNative.snapshot(handle, absoluteFilePath, rotation.value(), width, height);
        }
        return -10000;
    }

    /********************************************************************************************************************
     * Methods for recording
     *******************************************************************************************************************/
    /**
     * 获取一个月内有录像的天
     */
    @Override
    public int getRecordDaysByMonth(String queryMonth, ThingBaseCallback callback) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "getRecordDaysByMonth() called with: queryMonth = [" + queryMonth + "], callback = [" + callback + "]");
            // queryMonth is forwarded as an opaque string. Its format is not parsed or checked in
            // Java.
            return ThingCameraNative.getRecordDaysByMonth(handle, queryMonth, callback);
        }
        return -10000;
    }

    /**
     * 获取某天内录像的片段索引
     */
    @Override
    public int getRecordFragmentsByDayAndPageId(String day, int pageId, ThingBaseCallback callback) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "getRecordFragmentsByDayAndPageId() called with: day = [" + day + "], pageId = [" + pageId + "], callback = [" + callback + "]");
            // day is forwarded as a string and pageId as an int, both without checks.
            return ThingCameraNative.getRecordFragmentsByDayAndPageId(handle, day, pageId, callback);
        }
        return -10000;
    }

    @Override
    public int getRecordEventFragmentsByDayAndPageId(String day, int pageId, ThingBaseCallback callback) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "getRecordEventFragmentsByDayAndPageId() called with: day = [" + day + "], pageId = [" + pageId + "], callback = [" + callback + "]");
            // This takes the same day and pageId arguments as getRecordFragmentsByDayAndPageId but
            // calls a separate native function for event fragments.
            return ThingCameraNative.getRecordEventFragmentsByDayAndPageId(handle, day, pageId, callback);
        }
        return -10000;
    }


    /********************************************************************************************************************
     * Methods for album files
     *******************************************************************************************************************/
    @Override
    public int queryAlbumFileIndex(String albumName, ThingBaseCallback callback) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "queryAlbuminFileIndex() called with: albumName = [" + albumName + "], callback = [" + callback + "]");
            // albumName is forwarded unchanged, and the index data can come back only through
            // callback.
            return ThingCameraNative.queryAlbumFileIndex(handle, albumName, callback);
        }
        return -10000;
    }

    @Override
    public int deleteAlbumFile(String albumName, String jsonFiles, ThingFinishableCallback  callback) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "deleteAlbumFile() called with: albumName = [" + albumName + "], jsonFiles = [" + jsonFiles + "], callback = [" + callback + "]");
            // jsonFiles is an unparsed string, and the callback is a ThingFinishableCallback
            // rather than the base callback.
            return ThingCameraNative.deleteAlbumFile(handle, albumName, jsonFiles, callback);
        }
        return -10000;
    }

    @Override
    public int startDownloadAlbumFile(String albumName, String savedFolder, String jsonFiles, boolean withThumbnail, ThingFileDownloadCallback callback) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "startDownloadAlbumFile() called with: albumName = [" + albumName + "], savedFolder = [" + savedFolder + "], jsonFiles = [" + jsonFiles + "], thumbnail = [" + withThumbnail + "], callback = [" + callback + "]");

            // This is the only method here that takes a ThingFileDownloadCallback. withThumbnail
            // is forwarded as a boolean flag.
            return ThingCameraNative.startDownloadAlbumFile(handle, albumName, savedFolder, jsonFiles, withThumbnail, callback);
        }
        return -10000;
    }

    @Override
    public int cancelDownloadAlbumFile(ThingBaseCallback callback) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "cancelDownloadAlbumFile() called with: callback = [" + callback + "]");
            // Cancelling forwards its callback to native code and returns the native int.
            return ThingCameraNative.cancelDownloadAlbumFile(handle, callback);
        }

        return -10000;
    }


    /********************************************************************************************************************
     * Methods for cloud data
     *******************************************************************************************************************/
    @Override
    public int playCloudDataWithStartTime(long startTime, long endTime, boolean isEvent, String jsonAuthParams, String encryptKey, ThingFinishableCallback callback) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "playCloudDataWithStartTime() called with: startTime = [" + startTime + "], endTime = [" + endTime + "], isEvent = [" + isEvent + "], jsonAuthParams = [" + jsonAuthParams + "], encryptKey = [***], callback = [" + callback + "]");
            // Takes the same startTime, endTime, isEvent, jsonAuthParams and encryptKey arguments
            // as getCloudUrls, so the two can be given the same values.
            return ThingCameraNative.playCloudDataWithStartTime(handle, startTime, endTime, isEvent, jsonAuthParams, encryptKey, callback);
        }
        return -10000;
    }

    @Override
    public int pausePlayCloudData() {
        if (isHandleValid()) {
            a_2.l(TAG, "pausePlayCloudData() called");
            // Pause, resume and stop for cloud playback take no callbacks and return the native
            // int.
            return ThingCameraNative.pausePlayCloudData(handle);
        }
        return -10000;
    }

    @Override
    public int resumePlayCloudData() {
        if (isHandleValid()) {
            a_2.l(TAG, "resumePlayCloudData() called");
            // This mirrors pausePlayCloudData.
            return ThingCameraNative.resumePlayCloudData(handle);
        }
        return -10000;
    }

    @Override
    public int stopPlayCloudData() {
        if (isHandleValid()) {
            a_2.l(TAG, "stopPlayCloudData() called");
            // Stopping cloud playback returns only the native int.
            return ThingCameraNative.stopPlayCloudData(handle);
        }
        return -10000;
    }

    /********************************************************************************************************************
     * Methods for playback by day
     *******************************************************************************************************************/
    @Override
    public int deletePlaybackDataByFragments(String fragmentJson, ThingFinishableCallback callback) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "deletePlaybackDataByFragments() called with: fragmentJson = [" + fragmentJson + "], callback = [" + callback + "]");
            // fragmentJson is forwarded unparsed. Completion can be reported through the
            // finishable callback, which is passed on unchanged.
            return ThingCameraNative.deletePlaybackDataByFragments(handle, fragmentJson, callback);
        }
        return -10000;
    }
    @Override
    public int deletePlaybackDataByDay(String day, ThingFinishableCallback callback) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "deletePlaybackDataByDay() called with: day = [" + day + "], callback = [" + callback + "]");
            // This deletes by day string rather than by fragment list, through its own native
            // call.
            return ThingCameraNative.deletePlaybackDataByDay(handle, day, callback);
        }
        return -10000;
    }
    /********************************************************************************************************************
     * AEC Methods
     *******************************************************************************************************************/

    @Override
    public int enableAudioEffect(boolean enable) {
        if (isHandleValid()) {

            ThingCameraSDKManager.Builder().getILog().d(TAG, "enableAudioEffect() called with: enable = [" + enable + "]");
            // enableAudioEffect, enableAudioAEC, enableAudioAGC and enableAudioNS each toggle one
            // flag through their own native call. This class keeps no audio state, so changing one
            // leaves the others untouched on the Java side.
            return ThingCameraNative.enableAudioEffect(handle, enable);
        }
        return -10000;
    }

    @Override
    public int enableAudioAEC(boolean enable) {
        if (isHandleValid()) {

            ThingCameraSDKManager.Builder().getILog().d(TAG, "enableAudioAEC() called with: enable = [" + enable + "]");
            // Toggles AEC only and forwards the boolean unchanged.
            return ThingCameraNative.enableAudioAEC(handle, enable);
        }
        return -10000;
    }

    @Override
    public int enableAudioAGC(boolean enable) {
        if (isHandleValid()) {

            ThingCameraSDKManager.Builder().getILog().d(TAG, "enableAudioAGC() called with: enable = [" + enable + "]");
            // Toggles AGC only.
            return ThingCameraNative.enableAudioAGC(handle, enable);
        }
        return -10000;
    }

    @Override
    public int enableAudioNS(boolean enable) {
        if (isHandleValid()) {

            ThingCameraSDKManager.Builder().getILog().d(TAG, "enableAudioNS() called with: enable = [" + enable + "]");
            // Toggles NS only.
            return ThingCameraNative.enableAudioNS(handle, enable);
        }
        return -10000;
    }

    /********************************************************************************************************************
     * IVA
     *******************************************************************************************************************/
    @Override
    public int setRemoteOnline(String did) {
        if (isHandleValid()) {

            ThingCameraSDKManager.Builder().getILog().d(TAG, "setRemoteOnline() called did=[" + did + "]");
            // Requires a valid handle, but only did is passed to the native function, not the
            // handle. The guard is the only link between this call and the instance.
            return ThingCameraNative.setRemoteOnline(did);
        }
        return -10000;
    }

    @Override
    public int enableIVA(boolean enable) {
        if (isHandleValid()) {

            ThingCameraSDKManager.Builder().getILog().d(TAG, "enableIVA() called with: enableIVA = [" + enable + "]");
            // The enable flag is forwarded unchanged.
            return ThingCameraNative.enableIVA(handle, enable);
        }
        return -10000;
    }

    @Override
    public int setCameraConfig(String jsonFeatures) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "setCameraConfig() called with jsonFeatures=[" + jsonFeatures + "]");
            // jsonFeatures is passed unparsed, as in setDeviceFeatures, but to a separate native
            // call.
            return ThingCameraNative.setCameraConfig(handle, jsonFeatures);
        }
        return -10000;
    }

    @Override
    public int setSmartRectFeatures(String jsonFeatures) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "setSmartRectFeatures() called with jsonFeatures=[" + jsonFeatures + "]");
            // This is another unparsed JSON string, sent to its own native setter.
            return ThingCameraNative.setSmartRectFeatures(handle, jsonFeatures);
        }
        return -10000;
    }

    @Override
    public int setVideoSplitInfo(String jsonFeatures) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "setVideoSplitInfo() called with jsonFeatures=[" + jsonFeatures + "]");
            // The JSON is forwarded without validation.
            return ThingCameraNative.setVideoSplitInfo(handle, jsonFeatures);
        }
        return -10000;
    }

    @Override
    public int setEncryptionInfo(String encrypt) {
        if (isHandleValid()) {
            // The encrypt value is never written to the log; only *** appears.
            ThingCameraSDKManager.Builder().getILog().d(TAG, "setEncryptionInfo() called with: encrypt=***");
            return ThingCameraNative.setEncryptionInfo(handle, encrypt);
        }
        // A zero handle returns -1 here rather than -10000.
        return -1;
    }


    @Override
    public int configCloudDataTags(String jsonCloudDataTags) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "configCloudDataTags() called with: jsonCloudDataTags = [" + jsonCloudDataTags + "]");
            // Returns the native int status for the tag configuration.
            return ThingCameraNative.configCloudDataTags(handle, jsonCloudDataTags);
        }
        return -10000;
    }

    @Override
    public String configCloudDataTagsV2(String jsonCloudDataTags) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "configCloudDataTagsV2() called with: jsonCloudDataTags = [" + jsonCloudDataTags + "]");
            // The V2 form returns the native String result, and null for a zero handle, so callers
            // must null-check.
            return ThingCameraNative.configCloudDataTagsV2(handle, jsonCloudDataTags);
        }
        return null;
    }

    /********************************************************************************************************************
     * others
     *******************************************************************************************************************/
    @Override
    public int setMute(int mute, ThingBaseCallback callback) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "setMute() called with: mute = [" + mute + "], callback = [" + callback + "]");
            // mute is an int rather than a boolean and is forwarded unchanged. The native setter
            // takes no callback.
            int result = ThingCameraNative.setMute(handle, mute);
            // This uses the same synchronous mapping as the cloud download controls: 0 gives
            // ("success", 0) and any other r gives ("failed", r). callback must be non-null.
            callback.onResponse(result == 0 ? "success" : "failed", result);
            // With a valid handle, 0 comes back whatever the native result, so the real status is
            // only in the callback.
            return 0;
        }
        return -10000;

    }

    @Override
    public int switchChannel(int channel, ThingBaseCallback callback) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "switchChannel() called with: channel = [" + channel + "], callback = [" + callback + "]");
            // channel is forwarded unchecked, and the callback is handed to native code rather
            // than called here.
            return ThingCameraNative.switchChannel(handle, channel, callback);
        }
        return -10000;
    }

    @Override
    public int setVideoClarity(int clarity, ThingBaseCallback callback) {
        if (isHandleValid()) {
            a_2.l(TAG, "setVideoClarity() called ");

            // clarity is an int forwarded unchanged. The result can come back through the native
            // callback as well as the returned status.
            return ThingCameraNative.setVideoClarity(handle, clarity, callback);
        }
        return -10000;
    }

    @Override
    public int getVideoClarity(ThingBaseCallback callback) {
        if (isHandleValid()) {
            a_2.l(TAG, "getVideoClarity() called ");
            // The clarity value itself can come back only through callback; the returned int is
            // just the native status.
            return ThingCameraNative.getVideoClarity(handle, callback);
        }
        return -10000;
    }

    @Override
    public int linkToNvr(int channel, int bandwidth, String subDevId, String nvrDevId, ThingBaseCallback callback) {
        if (isHandleValid()) {
            a_2.l(TAG, "stopAudioRecord() called");
            // channel and bandwidth are forwarded as ints, together with the sub-device and NVR
            // ids, and are not logged.
            return ThingCameraNative.linkToNvr(handle, channel, bandwidth, subDevId, nvrDevId, callback);
        }
        return -10000;
    }

    /**
     * 设置云存储播放速度
     */
    @Override
    public int setPlayCloudDataSpeed(int speed) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "setPlayCloudDataSpeed() called with: speed = [" + speed + "]");
            // Cloud playback speed has its own native call, separate from setPlayBackSpeed, and
            // takes no callback.
            return ThingCameraNative.setPlayCloudDataSpeed(handle, speed);
        }
        return -10000;
    }

    @Override
    public int getRecordFragmentsByDay(String day, ThingBaseCallback callback) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "getRecordFragmentsByDay() called with: day = [" + day + "], callback = [" + callback + "]");
            // Passes 0 as the third native argument, where getRecordFragmentsByDayV2 passes 1.
            return ThingCameraNative.getRecordFragmentsByDay(handle, day, 0, callback);
        }
        // A zero handle returns -1 here, while the V2 form returns -10000.
        return -1;
    }

    @Override
    public int getRecordFragmentsByDayV2(String day, ThingBaseCallback callback) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "getRecordFragmentsByDayV2() called with: day = [" + day + "], callback = [" + callback + "]");
            // This is the same native function with the third argument set to 1.
            return ThingCameraNative.getRecordFragmentsByDay(handle, day, 1, callback);
        }
        return -10000;
    }

    /**
     * for aov device
     * @param  isAov 是否为 AOV 设备
     */
    @Override
    public int isAOVDevice(boolean isAov) {
        if (isHandleValid()) {
            ThingCameraSDKManager.Builder().getILog().d(TAG, "enableIVA() called with: aov = [" + isAov + "]");
            // Despite the is- prefix, this sets a flag rather than querying one: isAov is
            // forwarded and the native int status is returned, not a boolean. The log line reads
            // "enableIVA()".
            return ThingCameraNative.isAOVDevice(handle, isAov);
        }
        return -10000;
    }


    public final boolean isHandleValid() {
        // Locks the same monitor that destroy() holds, so this read waits for any destroy() in
        // progress. Once destroy() has released the lock, its write of 0 is visible here, which a
        // plain read of a non-volatile long would not guarantee.
        synchronized (this) {
            return handle != 0L;
        }
    }

}
