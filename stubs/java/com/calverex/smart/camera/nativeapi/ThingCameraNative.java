// Stand-in for the camera SDK's native P2P library (JNI, not rebuilt) and the camera devices behind
// it. A handle is one camera session with a small state: connected, preview and its clarity, mute,
// talk and the talk data the device heard, the audio effect, a local recording, what plays and
// what downloads. A device, by its P2P id, keeps what it stores, which a host fills through
// device(did): SD-card recordings, cloud storage and its key, video and audio messages, album
// files, its password and whether it sleeps. Each call answers from its inputs and that state: a
// call that takes a callback either refuses at once with a negative code or answers through the
// callback; snapshots, local MP4 records and downloads write real files at the paths given. The
// device's picture is one grey level, a new one each frame. A host plays what plays (and what
// downloads) to its end with runToEnd, and makes a device drop its session with dropSession.
package com.calverex.smart.camera.nativeapi;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calverex.smart.camera.api.ThingCameraListener;
import com.calverex.smart.camera.callback.ThingBaseCallback;
import com.calverex.smart.camera.callback.ThingFileDownloadCallback;
import com.calverex.smart.camera.callback.ThingFinishableCallback;
import com.calverex.smart.camera.callback.ThingProgressiveCallback;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

public final class ThingCameraNative {
    public static final int OK = 0;
    /** Bad input, or not in a state to do it. */
    public static final int REFUSED = -1;
    /** No such recording, message or file. */
    public static final int NOT_FOUND = -2;
    /** No connected session; also the status of a session the device closed. */
    public static final int NO_SESSION = -3;
    /** Wrong password or encryption key. */
    public static final int BAD_KEY = -4;
    /** The device doesn't answer: it sleeps. */
    public static final int TIMEOUT = -105;
    private static final int PAUSE = 0, RESUME = 1, STOP = 2;
    private static final int PAGE = 20;

    private static final Map<String, Device> DEVICES = new HashMap<>();
    private static final Map<Long, Session> SESSIONS = new LinkedHashMap<>();
    private static long lastHandle;
    private static int lastSessionId;

    private ThingCameraNative() {
    }

    /** What a device stores, by its P2P id. Times are in seconds. */
    public static final class Device {
        /** null: any password opens a session. */
        public String password;
        /** A sleeping low-power device answers no connect until woken. */
        public boolean asleep;
        /** SD card: {start, end, type}; type 0 is continuous recording, others are events. */
        public final List<long[]> records = new ArrayList<>();
        /** Cloud storage: {start, end, type}, all encrypted with cloudKey. */
        public final List<long[]> cloud = new ArrayList<>();
        public String cloudKey;
        public final Map<String, Message> messages = new HashMap<>();
        public final Map<String, List<String>> albums = new HashMap<>();
    }

    public static final class Message {
        public final String encryptKey;
        public final int durationMs;
        public final boolean video;

        public Message(String encryptKey, int durationMs, boolean video) {
            this.encryptKey = encryptKey;
            this.durationMs = durationMs;
            this.video = video;
        }
    }

    public static final class Session {
        public final String did;
        private final ThingCameraListener listener;
        public String features = "{}";
        public int sessionId, mode, channel, clarity = 4, mute = 1;
        public boolean connected, previewing, talking, audioEffect;
        /** Robot voice: ratio, gain, min frequency, frequency change; null when off. */
        public float[] robotization;
        /** The talk data the device heard. */
        public final ByteArrayOutputStream talk = new ByteArrayOutputStream();
        /** The other switches and JSON that the SDK set. */
        public final Map<String, Object> settings = new HashMap<>();
        private byte[] frame;
        private int width, height, frames;
        private List<byte[]> recording;
        private String recordPath, thumbPath;
        private long recordStart;
        private Job play, download;

        Session(String did, ThingCameraListener listener) {
            this.did = did;
            this.listener = listener;
        }
    }

    private static final class Job {
        final String kind;
        final ThingFinishableCallback callback;
        final Callable<String> result;
        boolean paused;

        Job(String kind, ThingFinishableCallback callback, Callable<String> result) {
            this.kind = kind;
            this.callback = callback;
            this.result = result;
        }
    }

    public static synchronized Device device(String did) {
        return DEVICES.computeIfAbsent(did, d -> new Device());
    }

    /** The device's latest session, or null. */
    public static synchronized Session sessionOf(String did) {
        Session found = null;
        for (Session s : SESSIONS.values()) {
            found = s.did.equals(did) ? s : found;
        }
        return found;
    }

    public static synchronized void dropSession(String did, int status) {
        Session s = sessionOf(did);
        if (s != null && s.connected) {
            close(s);
            s.listener.onSessionStatusChanged(s.sessionId, s.channel, status);
        }
    }

    public static synchronized void runToEnd(String did) {
        Session s = sessionOf(did);
        if (s != null) {
            s.play = finish(s.play);
            s.download = finish(s.download);
        }
    }

    private static Job finish(Job job) {
        if (job == null || job.paused) {
            return job;
        }
        String data;
        try {
            data = job.result.call();
        } catch (Exception e) {
            job.callback.onFinished(String.valueOf(e.getMessage()), REFUSED);
            return null;
        }
        job.callback.onFinished(data, OK);
        return null;
    }

    // Sessions

