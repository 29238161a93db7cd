// Stand-in for the SDK's LAN device network layer (a native library in the app) and the devices
// behind it, which are simulated in process. A run or test puts a device on the LAN with
// addDevice and takes it off with removeDevice. A device broadcasts itself to each listen on UDP
// port 6667, accepts a LAN channel for its local key and answers the frames sent on it, and in AP
// mode accepts a TLS channel on its port for its PIN and uuid and keeps what is sent over it.
// Devices answer later, on the main looper.
package com.calverex.smart.android.device;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calverex.smart.android.device.callback.ApConfigUDPDataCallback;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ThingNetworkInterface {
    public enum ProtocolVersion {
        LAN_PROTOCOL_VERSION_3_5
    }

    /** What the layer hands up: devices' broadcasts, their channel going up or down, and their answers. */
    public interface LanCallback {
        void onUDPData(String ip, byte[] data);

        void onLanConnect(String devId, boolean connected);

        void onLanData(String devId, int frameType, int code, byte[] data);
    }

    /** A device on the LAN. */
    public static final class Device {
        /** The frame that asks a device for its type. */
        static final int REQUEST_DEVICE_TYPE = 64;
        public final String gwId;
        public final String ip;
        public final String localKey;
        public final String version;
        public int active;
        public String devType;
        public String uuid;
        public String pin;
        public int tlsPort;
        /** Ability bits that it broadcasts; bit 0: a hub. */
        public int proAbility;
        /** What it answers a JSON request on its channel (a hub's firmware, as a run plays it); without it, it refuses them. */
        public Function<JSONObject, JSONObject> firmware;
        /** What came over the TLS channel, one "frameType:payload" each. */
        public final List<String> received = new CopyOnWriteArrayList<>();
        private boolean connected;

        public Device(String gwId, String ip, String localKey, String version) {
            this.gwId = gwId;
            this.ip = ip;
            this.localKey = localKey;
            this.version = version;
        }

        private byte[] broadcast() {
            JSONObject info = new JSONObject();
            info.put("gwId", gwId);
            info.put("ip", ip);
            info.put("version", version);
            info.put("active", active);
            info.put("proAbility", proAbility);
            return info.toJSONString().getBytes(StandardCharsets.UTF_8);
        }

        /** Its answer to a frame: its type for the type request, a protocol 3.3 device encrypting it; else its firmware's. */
        private void answer(int frameType, byte[] data) {
            if (frameType != REQUEST_DEVICE_TYPE) {
                JSONObject answer = firmware == null ? null : firmware.apply(JSON.parseObject(new String(data, StandardCharsets.UTF_8)));
                byte[] sent = answer == null ? new byte[0] : answer.toJSONString().getBytes(StandardCharsets.UTF_8);
                LAN.post(() -> lanCallback.onLanData(gwId, frameType, answer == null ? 1 : 0, sent));
                return;
            }
            JSONObject type = new JSONObject();
            type.put("devId", gwId);
            type.put("devType", devType);
            byte[] payload = type.toJSONString().getBytes(StandardCharsets.UTF_8);
            try {
                byte[] sent = "3.3".equals(version) ? ThingNetworkApi.aes(Cipher.ENCRYPT_MODE, payload, localKey) : payload;
                LAN.post(() -> lanCallback.onLanData(gwId, frameType, 0, sent));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static final int BROADCAST_PORT = 6667;
    private static final Handler LAN = new Handler(Looper.getMainLooper());
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final List<Device> DEVICES = new CopyOnWriteArrayList<>();
    private static final Set<Integer> UDP_LISTENS = new CopyOnWriteArraySet<>();
    private static final ThingNetworkInterface INSTANCE = new ThingNetworkInterface();
    private static volatile LanCallback lanCallback;
    private static volatile Device tlsDevice;
    private static volatile SecretKeySpec tlsKey;

    public static ThingNetworkInterface getInstance() {
        return INSTANCE;
    }

    public static void addDevice(Device device) {
        DEVICES.add(device);
        if (UDP_LISTENS.contains(BROADCAST_PORT)) {
            LAN.post(() -> lanCallback.onUDPData(device.ip, device.broadcast()));
        }
    }

    /** Takes a device off the LAN: its channel drops, which the layer tells later. */
    public static void removeDevice(Device device) {
        DEVICES.remove(device);
        if (device.connected) {
            device.connected = false;
            LAN.post(() -> lanCallback.onLanConnect(device.gwId, false));
        }
    }

    public static void setLanCallback(LanCallback callback) {
        lanCallback = callback;
    }

    /** Listens on a UDP port; the devices on the LAN broadcast there, so a listen hears each of them. */
    public static int startUDPListen(int port) {
        UDP_LISTENS.add(port);
        if (port == BROADCAST_PORT) {
            for (Device device : DEVICES) {
                LAN.post(() -> lanCallback.onUDPData(device.ip, device.broadcast()));
            }
        }
        return 0;
    }

    public static void shutDownUDPListen(int port) {
        UDP_LISTENS.remove(port);
    }

    /** Opens a LAN channel to a device; it accepts its own local key only. */
    public static int connectLan(String devId, String ip, String localKey, long timeout) {
        Device device = find(devId, ip);
        boolean accepted = device != null && device.localKey.equals(localKey);
        if (device != null) {
            device.connected = accepted;
        }
        LAN.post(() -> lanCallback.onLanConnect(devId, accepted));
        return 0;
    }

    /** Sends a frame on a device's LAN channel: 0 when it went out, -1 when there is no channel. */
    public static int sendLanData(String devId, int frameType, byte[] data) {
        Device device = find(devId, null);
        if (device == null || !device.connected) {
            return -1;
        }
        device.answer(frameType, data);
        return 0;
    }

    public static int createTlsChannel(String ip, int port, long timeout) {
        return openTls(null, null, ip, port);
    }

    public static int createSecurityTlsChannel(String pin, String uuid, String ip, int port, long timeout) {
        return openTls(pin, uuid, ip, port);
    }

    /** 0 when open, -1 when no device listens there, -2 when the device refuses the PIN or uuid. */
    private static int openTls(String pin, String uuid, String ip, int port) {
        for (Device device : DEVICES) {
            if (device.ip.equals(ip) && device.tlsPort == port) {
                if (pin != null && (!pin.equals(device.pin) || !uuid.equals(device.uuid))) {
                    return -2;
                }
                byte[] key = new byte[16];
                RANDOM.nextBytes(key);
                tlsKey = new SecretKeySpec(key, "AES");
                tlsDevice = device;
                return 0;
            }
        }
        return -1;
    }

    public static void closeTlsChannel() {
        tlsDevice = null;
        tlsKey = null;
    }

    /** frameType, IV and AES-GCM ciphertext under the TLS session's key; null with no channel open. */
    public static byte[] encryptGcmDataForApConfigWithType(ProtocolVersion version, byte[] data, int frameType) {
        SecretKeySpec key = tlsKey;
        if (key == null) {
            return null;
        }
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        try {
            byte[] sealed = gcm(Cipher.ENCRYPT_MODE, key, iv, frameType, data);
            return ByteBuffer.allocate(4 + iv.length + sealed.length).putInt(frameType).put(iv).put(sealed).array();
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** 0 when the device took the frame, -1 with no channel open, -2 when it doesn't open under the session's key. */
    public static int asyncSendOverTlsChannel(byte[] frame, int length) {
        Device device = tlsDevice;
        SecretKeySpec key = tlsKey;
        if (device == null || key == null) {
            return -1;
        }
        ByteBuffer in = ByteBuffer.wrap(frame, 0, length);
        int frameType = in.getInt();
        byte[] iv = new byte[12];
        in.get(iv);
        byte[] sealed = new byte[in.remaining()];
        in.get(sealed);
        try {
            device.received.add(frameType + ":" + new String(gcm(Cipher.DECRYPT_MODE, key, iv, frameType, sealed), StandardCharsets.UTF_8));
            return 0;
        } catch (GeneralSecurityException e) {
            return -2;
        }
    }

    /** Nothing here registers AP-config result callbacks. */
    public void removeApConfigResultCallback(ApConfigUDPDataCallback callback) {
    }

    private static byte[] gcm(int mode, SecretKeySpec key, byte[] iv, int frameType, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key, new GCMParameterSpec(128, iv));
        cipher.updateAAD(ByteBuffer.allocate(4).putInt(frameType).array());
        return cipher.doFinal(data);
    }

    private static Device find(String devId, String ip) {
        for (Device device : DEVICES) {
            if (device.gwId.equals(devId) && (ip == null || device.ip.equals(ip))) {
                return device;
            }
        }
        return null;
    }
}
