/*
 * Drives the shared pre-control with a wifi-config plug and a beacon-mesh bulb; wake, flash and
 * sendData each start an advertising set. Wifi devices use legacy advertising and log under
 * BleWifiAdvPreControl, while beacon mesh uses extended advertising and logs under
 * MeshAdvPreControl. Commands that start return 0 and refused ones return -1, and the logged
 * parameters and frames are checked afterwards.
 */
package com.calverex.sdk.ble.core.prectrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import com.calverex.smart.android.ble.api.BleConfigType;
import com.calverex.smart.android.ble.api.ScanDeviceBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ThingBleBeaconPreCtrlTest {
    private static ScanDeviceBean device(String address, BleConfigType type) {
        ScanDeviceBean device = new ScanDeviceBean();
        device.setAddress(address);
        device.setConfigType(type.getType());
        return device;
    }

    private static String logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.joining("\n"));
    }

    @Test
    public void eachCommandStartsAnAdvertisingSetOnItsDelegate() {
        // The adapter is needed to switch off extended advertising support at the end.
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        ThingBleBeaconPreCtrl ctrl = ThingBleBeaconPreCtrl.INSTANCE;
        ScanDeviceBean plug = device("AA:BB:CC:DD:EE:01", BleConfigType.CONFIG_TYPE_WIFI);
        ScanDeviceBean bulb = device("AA:BB:CC:DD:EE:02", BleConfigType.CONFIG_TYPE_BEACON_MESH);

        ctrl.wake("FFFFFFFFFFFF", 10000);
        assertEquals(0, ctrl.flash(plug, 3, 5000));
        assertEquals(0, ctrl.sendData(bulb, new byte[] {0x12, 0x34}, 5000));
        // on is refused for a device of the single config type.
        assertEquals(-1, ctrl.on(device("AA:BB:CC:DD:EE:03", BleConfigType.CONFIG_TYPE_SINGLE), 5000));
        // A legacy advertisement holds 31 bytes.
        assertEquals(-1, ctrl.sendData(plug, new byte[20], 5000));
        // Idling the main looper lets the queued advertising work run and log before the logs are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        String wifi = logs("BleWifiAdvPreControl");
        assertTrue(wifi, wifi.contains("isLegacy=true") && wifi.contains("interval=160") && wifi.contains("txPowerLevel=1"));
        // The flash frame holds the plug's address without colons and ends with the count 3 as
        // 0003.
        assertTrue(wifi, wifi.contains("frame:06FFFFFFFFFFFF\n") && wifi.contains("frame:01AABBCCDDEE010003\n")
                && wifi.contains("txPower:1, status:0"));
        String mesh = logs("MeshAdvPreControl");
        assertTrue(mesh, mesh.contains("isLegacy=false") && mesh.contains("primaryPhy=1") && mesh.contains("secondaryPhy=1"));
        assertTrue(mesh, mesh.contains("frame:05AABBCCDDEE021234\n") && mesh.contains("txPower:1, status:0"));

        // Beacon mesh support follows the adapter's extended advertising support, while the wifi
        // plug, which advertises in legacy mode, keeps its support without it.
        assertTrue(ctrl.supportPreCtrl(bulb));
        shadowOf(adapter).setIsLeExtendedAdvertisingSupported(false);
        assertFalse(ctrl.supportPreCtrl(bulb));
        assertTrue(ctrl.supportPreCtrl(plug));
    }
}