    public static synchronized long createSimpleCamera(String did, int p2pType, String jsonAuthParams, ThingCameraListener listener) {
        if (did == null || did.isEmpty() || listener == null) {
            return 0;
        }
        SESSIONS.put(++lastHandle, new Session(did, listener));
        return lastHandle;
    }

    public static long createStationCamera(String localKey, String bindCode, String did, int p2pType, String jsonAuthParams, ThingCameraListener listener) {
        return createSimpleCamera(did, p2pType, jsonAuthParams, listener);
    }

    /** Answers the session's id. */
    public static synchronized int connect(long handle, String did, String localKey, String snapshotToken, String token, String jsonTurnParams, boolean audioPlaySync, int p2pType) {
        return open(handle, did, token, p2pType);
    }

    public static synchronized int connect4ppcs(long handle, String localKey, String bindCode, String did, String user) {
        return open(handle, did, bindCode, 0);
    }

    private static int open(long handle, String did, String password, int mode) {
        Session s = SESSIONS.get(handle);
        if (s == null || !s.did.equals(did)) {
            return REFUSED;
        }
        Device d = device(did);
        if (d.asleep) {
            return TIMEOUT;
        }
        if (d.password != null && !d.password.equals(password)) {
            return BAD_KEY;
        }
        if (!s.connected) {
            s.connected = true;
            s.sessionId = ++lastSessionId;
            s.mode = mode;
            s.listener.onSessionStatusChanged(s.sessionId, s.channel, OK);
        }
        return s.sessionId;
    }

    public static synchronized int disconnect(long handle, boolean active) {
        Session s = live(handle);
        if (s == null) {
            return NO_SESSION;
        }
        close(s);
        return OK;
    }

    private static void close(Session s) {
        s.connected = s.previewing = s.talking = false;
        s.recording = null;
        s.play = s.download = null;
    }

    public static synchronized int destroy(long handle) {
        Session s = SESSIONS.remove(handle);
        if (s == null) {
            return REFUSED;
        }
        close(s);
        return OK;
    }

    public static synchronized int setRemoteOnline(String did) {
        if (did == null) {
            return REFUSED;
        }
        device(did).asleep = false;
        return OK;
    }

    public static synchronized int setDeviceFeatures(long handle, String jsonFeatures) {
        Session s = SESSIONS.get(handle);
        if (s == null || !isJsonObject(jsonFeatures)) {
            return REFUSED;
        }
        s.features = jsonFeatures;
        return OK;
    }

    public static synchronized int getCameraAbilitys(long handle, ThingBaseCallback callback) {
        Session s = live(handle);
        if (s == null) {
            return NO_SESSION;
        }
        callback.onResponse(s.features, OK);
        return OK;
    }

    public static synchronized int getConnectionMode(long handle) {
        Session s = live(handle);
        return s == null ? NO_SESSION : s.mode;
    }

    /** The last frame's size, in kilobits. */
    public static synchronized double getInstantaneousBitRateKBps(long handle) {
        Session s = live(handle);
        return s == null ? NO_SESSION : s.previewing && s.frame != null ? s.frame.length * 8 / 1024.0 : 0;
    }

    private static Session live(long handle) {
        Session s = SESSIONS.get(handle);
        return s != null && s.connected ? s : null;
    }

    private static int set(long handle, String key, Object value) {
        Session s = live(handle);
        if (s == null) {
            return NO_SESSION;
        }
        s.settings.put(key, value);
        return OK;
    }

    /** set, answered through the callback with the value. */
    private static int answer(long handle, ThingBaseCallback callback, String key, Object value) {
        int result = set(handle, key, value);
        if (result == OK) {
            callback.onResponse(String.valueOf(value), OK);
        }
        return result;
    }

    private static int setJson(long handle, String key, String json) {
        try {
            return JSON.parse(json) == null ? REFUSED : set(handle, key, json);
        } catch (RuntimeException e) {
            return REFUSED;
        }
    }

