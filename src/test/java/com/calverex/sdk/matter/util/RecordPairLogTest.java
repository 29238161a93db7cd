/*
 * Checks the pairing events RecordPairLog posts to the cloud's real-time log when commissioning
 * fails. The device is given a UUID attribute in MatterClustersOperate.THING_CLUSTER, connected
 * over BLE and commissioned with token tokL. Afterwards the logged calls are grouped by event id.
 * The start, detail and failure events are then checked for token, step, error code, vendor,
 * product and UUID.
 */
package com.calverex.sdk.matter.util;

import static com.calverex.sdk.matterlib.MatterHome.cloud;
import static org.junit.Assert.assertEquals;

import chip.devicecontroller.ChipDeviceController;

import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.matter.activator.SetupPayload;
import com.calverex.sdk.matter.clusters.MatterClustersOperate;
import com.calverex.sdk.matterlib.MatterHome;
import com.calverex.sdk.matterlib.ThingCommissionMatterDevice;
import com.calverex.smart.sdk.bean.CommissioningParameters;
import com.calverex.smart.sdk.bean.ConnectResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RecordPairLogTest extends MatterHome {
    @Test
    public void pairingThatFailsToJoinTheNetworkSendsItsStartAndFailureEvents() throws Exception {
        MatterHome.initFabric();
        // The UUID is stored as TLV at the cluster's UUID attribute, and the failure event later
        // reports it back as uuid-log.
        ChipDeviceController.device(3801, 1234).set(0, MatterClustersOperate.THING_CLUSTER, MatterClustersOperate.ATTR_UUID,
                MatterHome.uuidTlv("uuid-log"));
        // connect opens the BLE session to node 0x91 with passcode 1234 and yields the
        // ConnectResult that commissioning starts from.
        ConnectResult found = (ConnectResult) MatterHome.connect(MatterHome.foundOverBle(0x91, 3801), 1234);
        SetupPayload payload = new SetupPayload();
        payload.discriminator = new SetupPayload.Discriminator();
        payload.discriminator.value = 3801;
        payload.setupPinCode = 1234;
        List<Object> answers = new ArrayList<>();

        new ThingCommissionMatterDevice(new CommissioningParameters.Builder().connectDeviceResult(found).setupPayload(payload)
                .spaceId(MatterHome.HOME).token("tokL").ssid("").build(), MatterHome.activator(answers)).commissionDevice();
        // Awaiting the activator's answer only shows that commissioning has ended; settle lets the
        // log uploads that follow it reach the cloud.
        MatterHome.await(answers);
        MatterHome.settle();

        Map<String, JSONObject> events = new HashMap<>();
        // Calls are mapped by eventId, so if an event were posted twice only its last values would
        // be kept.
        for (JSONObject call : cloud.calls("m.hades.app.real.time.log")) {
            events.put(call.getJSONObject("postData").getString("eventId"), call.getJSONObject("postData").getJSONObject("values"));
        }
        JSONObject start = events.get(RecordPairLog.THING_EVENT_WIFI_CONFIG_START);
        assertEquals("tokL wifi_config_matter_1", start.getString("token") + " " + start.getString("type"));
        JSONObject detail = events.get(RecordPairLog.THING_EVENT_MATTER_CONFIG);
        // The detail event must report failure at step 3 with error 3004, together with vendor
        // 65521 and product 32769.
        assertEquals("failure 3 3004 65521 32769", detail.getString("result") + " " + detail.getString("step") + " "
                + detail.getString("errorCode") + " " + detail.getString("vendorId") + " " + detail.getString("productId"));
        JSONObject failure = events.get(RecordPairLog.THING_EVENT_WIFI_CONFIG_FAILURE);
        // The failure event carries the same error code and the UUID read from the device.
        assertEquals("3004 uuid-log", failure.getString("errorCode") + " " + failure.getString("uuid"));
    }
}
