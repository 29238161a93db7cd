/*
 * Opens a TLS channel with bounded retries, either plain or keyed with a PIN and UUID, and sends
 * GCM-encrypted frames over the open channel. The connect methods block the calling thread while
 * they sleep between attempts.
 */
package com.calverex.smart.config.helper;

import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.device.ThingNetworkInterface;

public class TlsConnectHelper {
    private static final String TAG = "AP_TlsConnectHelper";

    /**
     * Makes up to retryCount + 1 attempts, sleeping timeOut ms after every attempt, including a
     * successful one. With retryCount 2 and every attempt failing, connectRetry reaches 3, 3 <= 2
     * is false, and false is returned after three attempts.
     */
    public static boolean connectHelper(String ip, int port, int retryCount, long timeOut) {
        int connectRetry = 0;
        int connectResult = -1;
        L.i(TAG, "connectHelper ip = " + ip + ", port:" + port);
        do {
            connectResult = ThingNetworkInterface.createTlsChannel(ip, port, 0L);
            L.i(TAG, "connectSecureChannel tls state = " + connectResult);
            if (connectResult != 0) {
                // A failed attempt's channel is closed before the next try.
                ThingNetworkInterface.closeTlsChannel();
            }

            try {
                Thread.sleep(timeOut);
            } catch (InterruptedException e) {
                L.d(TAG, "e -> " + e.getMessage());
                // Restores the interrupt flag and stops retrying; the result of the last attempt
                // decides the return value.
                Thread.currentThread().interrupt();
                break;
            }
            connectRetry++;
        } while (connectResult != 0 && connectRetry <= retryCount);
        if (connectResult != 0) {
            L.i(TAG, "connectSecureChannel tls fail");
            return false;
        } else {
            L.i(TAG, "connectSecureChannel tls success");
            return true;
        }

    }

    /**
     * Same attempt count as connectHelper, but sleeps only after a failed attempt, so a success
     * returns at once; the PIN is masked in the log.
     */
    public static boolean connectHelperWithKey(String pin,String uuid,String ip, int port, int retryCount, long timeOut) {
        int connectRetry = 0;
        int connectResult = -1;
        L.i(TAG, "connectHelperWithKey ip = " + ip + ", port:" + port+",pin:***"+",uuid:"+uuid);
        do {
            connectResult = ThingNetworkInterface.createSecurityTlsChannel(pin,uuid,ip, port, 0L);
            L.i(TAG, "connectSecureChannel tls state = " + connectResult);
            if (connectResult != 0) {
                ThingNetworkInterface.closeTlsChannel();
                try {
                    Thread.sleep(timeOut);
                } catch (InterruptedException e) {
                    L.d(TAG, "e -> " + e.getMessage());
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            connectRetry++;
        } while (connectResult != 0 && connectRetry <= retryCount);
        if (connectResult != 0) {
            L.i(TAG, "connectSecureChannel tls fail");
            return false;
        } else {
            L.i(TAG, "connectSecureChannel tls success");
            return true;
        }

    }

    /**
     * 发送数据
     */
    public static boolean sendData(byte[] data, int dataFrame) {
        // Encrypts with the 3.5 LAN protocol and the given frame type; returns true only when the
        // send call reports 0.
        byte[] encryptData = ThingNetworkInterface.encryptGcmDataForApConfigWithType(ThingNetworkInterface.ProtocolVersion.LAN_PROTOCOL_VERSION_3_5, data, dataFrame);
        if (encryptData == null) {
            L.w(TAG, "encryptData is null,maybe change net");
            return false;
        }
        int sendResult = ThingNetworkInterface.asyncSendOverTlsChannel(encryptData, encryptData.length);
        L.i(TAG, "sendData sendResult = " + sendResult);
        return sendResult == 0;
    }
}