    private static boolean isJsonObject(String json) {
        try {
            return JSON.parseObject(json) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    // Live video and sound

    public static synchronized int startPreview(long handle, int videoClarity, ThingBaseCallback callback) {
        Session s = live(handle);
        if (s == null) {
            return NO_SESSION;
        }
        if (videoClarity <= 0) {
            return REFUSED;
        }
        s.previewing = true;
        s.clarity = videoClarity;
        callback.onResponse(String.valueOf(videoClarity), OK);
        sendFrame(s);
        return OK;
    }

    public static synchronized int stopPreview(long handle, ThingBaseCallback callback) {
        Session s = live(handle);
        if (s == null) {
            return NO_SESSION;
        }
        if (!s.previewing) {
            return REFUSED;
        }
        s.previewing = false;
        callback.onResponse("", OK);
        return OK;
    }

    /** The stream restarts at the new clarity. */
    public static synchronized int setVideoClarity(long handle, int clarity, ThingBaseCallback callback) {
        Session s = live(handle);
        if (s == null) {
            return NO_SESSION;
        }
        if (clarity <= 0) {
            return REFUSED;
        }
        s.clarity = clarity;
        callback.onResponse(String.valueOf(clarity), OK);
        if (s.previewing) {
            sendFrame(s);
        }
        return OK;
    }

    public static synchronized int getVideoClarity(long handle, ThingBaseCallback callback) {
        Session s = live(handle);
        if (s == null) {
            return NO_SESSION;
        }
        callback.onResponse(String.valueOf(s.clarity), OK);
        return OK;
    }

    public static synchronized int setMute(long handle, int mute) {
        Session s = live(handle);
        if (s == null) {
            return NO_SESSION;
        }
        if (mute != 0 && mute != 1) {
            return REFUSED;
        }
        s.mute = mute;
        return OK;
    }

    public static synchronized int switchChannel(long handle, int channel, ThingBaseCallback callback) {
        Session s = live(handle);
        if (s == null) {
            return NO_SESSION;
        }
        if (channel < 0) {
            return REFUSED;
        }
        s.channel = channel;
        callback.onResponse(String.valueOf(channel), OK);
        return OK;
    }

    public static synchronized int linkToNvr(long handle, int channel, int bandwidth, String subDevId, String nvrDevId, ThingBaseCallback callback) {
        return answer(handle, callback, "linkToNvr", Arrays.asList(channel, bandwidth, subDevId, nvrDevId));
    }

    /** The device's picture at the session's clarity, HD from clarity 4 up, else SD: one grey level. */
    private static byte[] picture(Session s) {
        s.width = s.clarity >= 4 ? 1280 : 640;
        s.height = s.width * 9 / 16;
        byte[] frame = new byte[s.width * s.height * 3 / 2];
        Arrays.fill(frame, 0, s.width * s.height, (byte) (16 + s.frames++ * 37 % 220));
        Arrays.fill(frame, s.width * s.height, frame.length, (byte) 128);
        return frame;
    }

    private static void sendFrame(Session s) {
        s.frame = picture(s);
        if (s.recording != null) {
            s.recording.add(s.frame);
        }
        s.listener.onReceiveFrameYUVData(s.sessionId, ByteBuffer.wrap(s.frame), s.width, s.height, System.currentTimeMillis());
    }

    private static JSONObject audio(Session s) {
        JSONArray audios = JSON.parseObject(s.features).getJSONArray("audios");
        return audios == null || audios.isEmpty() ? JSON.parseObject("{\"sampleRate\":8000,\"channels\":1,\"dataBit\":16}") : audios.getJSONObject(0);
    }

    // Talk

    /** With the camera's sound playing, the phone's microphone picks it up: the echo is reported. */
    public static synchronized int startAudioTalk(long handle, ThingBaseCallback callback) {
        Session s = live(handle);
        if (s == null) {
            return NO_SESSION;
        }
        s.talking = true;
        callback.onResponse("", OK);
        if (s.previewing && s.mute == 0) {
            int sampleRate = audio(s).getIntValue("sampleRate");
            byte[] pcm = new byte[sampleRate / 50 * 2];
            for (int i = 0; i < pcm.length; i++) {
                pcm[i] = (byte) (i * (s.frame[0] & 0xff));
            }
            s.listener.onReceiveSpeakerEchoData(ByteBuffer.wrap(pcm), sampleRate);
        }
        return OK;
    }

    public static synchronized int stopAudioTalk(long handle) {
        Session s = live(handle);
        if (s == null) {
            return NO_SESSION;
        }
        if (!s.talking) {
            return REFUSED;
        }
        s.talking = false;
        return OK;
    }

    public static synchronized int sendAudioTalkData(long handle, byte[] data, int encodeType) {
        Session s = live(handle);
        if (s == null) {
            return NO_SESSION;
        }
        if (!s.talking || data == null) {
            return REFUSED;
        }
        s.talk.write(data, 0, data.length);
        return OK;
    }

    public static synchronized int getAudioTalkParams(long handle, ThingBaseCallback callback) {
        Session s = live(handle);
        if (s == null) {
            return NO_SESSION;
        }
        callback.onResponse(audio(s).toJSONString(), OK);
        return OK;
    }

    public static synchronized int setAudioEffectParameters(long handle, boolean robotizationSupported, float robotizationRatio, float robotizationGain, float robotizationMinFreq, float robotizationFrequencyChange) {
        Session s = live(handle);
        if (s == null) {
            return NO_SESSION;
        }
        s.robotization = robotizationSupported
                ? new float[]{robotizationRatio, robotizationGain, robotizationMinFreq, robotizationFrequencyChange} : null;
        return OK;
    }

    public static synchronized int enableAudioEffect(long handle, boolean enable) {
        Session s = live(handle);
        if (s == null) {
            return NO_SESSION;
        }
        s.audioEffect = enable;
        return OK;
    }

    public static synchronized int enableAudioAEC(long handle, boolean enable) {
        return set(handle, "aec", enable);
    }

    public static synchronized int enableAudioAGC(long handle, boolean enable) {
        return set(handle, "agc", enable);
    }

    public static synchronized int enableAudioNS(long handle, boolean enable) {
        return set(handle, "ns", enable);
    }

    public static synchronized int startVideoTalk(long handle, ThingBaseCallback callback) {
        return answer(handle, callback, "videoTalk", "started");
    }

    public static synchronized int stopVideoTalk(long handle) {
        return set(handle, "videoTalk", "stopped");
    }

    public static synchronized int pauseVideoTalk(long handle, ThingBaseCallback callback) {
        return answer(handle, callback, "videoTalk", "paused");
    }

    public static synchronized int resumeVideoTalk(long handle, ThingBaseCallback callback) {
        return answer(handle, callback, "videoTalk", "started");
    }

    public static synchronized int startSendVideoTalkData(long handle, int encodeType) {
        return set(handle, "videoTalkEncode", encodeType);
    }

    public static synchronized int stopSendVideoTalkData(long handle) {
        return set(handle, "videoTalkEncode", null);
    }

    public static synchronized int startVideoCapture(long handle, int width, int height, int frameRate) {
        return width <= 0 || height <= 0 || frameRate <= 0 ? REFUSED : set(handle, "videoCapture", width + "x" + height + "@" + frameRate);
    }

    public static synchronized int switchCamera(long handle) {
        Session s = live(handle);
        return s == null ? NO_SESSION : set(handle, "frontCamera", !Boolean.TRUE.equals(s.settings.get("frontCamera")));
    }

    public static synchronized int stopVideoCapture(long handle) {
        return set(handle, "videoCapture", null);
    }

    public static synchronized int startAudioRecord(long handle, int sampleRate, int channel) {
        return sampleRate <= 0 || channel <= 0 ? REFUSED : set(handle, "audioRecord", sampleRate + "/" + channel);
    }

    public static synchronized int stopAudioRecord(long handle) {
        return set(handle, "audioRecord", null);
    }

    // Smart features

    public static synchronized int enableIVA(long handle, boolean enable) {
        return set(handle, "iva", enable);
    }

    public static synchronized int isAOVDevice(long handle, boolean isAov) {
        return set(handle, "aov", isAov);
    }

    public static synchronized int setCameraConfig(long handle, String jsonFeatures) {
        return setJson(handle, "cameraConfig", jsonFeatures);
    }

    public static synchronized int setSmartRectFeatures(long handle, String jsonFeatures) {
        return setJson(handle, "smartRect", jsonFeatures);
    }

    public static synchronized int setVideoSplitInfo(long handle, String jsonFeatures) {
        return setJson(handle, "videoSplit", jsonFeatures);
    }

    public static synchronized int setEncryptionInfo(long handle, String encrypt) {
        return encrypt == null ? REFUSED : set(handle, "encryption", encrypt);
    }

    // Files

    public static synchronized int snapshot(long handle, String absoluteFilePath, int rotation, int width, int height) {
        Session s = live(handle);
        if (s == null) {
            return NO_SESSION;
        }
        if (s.frame == null || !s.previewing && s.play == null) {
            return REFUSED;
        }
        boolean turned = rotation % 180 != 0;
        try {
            writeJpeg(absoluteFilePath, s.frame[0] & 0xff, width > 0 ? width : turned ? s.height : s.width,
                    height > 0 ? height : turned ? s.width : s.height);
            return OK;
        } catch (IOException e) {
            return REFUSED;
        }
    }

    public static synchronized int startRecordLocalMp4(long handle, String folderPath, String mp4FileName, String thumbnailName, int rotate, int filesize, int duration) {
        Session s = live(handle);
        if (s == null) {
            return NO_SESSION;
        }
        if (!s.previewing || s.recording != null || !new File(folderPath).isDirectory()) {
            return REFUSED;
        }
        // The recording starts on the picture shown
        s.recording = new ArrayList<>(List.of(s.frame));
        s.recordPath = new File(folderPath, mp4FileName).getPath();
        s.thumbPath = thumbnailName == null ? null : new File(folderPath, thumbnailName).getPath();
        s.recordStart = System.currentTimeMillis();
        return OK;
    }

    public static synchronized int stopRecordLocalMp4(long handle, int filesize, int duration) {
        Session s = live(handle);
        if (s == null) {
            return NO_SESSION;
        }
        if (s.recording == null) {
            return REFUSED;
        }
        List<byte[]> frames = s.recording;
        s.recording = null;
        try {
            writeMp4(s.recordPath, frames, s.width, s.height, System.currentTimeMillis() - s.recordStart);
            if (s.thumbPath != null) {
                writeJpeg(s.thumbPath, frames.get(0)[0] & 0xff, s.width, s.height);
            }
            return OK;
        } catch (IOException e) {
            return REFUSED;
        }
    }

    private static void writeJpeg(String path, int luma, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(luma, luma, luma));
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** An MP4 file: its header gives the picture's size and the duration, its data the I420 frames. */
    private static void writeMp4(String path, List<byte[]> frames, int width, int height, long durationMs) throws IOException {
        byte[] matrix = ByteBuffer.allocate(36).putInt(0x10000).putInt(0).putInt(0).putInt(0).putInt(0x10000)
                .putInt(0).putInt(0).putInt(0).putInt(0x40000000).array();
        byte[] mvhd = ByteBuffer.allocate(100).putInt(0).putInt(0).putInt(0).putInt(1000).putInt((int) durationMs)
                .putInt(0x10000).putShort((short) 0x100).put(new byte[10]).put(matrix).put(new byte[24]).putInt(2).array();
        byte[] tkhd = ByteBuffer.allocate(84).putInt(7).putInt(0).putInt(0).putInt(1).putInt(0).putInt((int) durationMs)
                .put(new byte[16]).put(matrix).putInt(width << 16).putInt(height << 16).array();
        int size = 8;
        for (byte[] frame : frames) {
            size += frame.length;
        }
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(path))) {
            out.write(box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), new byte[]{0, 0, 2, 0}, "isommp41".getBytes(StandardCharsets.US_ASCII)));
            out.write(box("moov", box("mvhd", mvhd), box("trak", box("tkhd", tkhd))));
            out.write(ByteBuffer.allocate(8).putInt(size).put("mdat".getBytes(StandardCharsets.US_ASCII)).array());
            for (byte[] frame : frames) {
                out.write(frame);
            }
        }
    }

    private static byte[] box(String type, byte[]... parts) {
        int size = 8;
        for (byte[] part : parts) {
            size += part.length;
        }
        ByteBuffer box = ByteBuffer.allocate(size).putInt(size).put(type.getBytes(StandardCharsets.US_ASCII));
        for (byte[] part : parts) {
            box.put(part);
        }
        return box.array();
    }

    /** A download that runToEnd completes: it writes its files and answers the path. */
    private static int startDownload(Session s, String kind, ThingProgressiveCallback callback, boolean answer, String folderPath, Callable<String> write) {
        if (s.download != null || folderPath == null || !new File(folderPath).isDirectory()) {
            return REFUSED;
        }
        s.download = new Job(kind, callback, () -> {
            String path = write.call();
            callback.onProgress(100);
            return path;
        });
        if (answer) {
            callback.onResponse("", OK);
        }
        return OK;
    }

    private static int downloadMp4(Session s, String kind, ThingProgressiveCallback callback, boolean answer, String folderPath, String mp4FileName, String thumbFileName, long durationMs) {
        byte[] frame = picture(s);
        int width = s.width, height = s.height;
        return startDownload(s, kind, callback, answer, folderPath, () -> {
            String path = new File(folderPath, mp4FileName).getPath();
            writeMp4(path, List.of(frame), width, height, durationMs);
            if (thumbFileName != null) {
                writeJpeg(new File(folderPath, thumbFileName).getPath(), frame[0] & 0xff, width, height);
            }
            return path;
        });
    }

    /** Starts playing a stream; a video one shows its first picture. */
    private static int play(Session s, String kind, ThingFinishableCallback callback, String data, boolean video) {
        s.play = new Job(kind, callback, () -> data);
        callback.onResponse(data, OK);
        if (video) {
            sendFrame(s);
        }
        return OK;
    }

    /** Pauses, resumes or stops what plays or downloads, if it is of the kind. */
    private static int control(long handle, String kind, int action, ThingBaseCallback callback) {
        Session s = live(handle);
        if (s == null) {
            return NO_SESSION;
        }
        Job job = s.play != null && s.play.kind.equals(kind) ? s.play
                : s.download != null && s.download.kind.equals(kind) ? s.download : null;
        if (job == null || action != STOP && job.paused == (action == PAUSE)) {
            return REFUSED;
        }
        if (action == STOP) {
            if (job == s.play) {
                s.play = null;
            } else {
                s.download = null;
            }
        } else {
            job.paused = action == PAUSE;
        }
        if (callback != null) {
            callback.onResponse("", OK);
        }
        return OK;
    }

    private static int speed(long handle, String kind, int speed) {
        Session s = live(handle);
        if (s == null) {
            return NO_SESSION;
        }
        return s.play == null || !s.play.kind.equals(kind) || speed <= 0 ? REFUSED : set(handle, kind + "Speed", speed);
    }

    // SD card

    private static Calendar parse(String pattern, String text) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        Calendar day = Calendar.getInstance();
        try {
            day.setTime(format.parse(text));
            return day;
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    private static List<long[]> overlapping(List<long[]> list, long start, long end, boolean events) {
        List<long[]> found = new ArrayList<>();
        for (long[] r : list) {
            if (r[0] < end && r[1] > start && (!events || r[2] != 0)) {
                found.add(r);
            }
        }
        return found;
    }

    private static List<long[]> ofDay(Session s, Calendar day, boolean events) {
        Calendar next = (Calendar) day.clone();
        next.add(Calendar.DAY_OF_MONTH, 1);
        return overlapping(device(s.did).records, day.getTimeInMillis() / 1000, next.getTimeInMillis() / 1000, events);
    }

    private static String items(List<long[]> records) {
        JSONArray items = new JSONArray();
        for (long[] r : records) {
            items.add(new JSONObject().fluentPut("startTime", r[0]).fluentPut("endTime", r[1]).fluentPut("type", r[2]));
        }
        return new JSONObject().fluentPut("items", items).toJSONString();
    }

    /** Answers {"days":[...]}, the days of the month ("yyyyMM") that have recordings. */
    public static synchronized int getRecordDaysByMonth(long handle, String queryMonth, ThingBaseCallback callback) {
        Session s = live(handle);
        if (s == null) {
            return NO_SESSION;
        }
        Calendar day = parse("yyyyMM", queryMonth);
        if (day == null) {
            return REFUSED;
        }
        JSONArray days = new JSONArray();
        for (int month = day.get(Calendar.MONTH); day.get(Calendar.MONTH) == month; day.add(Calendar.DAY_OF_MONTH, 1)) {
            if (!ofDay(s, day, false).isEmpty()) {
                days.add(day.get(Calendar.DAY_OF_MONTH));
            }
        }
        callback.onResponse(new JSONObject().fluentPut("days", days).toJSONString(), OK);
        return OK;
    }

    /** Answers {"items":[{"startTime","endTime","type"}]}, the recordings of the day ("yyyyMMdd"). */
    public static synchronized int getRecordFragmentsByDay(long handle, String day, int flagV2, ThingBaseCallback callback) {
        return fragments(handle, day, -1, false, callback);
    }

    public static synchronized int getRecordFragmentsByDayAndPageId(long handle, String day, int pageId, ThingBaseCallback callback) {
        return fragments(handle, day, pageId, false, callback);
    }

    public static synchronized int getRecordEventFragmentsByDayAndPageId(long handle, String day, int pageId, ThingBaseCallback callback) {
        return fragments(handle, day, pageId, true, callback);
    }

    /** A page of PAGE recordings, or all of them for page -1. */
    private static int fragments(long handle, String day, int pageId, boolean events, ThingBaseCallback callback) {
        Session s = live(handle);
        if (s == null) {
            return NO_SESSION;
        }
        Calendar date = parse("yyyyMMdd", day);
        if (date == null || pageId < -1) {
            return REFUSED;
        }
        List<long[]> all = ofDay(s, date, events);
        int from = pageId < 0 ? 0 : Math.min(all.size(), pageId * PAGE);
        callback.onResponse(items(all.subList(from, pageId < 0 ? all.size() : Math.min(all.size(), from + PAGE))), OK);
        return OK;
    }

    public static synchronized int deletePlaybackDataByDay(long handle, String day, ThingFinishableCallback callback) {
        Session s = live(handle);
        if (s == null) {
            return NO_SESSION;
        }
        Calendar date = parse("yyyyMMdd", day);
        return date == null ? REFUSED : delete(s, ofDay(s, date, false), callback);
    }

    /** fragmentJson: [{"startTime","endTime"}], as the day's list gives them. */
    public static synchronized int deletePlaybackDataByFragments(long handle, String fragmentJson, ThingFinishableCallback callback) {
        Session s = live(handle);
        if (s == null) {
            return NO_SESSION;
        }
        List<long[]> gone = new ArrayList<>();
        try {
            for (JSONObject f : JSON.parseArray(fragmentJson, JSONObject.class)) {
                for (long[] r : device(s.did).records) {
                    if (r[0] == f.getLongValue("startTime") && r[1] == f.getLongValue("endTime")) {
                        gone.add(r);
                    }
                }
            }
        } catch (RuntimeException e) {
            return REFUSED;
        }
        return delete(s, gone, callback);
    }

    private static int delete(Session s, List<long[]> records, ThingFinishableCallback callback) {
        if (records.isEmpty()) {
            return NOT_FOUND;
        }
        device(s.did).records.removeAll(records);
        callback.onResponse("", OK);
        callback.onFinished(String.valueOf(records.size()), OK);
        return OK;
    }

    private static long[] recordAt(Session s, long time) {
        List<long[]> found = overlapping(device(s.did).records, time, time + 1, false);
        return found.isEmpty() ? null : found.get(0);
    }

    /** playTime must fall in [startTime, stopTime) and in a recording. */
    public static synchronized int startPlayBack(long handle, int startTime, int stopTime, int playTime, int flagV2, ThingFinishableCallback callback) {
        Session s = live(handle);
        if (s == null) {
            return NO_SESSION;
        }
        if (playTime < startTime || playTime >= stopTime) {
            return REFUSED;
        }
        return recordAt(s, playTime) == null ? NOT_FOUND : play(s, "playback", callback, String.valueOf(playTime), true);
    }

    /** jsonFragments: [{"startTime","endTime"}]; playTime must fall in one of them and in a recording. */
    public static synchronized int startPlayBackWithPlayTime(long handle, int playTime, int playBackMode, String jsonFragments, ThingFinishableCallback callback) {
        Session s = live(handle);
        if (s == null) {
            return NO_SESSION;
        }
        try {
            for (JSONObject f : JSON.parseArray(jsonFragments, JSONObject.class)) {
                if (f.getLongValue("startTime") <= playTime && playTime < f.getLongValue("endTime")) {
                    return recordAt(s, playTime) == null ? NOT_FOUND : play(s, "playback", callback, String.valueOf(playTime), true);
                }
            }
        } catch (RuntimeException e) {
            return REFUSED;
        }
        return REFUSED;
    }

    public static synchronized int pausePlayBack(long handle) {
        return control(handle, "playback", PAUSE, null);
    }

    public static synchronized int resumePlayBack(long handle) {
        return control(handle, "playback", RESUME, null);
    }

    public static synchronized int stopPlayBack(long handle, ThingBaseCallback callback) {
        return control(handle, "playback", STOP, callback);
    }

    public static synchronized int setPlayBackSpeed(long handle, int speed, ThingBaseCallback callback) {
        int result = speed(handle, "playback", speed);
        if (result == OK) {
            callback.onResponse(String.valueOf(speed), OK);
        }
        return result;
    }

    public static synchronized int downloadPlaybackImage(long handle, int startTime, int stopTime, String folderPath, String saveFilename, ThingBaseCallback callback) {
        Session s = live(handle);
        if (s == null) {
            return NO_SESSION;
        }
        if (stopTime <= startTime || recordAt(s, startTime) == null) {
            return NOT_FOUND;
        }
        String path = new File(folderPath, saveFilename).getPath();
        try {
            writeJpeg(path, picture(s)[0] & 0xff, s.width, s.height);
        } catch (IOException e) {
            return REFUSED;
        }
        callback.onResponse(path, OK);
        return OK;
    }

    public static synchronized int startPlayBackDownload(long handle, int startTime, int stopTime, String folderPath, String mp4FileName, String thumbFileName, int rotation, int flagV2, ThingProgressiveCallback callback) {
        Session s = live(handle);
        if (s == null) {
            return NO_SESSION;
        }
        if (stopTime <= startTime || overlapping(device(s.did).records, startTime, stopTime, false).isEmpty()) {
            return NOT_FOUND;
        }
        return downloadMp4(s, "playbackDownload", callback, true, folderPath, mp4FileName, thumbFileName, (stopTime - startTime) * 1000L);
    }

    public static synchronized int pausePlayBackDownload(long handle, ThingBaseCallback callback) {
        return control(handle, "playbackDownload", PAUSE, callback);
    }

    public static synchronized int resumePlayBackDownload(long handle, ThingBaseCallback callback) {
        return control(handle, "playbackDownload", RESUME, callback);
    }

    public static synchronized int stopPlayBackDownload(long handle, ThingBaseCallback callback) {
        return control(handle, "playbackDownload", STOP, callback);
    }

    // Cloud storage

    private static int checkCloud(Session s, long startTime, long endTime, boolean isEvent, String jsonAuthParams, String encryptKey) {
        Device d = device(s.did);
        if (endTime <= startTime || !isJsonObject(jsonAuthParams)) {
            return REFUSED;
        }
        if (d.cloudKey == null || !d.cloudKey.equals(encryptKey)) {
            return BAD_KEY;
        }
        return overlapping(d.cloud, startTime, endTime, isEvent).isEmpty() ? NOT_FOUND : OK;
    }

    /** A JSON array of the URLs of the stored pieces in the range, or null. */
    public static synchronized String getCloudUrls(long handle, long startTime, long endTime, boolean isEvent, String jsonAuthParams, String encryptKey) {
        Session s = live(handle);
        if (s == null || checkCloud(s, startTime, endTime, isEvent, jsonAuthParams, encryptKey) != OK) {
            return null;
        }
        JSONArray urls = new JSONArray();
        for (long[] r : overlapping(device(s.did).cloud, startTime, endTime, isEvent)) {
            urls.add("cloud://" + s.did + "/" + r[0] + "-" + r[1]);
        }
        return urls.toJSONString();
    }

    public static synchronized int playCloudDataWithStartTime(long handle, long startTime, long endTime, boolean isEvent, String jsonAuthParams, String encryptKey, ThingFinishableCallback callback) {
        Session s = live(handle);
        int check = s == null ? NO_SESSION : checkCloud(s, startTime, endTime, isEvent, jsonAuthParams, encryptKey);
        return check != OK ? check : play(s, "cloud", callback, String.valueOf(startTime), true);
    }

    public static synchronized int pausePlayCloudData(long handle) {
        return control(handle, "cloud", PAUSE, null);
    }

    public static synchronized int resumePlayCloudData(long handle) {
        return control(handle, "cloud", RESUME, null);
    }

    public static synchronized int stopPlayCloudData(long handle) {
        return control(handle, "cloud", STOP, null);
    }

    public static synchronized int setPlayCloudDataSpeed(long handle, int speed) {
        return speed(handle, "cloud", speed);
    }

    /** Answered by its return value; runToEnd completes it. */
    public static synchronized int startCloudDataDownload(long handle, long startTime, long stopTime, String jsonAuthParams, String encryptKey, String folderPath, String mp4FileName, String thumbFileName, int rotation, ThingProgressiveCallback callback) {
        Session s = live(handle);
        int check = s == null ? NO_SESSION : checkCloud(s, startTime, stopTime, false, jsonAuthParams, encryptKey);
        return check != OK ? check
                : downloadMp4(s, "cloudDownload", callback, false, folderPath, mp4FileName, thumbFileName, (stopTime - startTime) * 1000);
    }

    public static synchronized int pauseCloudDataDownload(long handle) {
        return control(handle, "cloudDownload", PAUSE, null);
    }

    public static synchronized int resumeCloudDataDownload(long handle) {
        return control(handle, "cloudDownload", RESUME, null);
    }

    public static synchronized int cancelCloudDataDownload(long handle) {
        return control(handle, "cloudDownload", STOP, null);
    }

    public static synchronized int configCloudDataTags(long handle, String jsonCloudDataTags) {
        return setJson(handle, "cloudDataTags", jsonCloudDataTags);
    }

    public static synchronized String configCloudDataTagsV2(long handle, String jsonCloudDataTags) {
        return setJson(handle, "cloudDataTags", jsonCloudDataTags) == OK ? jsonCloudDataTags : null;
    }

    // Video and audio messages; times in milliseconds

    private static int checkMessage(Session s, String url, String encryptKey, int startTime, boolean video) {
        Message m = device(s.did).messages.get(url);
        if (m == null || m.video != video) {
            return NOT_FOUND;
        }
        if (!m.encryptKey.equals(encryptKey)) {
            return BAD_KEY;
        }
        return startTime < 0 || startTime >= m.durationMs ? REFUSED : OK;
    }

    public static synchronized int playVideoMessage(long handle, String videoUrl, int startTime, String encryptKey, ThingFinishableCallback callback) {
        Session s = live(handle);
        int check = s == null ? NO_SESSION : checkMessage(s, videoUrl, encryptKey, startTime, true);
        return check != OK ? check : play(s, "videoMessage", callback, videoUrl, true);
    }

    public static synchronized int pauseVideoMessage(long handle) {
        return control(handle, "videoMessage", PAUSE, null);
    }

    public static synchronized int resumeVideoMessage(long handle) {
        return control(handle, "videoMessage", RESUME, null);
    }

    public static synchronized int stopVideoMessage(long handle) {
        return control(handle, "videoMessage", STOP, null);
    }

    public static synchronized int startVideoMessageDownload(long handle, String videoUrl, String encryptKey, String folderPath, String mp4FileName, String thumbnailName, int rotation, ThingProgressiveCallback callback) {
        Session s = live(handle);
        int check = s == null ? NO_SESSION : checkMessage(s, videoUrl, encryptKey, 0, true);
        return check != OK ? check : downloadMp4(s, "messageDownload", callback, true, folderPath, mp4FileName, thumbnailName,
                device(s.did).messages.get(videoUrl).durationMs);
    }

    public static synchronized int pauseVideoMessageDownload(long handle, ThingBaseCallback callback) {
        return control(handle, "messageDownload", PAUSE, callback);
    }

    public static synchronized int resumeVideoMessageDownload(long handle, ThingBaseCallback callback) {
        return control(handle, "messageDownload", RESUME, callback);
    }

    public static synchronized int cancelVideoMessageDownload(long handle, ThingBaseCallback callback) {
        return control(handle, "messageDownload", STOP, callback);
    }

    /** Saves the message's first picture as <last part of the URL>.jpg in the folder. */
    public static synchronized int startConvertIFrameToImageForVideoMessage(long handle, String videoUrl, String encryptKey, String folderPath, ThingProgressiveCallback callback) {
        Session s = live(handle);
        int check = s == null ? NO_SESSION : checkMessage(s, videoUrl, encryptKey, 0, true);
        if (check != OK) {
            return check;
        }
        int luma = picture(s)[0] & 0xff, width = s.width, height = s.height;
        return startDownload(s, "iframe", callback, true, folderPath, () -> {
            String path = new File(folderPath, videoUrl.substring(videoUrl.lastIndexOf('/') + 1) + ".jpg").getPath();
            writeJpeg(path, luma, width, height);
            return path;
        });
    }

    public static synchronized int cancelConvertIFrameToImageForVideoMessage(long handle) {
        return control(handle, "iframe", STOP, null);
    }

    public static synchronized int playAudioMessage(long handle, String audioUrl, int startTime, String encryptKey, ThingFinishableCallback callback) {
        Session s = live(handle);
        int check = s == null ? NO_SESSION : checkMessage(s, audioUrl, encryptKey, startTime, false);
        return check != OK ? check : play(s, "audioMessage", callback, audioUrl, false);
    }

    public static synchronized int pauseAudioMessage(long handle) {
        return control(handle, "audioMessage", PAUSE, null);
    }

    public static synchronized int resumeAudioMessage(long handle) {
        return control(handle, "audioMessage", RESUME, null);
    }

    public static synchronized int stopAudioMessage(long handle) {
        return control(handle, "audioMessage", STOP, null);
    }

    // Album on the device

    /** The named files of the album, as a JSON array; null when one is missing or the list is bad. */
    private static List<String> albumFiles(Session s, String albumName, String jsonFiles) {
        try {
            List<String> names = JSON.parseArray(jsonFiles, String.class);
            List<String> files = device(s.did).albums.get(albumName);
            return names != null && files != null && files.containsAll(names) ? names : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static synchronized int queryAlbumFileIndex(long handle, String albumName, ThingBaseCallback callback) {
        Session s = live(handle);
        if (s == null) {
            return NO_SESSION;
        }
        callback.onResponse(JSON.toJSONString(device(s.did).albums.getOrDefault(albumName, List.of())), OK);
        return OK;
    }

    public static synchronized int deleteAlbumFile(long handle, String albumName, String jsonFiles, ThingFinishableCallback callback) {
        Session s = live(handle);
        List<String> names = s == null ? null : albumFiles(s, albumName, jsonFiles);
        if (names == null) {
            return s == null ? NO_SESSION : NOT_FOUND;
        }
        device(s.did).albums.get(albumName).removeAll(names);
        callback.onResponse("", OK);
        callback.onFinished(jsonFiles, OK);
        return OK;
    }

    /** Saves each file as a picture in the folder. */
    public static synchronized int startDownloadAlbumFile(long handle, String albumName, String savedFolder, String jsonFiles, boolean withThumbnail, ThingFileDownloadCallback callback) {
        Session s = live(handle);
        List<String> names = s == null ? null : albumFiles(s, albumName, jsonFiles);
        if (names == null) {
            return s == null ? NO_SESSION : NOT_FOUND;
        }
        int luma = picture(s)[0] & 0xff, width = s.width, height = s.height;
        return startDownload(s, "album", callback, true, savedFolder, () -> {
            for (String name : names) {
                writeJpeg(new File(savedFolder, name).getPath(), luma, width, height);
                callback.onFileFinished(name, OK);
            }
            return savedFolder;
        });
    }

    public static synchronized int cancelDownloadAlbumFile(long handle, ThingBaseCallback callback) {
        return control(handle, "album", STOP, callback);
    }
}
