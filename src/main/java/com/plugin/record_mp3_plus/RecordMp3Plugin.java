/*
 * Flutter plugin that drives an MP3Recorder from Dart over the record_mp3_plus channel. Attaching
 * to the engine creates the channel and a RecordListener whose error callbacks send onRecordError
 * to Dart with code 5, 10, 15 or 20. Dart sends start, pause, resume and stop. The plugin keeps at
 * most one recorder: it is created on the first start, retargeted to a new file on later starts,
 * and dropped by stop. Detaching removes the call handler and breaks off any recording still
 * running.
 */
package com.plugin.record_mp3_plus;

import com.plugin.record_mp3_plus.record.MP3Recorder;
import com.plugin.record_mp3_plus.record.RecordStatus;
import com.plugin.record_mp3_plus.record.port.RecordListener;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;

public class RecordMp3Plugin implements MethodChannel.MethodCallHandler, FlutterPlugin {
    /**
     * Null before attach and after detach; reportRecordError dereferences it without a check.
     */
    public MethodChannel channel;
    /**
     * Created on each attach and handed to every recorder this plugin builds.
     */
    public RecordListener listener;
    /**
     * Null until the first start, and null again after stop or detach.
     */
    public MP3Recorder recorder;

    /**
     * Sends the code to Dart as onRecordError; the Result callbacks are empty, so Dart's answer is
     * discarded.
     */
    public static void reportRecordError(RecordMp3Plugin recordMp3Plugin, int errorCode) {
        recordMp3Plugin.channel.invokeMethod("onRecordError", errorCode, new MethodChannel.Result() {
            @Override // io.flutter.plugin.common.MethodChannel.Result
            public final void success(Object result) {
            }

            @Override // io.flutter.plugin.common.MethodChannel.Result
            public final void error(String code, String message, Object details) {
            }

            @Override // io.flutter.plugin.common.MethodChannel.Result
            public final void notImplemented() {
            }
        });
    }

    @Override // io.flutter.embedding.engine.plugins.FlutterPlugin
    public final void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        this.channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "record_mp3_plus");
        this.channel.setMethodCallHandler(this);
        // Each error callback forwards a fixed code, e.g. onRecordError15 sends 15.
        this.listener = new RecordListener() {
            @Override // com.plugin.record_mp3_plus.record.port.RecordListener
            public final void onRecordError10() {
                RecordMp3Plugin.reportRecordError(RecordMp3Plugin.this, 10);
            }

            @Override // com.plugin.record_mp3_plus.record.port.RecordListener
            public final void onRecordComplete() {
                // Completion is only printed; nothing is sent to Dart.
                System.out.println("record complete");
            }

            @Override // com.plugin.record_mp3_plus.record.port.RecordListener
            public final void onRecordError15() {
                RecordMp3Plugin.reportRecordError(RecordMp3Plugin.this, 15);
            }

            @Override // com.plugin.record_mp3_plus.record.port.RecordListener
            public final void onRecordUpdate() {
            }

            @Override // com.plugin.record_mp3_plus.record.port.RecordListener
            public final void onRecordError5() {
                RecordMp3Plugin.reportRecordError(RecordMp3Plugin.this, 5);
            }

            @Override // com.plugin.record_mp3_plus.record.port.RecordListener
            public final void onRecordError20() {
                RecordMp3Plugin.reportRecordError(RecordMp3Plugin.this, 20);
            }
        };
    }

    @Override // io.flutter.embedding.engine.plugins.FlutterPlugin
    public final void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // Clearing the handler stops further Dart calls from reaching this plugin.
        MethodChannel methodChannel = this.channel;
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
            this.channel = null;
        }
        MP3Recorder mP3Recorder = this.recorder;
        if (mP3Recorder != null) {
            // Only a recorder that is still recording is marked BREAK; an idle or stopped one is
            // simply dropped.
            if (mP3Recorder.recording) {
                mP3Recorder.updateStatus(RecordStatus.BREAK);
                mP3Recorder.recording = false;
            }
            this.recorder = null;
        }
    }

    @Override // io.flutter.plugin.common.MethodChannel.MethodCallHandler
    public final void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        // Method names map to command codes. Unknown names become -1 and answer notImplemented;
        // each command answers success once it has been applied, or ignored in its state.
        int command;
        String method = methodCall.method;
        switch (method) {
            case "resume":
                command = 0;
                break;
            case "stop":
                command = 1;
                break;
            case "pause":
                command = 2;
                break;
            case "start":
                command = 3;
                break;
            default:
                command = -1;
                break;
        }
        // The states are held in locals for the comparisons in each command below.
        RecordStatus startStatus = RecordStatus.START;
        RecordStatus resumeStatus = RecordStatus.RESUME;
        RecordStatus pauseStatus = RecordStatus.PAUSE;
        switch (command) {
            // Resume changes state only from PAUSE to RESUME; from any other state, or with no
            // recorder, it just answers success.
            case 0:
                MP3Recorder recorderToResume = this.recorder;
                if (recorderToResume != null) {
                    if (recorderToResume.status == pauseStatus) {
                        recorderToResume.updateStatus(resumeStatus);
                        result.success(null);
                        return;
                    }
                    result.success(null);
                    return;
                }
                result.success(null);
                return;
            // Stop marks STOP only from START, PAUSE or RESUME, but always drops the recorder, so
            // the next start builds a new one.
            case 1:
                MP3Recorder recorderToStop = this.recorder;
                if (recorderToStop != null) {
                    RecordStatus stopCurrentStatus = recorderToStop.status;
                    if (stopCurrentStatus == startStatus || stopCurrentStatus == pauseStatus || stopCurrentStatus == resumeStatus) {
                        recorderToStop.updateStatus(RecordStatus.STOP);
                        recorderToStop.recording = false;
                    }
                    this.recorder = null;
                    result.success(null);
                    return;
                }
                result.success(null);
                return;
            // Pause acts only from START or RESUME; pausing twice leaves PAUSE unchanged.
            case 2:
                MP3Recorder recorderToPause = this.recorder;
                if (recorderToPause != null) {
                    RecordStatus pauseCurrentStatus = recorderToPause.status;
                    if (pauseCurrentStatus == startStatus || pauseCurrentStatus == resumeStatus) {
                        recorderToPause.updateStatus(pauseStatus);
                    }
                    result.success(null);
                    return;
                }
                result.success(null);
                return;
            case 3:
                // The path argument must be present, because new File(null) throws
                // NullPointerException before any result is sent.
                String path = methodCall.argument("path");
                File file = new File(path);
                MP3Recorder recorderToStart = this.recorder;
                if (recorderToStart != null) {
                    // Abort any running recording before reusing the recorder for the new file
                    if (recorderToStart.recording) {
                        recorderToStart.updateStatus(RecordStatus.BREAK);
                        recorderToStart.recording = false;
                    }
                    // The existing recorder is retargeted at the new file rather than replaced.
                    recorderToStart = this.recorder;
                    recorderToStart.file = file;
                } else {
                    recorderToStart = new MP3Recorder(file, this.listener);
                    this.recorder = recorderToStart;
                }
                // Success is sent as soon as start returns, on both the reuse and the new-recorder
                // paths.
                recorderToStart.start();
                result.success(null);
                return;
            default:
                result.notImplemented();
                return;
        }
    }
}
