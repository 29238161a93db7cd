/*
 * Hands a_2.q a scanner, filters, settings and a PendingIntent, and hands a_2.b a device and a
 * callback. It then checks the result through Robolectric's Bluetooth shadows: the active scan
 * they record, the GATT handles listed on the device, and a connection change that the test
 * injects itself.
 */
package com.google.common.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class A2Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();

    @Test
    public void scanDeliversToThePendingIntent() {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // Android 12 and later require a mutability flag on every PendingIntent, and a scan
        // PendingIntent must be mutable so that results can be added when it is delivered.
        PendingIntent found = PendingIntent.getBroadcast(app, 0, new Intent("ble.found"), PendingIntent.FLAG_MUTABLE);
        List<ScanFilter> filters = List.of(new ScanFilter.Builder().setDeviceAddress("AA:BB:CC:DD:EE:01").build());
        a_2.q(scanner, filters, a_2.g(new ScanSettings.Builder()).build(), found);

        // Each started scan is recorded with its filters, settings and PendingIntent, and index 0
        // is the only scan in this test.
        ShadowBluetoothLeScanner.ScanParams scan = shadowOf(scanner).getActiveScans().get(0);
        assertEquals(found, scan.pendingIntent());
        assertEquals(filters, scan.scanFilters());
        // ScanSettings.Builder turns legacy on by default, so this passes unless the builder
        // returned by a_2.g turned it off.
        assertTrue(scan.scanSettings().getLegacy());
    }

    @Test
    public void gattConnectsOverLe() {
        BluetoothDevice bulb = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        List<Integer> states = new ArrayList<>();
        BluetoothGatt gatt = a_2.b(bulb, app, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                states.add(newState);
            }
        });
        // The device shadow lists every GATT handle opened on it, so exactly one must exist and it
        // must be the one returned.
        assertEquals(List.of(gatt), shadowOf(bulb).getBluetoothGatts());
        shadowOf(bulb).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Idling the main looper runs anything the injected change posted there before states is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(BluetoothProfile.STATE_CONNECTED), states);
    }
}
