/*
 * Checks that direct AP config picks the activated device among those found with the given
 * localKey and reports it. Two devices share the key: plug-0, with active 1, is passed over, and
 * plug-1, with active 4, is reported. Its JSON answer carries devId and devType.
 */
package com.calverex.smart.config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calverex.smart.android.device.ThingNetworkInterface;
import com.calverex.smart.interior.hardware.IDeviceHardwareResultListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThingApDirectlyReduceConfigTest {
    @Test
    public void findsTheActivatedDeviceAddsItWithItsLocalKeyAndAnswersItsType() {
        ThingNetworkInterface.Device pending = new ThingNetworkInterface.Device("plug-0", "127.0.0.1", "0123456789abcdef", "3.3");
        pending.active = 1;
        ThingNetworkInterface.addDevice(pending);
        ThingNetworkInterface.Device plug = new ThingNetworkInterface.Device("plug-1", "127.0.0.1", "0123456789abcdef", "3.3");
        plug.active = 4;
        plug.devType = "socket";
        ThingNetworkInterface.addDevice(plug);
        List<String> heard = new ArrayList<>();
        // The second argument is JSON holding the localKey that both registered devices carry.
        ThingApDirectlyReduceConfig.getInstance().startConfig(RuntimeEnvironment.getApplication(), "{\"localKey\": \"0123456789abcdef\"}",
                new IDeviceHardwareResultListener() {
                    public void onSuccess(String result) {
                        heard.add(result);
                    }

                    public void onError(String code, String message) {
                        heard.add("error " + code);
                    }
                });
        // One main-looper idle delivers the posted result; exactly one callback must have fired,
        // and it must not be an error.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, heard.size());
        JSONObject type = JSON.parseObject(heard.get(0));
        assertEquals("plug-1", type.getString("devId"));
        assertEquals("socket", type.getString("devType"));
    }
}
