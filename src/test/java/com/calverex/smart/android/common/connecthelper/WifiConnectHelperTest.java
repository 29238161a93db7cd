/*
 * Tests the WifiConnectHelper singleton under Robolectric. Setup grants the Wi-Fi and location
 * permissions, seeds one scan result for SL-Cam, runs a WifiScanManager scan so the helper can
 * find it, and cleans up any attempt left over. It also records the network callbacks already
 * registered, so tests can find the helper's own callback as the one not in that set. Tests
 * advance the main looper's clock with idle() to fire the helper's timers.
 */
package com.calverex.smart.android.common.connecthelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;

import com.calverex.smart.android.common.scanhelper.WifiScanManager;
import com.calverex.smart.android.common.utils.callback.INetWorkCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WifiConnectHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The helper is a singleton shared by every test, which is why setUp and the finally block
     * clean it.
     */
    private final WifiConnectHelper helper = WifiConnectHelper.getInstance();
    private final List<Object> heard = new ArrayList<>();
    private final INetWorkCallback callback = new INetWorkCallback() {
        public void onAvailable(Network network) {
            heard.add(network);
        }

        public void onUnavailable() {
            heard.add("unavailable");
        }
    };
    private ShadowConnectivityManager connectivity;
    /** The SDK's own network callbacks, which are not the helper's. */
    private Set<ConnectivityManager.NetworkCallback> sdkCallbacks;

    @Before
    public void scanTheDevicesHotspot() {
        shadowOf(app).grantPermissions(Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("SL-Cam", "aa:bb:cc:dd:ee:01", "[WPA2-PSK-CCMP][ESS]", -40, 2437)));
        WifiScanManager.getInstance().startScan(app, 5, beans -> { });
        // Running the main looper's pending tasks delivers the seeded scan result to the scan
        // manager.
        idle(0);
        connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        helper.cleanWifiConnect();
        sdkCallbacks = new HashSet<>(connectivity.getNetworkCallbacks());
    }

    private void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void joinsTheScannedHotspotAfterAFailureAndTimesOutWithoutAnAnswer() {
        helper.startConnectWifi(app, "Absent", "password1", callback);
        // An SSID missing from the scan is reported unavailable at once, without any idling.
        assertEquals("unavailable", heard.get(0));

        // A retry is not cut short by the failed attempt's timer.
        idle(10);
        helper.startConnectWifi(app, "SL-Cam", "password1", callback);
        idle(10);
        // Ten seconds after the failure and ten into the new attempt, neither timer has fired.
        assertEquals(1, heard.size());
        Network hotspot = ShadowNetwork.newInstance(7);
        // Answering the helper's own request forwards the network to the callback and binds the
        // process to it.
        connectivity.getNetworkCallbacks().stream().filter(c -> !sdkCallbacks.contains(c)).findFirst().get().onAvailable(hotspot);
        assertEquals(hotspot, heard.get(1));
        assertEquals(hotspot, ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getBoundNetworkForProcess());

        helper.releaseWifi();
        helper.startConnectWifi(app, "SL-Cam", "password1", callback);
        idle(15);
        // With no answer the attempt times out after more than 10 and at most 15 seconds, and its
        // callback is unregistered, leaving only the SDK's own.
        assertEquals("unavailable", heard.get(2));
        assertEquals(sdkCallbacks, connectivity.getNetworkCallbacks());
    }

    @Test
    public void cleanBeforeQDropsTheReceiverAndTheTimeoutOfTheAttempt() {
        int sdk = Build.VERSION.SDK_INT;
        // Forcing API level P takes the pre-Q path, which registers a WiFiBroadcastReceiver; the
        // real level is restored in finally.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            helper.startConnectWifi(app, "SL-Cam", "password1", callback);
            helper.cleanWifiConnect();
            assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                    .noneMatch(w -> w.broadcastReceiver instanceof WiFiBroadcastReceiver));
            // The cleaned attempt's timer doesn't cut the next attempt short.
            idle(10);
            helper.startConnectWifi(app, "SL-Cam", "password1", callback);
            idle(10);
            // Twenty seconds across both attempts bring no callback at all, so cleaning also
            // dropped the first attempt's timeout.
            assertEquals(0, heard.size());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            helper.cleanWifiConnect();
        }
    }
}
