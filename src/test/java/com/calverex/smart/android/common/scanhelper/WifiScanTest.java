/*
 * Drives WifiScanHelper and SmartWifiScanManager against Robolectric's shadow WifiManager, using a
 * callback that records each answer either as a sorted, comma-joined list of "ssid@type" entries
 * or as "error code". Before each test, the Wi-Fi and location permissions are granted and two
 * access points are put in range. One of them, Home, also shows on 5 GHz. The tests then toggle
 * whether startScan succeeds, change the results in range and advance the main looper, to see
 * which answers arrive and when. The manager is one shared INSTANCE, so its test clears the cache
 * first and unregisters the listener in a finally block.
 */
package com.calverex.smart.android.common.scanhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.calverex.smart.android.common.scanhelper.bean.WifiScanBean;
import com.calverex.smart.sdk.api.IThingDataCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiScanTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Answers in arrival order. Tests compare it whole or pop its head, so each assertion sees
     * only what came after the previous one.
     */
    private final List<String> heard = new ArrayList<>();
    private final IThingDataCallback<List<WifiScanBean>> listener = new IThingDataCallback<List<WifiScanBean>>() {
        public void onSuccess(List<WifiScanBean> beans) {
            List<String> names = new ArrayList<>();
            for (WifiScanBean bean : beans) {
                // isWifiType gives the band. The expected strings show the 2412–2422 MHz results
                // as 1 and the 5180 MHz Home as 2.
                names.add(bean.getSsid() + "@" + bean.isWifiType());
            }
            // Natural-order sorting makes the string independent of the order the beans arrive in,
            // so Home@1 always precedes Home@2.
            names.sort(null);
            heard.add(String.join(",", names));
        }

        public void onError(String code, String message) {
            heard.add("error " + code);
        }
    };

    @Before
    public void putAccessPointsInRange() {
        shadowOf(app).grantPermissions(Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE);
        inRange("Cam-AP", "Home");
    }

    /**
     * Replaces the whole scan list. Each SSID gets a MAC ending in its index and a 2.4 GHz
     * frequency 5 MHz above the previous one (Cam-AP at 2412, Home at 2417, Shop at 2422), plus
     * the fixed 5 GHz Home entry.
     */
    private void inRange(String... ssids) {
        List<android.net.wifi.ScanResult> results = new ArrayList<>();
        for (int i = 0; i < ssids.length; i++) {
            results.add(ShadowScanResult.newInstance(ssids[i], "aa:bb:cc:dd:ee:0" + i, "[WPA2-PSK-CCMP][ESS]", -50, 2412 + 5 * i));
        }
        // Home is also on 5 GHz.
        results.add(ShadowScanResult.newInstance("Home", "aa:bb:cc:dd:ee:55", "[WPA2-PSK-CCMP][ESS]", -60, 5180));
        wifi().setScanResults(results);
    }

    private ShadowWifiManager wifi() {
        return shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
    }

    /**
     * Runs the main-looper tasks due within the given seconds. idle(0) runs only what is already
     * due.
     */
    private void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void scanOnceGivesTheTwoFourBandAndReusesItWithinThirtySeconds() {
        // A refused scan before any result is a scan failure.
        wifi().setStartScanSucceeds(false);
        // The error is asserted before any idling, so a refused scan is reported synchronously.
        WifiScanHelper.getInstance().startScan(app, listener);
        assertEquals("error -2", heard.remove(0));
        wifi().setStartScanSucceeds(true);
        WifiScanHelper.getInstance().startScan(app, listener);
        idle(0);
        // Shop comes into range between two scans, yet the second answer equals the first, so a
        // scan within thirty seconds reuses the earlier result. Both answers leave out the 5 GHz
        // Home.
        inRange("Cam-AP", "Home", "Shop");
        WifiScanHelper.getInstance().startScan(app, listener);
        idle(0);
        assertEquals(Arrays.asList("Cam-AP@1,Home@1", "Cam-AP@1,Home@1"), heard);

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiScanHelper.getInstance().startScanWithType(app, 2, false, listener);
        // heard.get(2) is the third answer, after the two successes. With fine location denied,
        // the failure comes without idling the looper.
        assertEquals("error -1", heard.get(2));
    }

    @Test
    public void autoScanCyclesFourScansThenSleepsAndStopDropsTheCycle() {
        SmartWifiScanManager manager = SmartWifiScanManager.INSTANCE;
        manager.clearWifiCache();
        manager.addWifiScanListener(listener);
        try {
            // A refused scan starts no cycle: the next start does.
            wifi().setStartScanSucceeds(false);
            assertEquals(-1, manager.startScan(app, true));
            wifi().setStartScanSucceeds(true);
            // Cleared so the counts below hold only answers from the successful cycle, whatever
            // the refused start reported.
            heard.clear();
            assertEquals(0, manager.startScan(app, true));
            idle(0);
            // The cycle's first two answers land in the current tick, a third within five seconds
            // and the fourth within the next ninety. That fourth includes Home@2, so auto-scan
            // answers keep the 5 GHz band that startScan drops.
            assertEquals(2, heard.size());
            idle(5);
            assertEquals(3, heard.size());
            idle(90);
            assertEquals(4, heard.size());
            assertEquals("Cam-AP@1,Home@1,Home@2", heard.get(3));
            // After the fourth scan it sleeps and answers from its cache.
            assertEquals(-3, manager.startScan(app, true));
            assertEquals(5, heard.size());

            // Home, seen on both bands, matches 3. Cam-AP, seen only at 2.4 GHz, matches 1 but not
            // 3.
            assertTrue(manager.determineWifiType(app, "Home", 3));
            assertTrue(manager.determineWifiType(app, "Cam-AP", 1));
            assertFalse(manager.determineWifiType(app, "Cam-AP", 3));

            // stopScan also ends the sleep: the next start returns 0 instead of -3.
            manager.stopScan();
            assertEquals(0, manager.startScan(app, true));
            idle(0);
            manager.stopScan();
            // Stopping mid-cycle cancels its pending scans, so two minutes of looper time bring no
            // further answers.
            int heardBeforeStop = heard.size();
            idle(120);
            assertEquals(heardBeforeStop, heard.size());
        } finally {
            // The manager is shared, so neither the listener nor a running cycle may outlive this
            // test.
            manager.removeWifiScanListener(listener);
            manager.stopScan();
        }
    }
}
