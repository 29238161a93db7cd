/*
 * Opens a TLS channel to a registered camera and checks the PIN and port gates. PIN 1111 and port
 * 7001 are refused, while the camera's own PIN 2468 on its tlsPort 7000 connects. Data sent is
 * recorded on the device, and once the channel is closed sendData returns false.
 */
package com.calverex.smart.config.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calverex.smart.android.device.ThingNetworkInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TlsConnectHelperTest {
    @Test
    public void opensTheDevicesChannelForItsPinSendsAndCloses() {
        ThingNetworkInterface.Device camera = new ThingNetworkInterface.Device("cam-1", "127.0.0.2", "fedcba9876543210", "3.5");
        camera.uuid = "uuid-cam-1";
        camera.pin = "2468";
        camera.tlsPort = 7000;
        ThingNetworkInterface.addDevice(camera);

        assertFalse(TlsConnectHelper.connectHelperWithKey("1111", "uuid-cam-1", "127.0.0.2", 7000, 1, 1));
        assertFalse(TlsConnectHelper.connectHelper("127.0.0.2", 7001, 0, 1));
        assertTrue(TlsConnectHelper.connectHelperWithKey("2468", "uuid-cam-1", "127.0.0.2", 7000, 1, 1));
        assertTrue(TlsConnectHelper.sendData("{\"ssid\":\"Home\"}".getBytes(StandardCharsets.UTF_8), 1));
        // The device records each payload prefixed with the last argument passed to sendData, here
        // 1.
        assertEquals(Collections.singletonList("1:{\"ssid\":\"Home\"}"), camera.received);

        ThingNetworkInterface.closeTlsChannel();
        assertFalse(TlsConnectHelper.sendData(new byte[]{1}, 1));
    }
}
