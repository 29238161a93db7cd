/*
 * Checks that MatterSupportManager reads a setup code from a BLE device over the transfer link,
 * and that an unknown device id answers an error. The device is registered and connected first,
 * and the code is requested only after that. Two notifications are then fed in as the device's
 * reply, and the answer must be the code text "MT:7".
 */
package com.calverex.sdk.matterlib;

import static com.calverex.sdk.matterlib.MatterHome.await;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothDevice;

import com.calverex.smart.android.ble.BleTransferLink;
import com.calverex.smart.android.ble.builder.BleConnectBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MatterSupportManagerTest {
    @Test
    public void bleDeviceIsAttachedToMatterAndAnswersItsSetupCode() throws Exception {
        BluetoothDevice remote = MatterHome.bleDevice("ble5", "AA:BB:CC:DD:EE:05");
        // Connects and then settles, so the connected state posted by the GATT interceptor is
        // delivered before the request is made.
        BleTransferLink.INSTANCE.connectBleDevice(Collections.singletonList(new BleConnectBuilder().setDevId("ble5")));
        MatterHome.settle();
        List<Object> answers = new ArrayList<>();

        MatterSupportManager.getInstance().attachThreadDeviceToMatter("ble5", MatterHome.into(answers));
        // Fed only after the request was made; the second frame carries the four characters the
        // test expects back as the answer.
        MatterHome.notifyFrom(remote, new byte[]{9, 1, 1});
        MatterHome.notifyFrom(remote, new byte[]{10, 4, 'M', 'T', ':', '7'});

        assertEquals("MT:7", await(answers));
        // Reuses the list, so this error lands as the second entry; the expected "error error" is
        // "error " followed by the code the manager gives.
        MatterSupportManager.getInstance().isThreadDeviceCanAttachedToMatter("nope", MatterHome.into(answers));
        assertEquals("error error", answers.get(1));
    }
}
