/*
 * Checks that commissioning asks the cloud to issue the operational certificate chain for the node
 * being commissioned. It also checks that a refused issue call ends commissioning with an error.
 * The commission helper builds a ConnectResult as if the device had been found over mDNS on Wi-Fi,
 * and pairs it with a setup payload for the same discriminator and passcode. It then runs
 * ThingCommissionMatterDevice and returns the activator's answers after settling.
 */
package com.calverex.sdk.matter.presenter;

import static com.calverex.sdk.matterlib.MatterHome.cloud;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import chip.devicecontroller.ChipDeviceController;

import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.matter.activator.SetupPayload;
import com.calverex.sdk.matterlib.MatterHome;
import com.calverex.sdk.matterlib.ThingCommissionMatterDevice;
import com.calverex.smart.sdk.bean.CommissioningParameters;
import com.calverex.smart.sdk.bean.ConnectResult;
import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MatterNocChainIssuerTest extends MatterHome {
    /**
     * The discriminator selects the simulated device and nodeId is the id the found result asks
     * commissioning to use; each call takes its own pair, so two commissionings stay apart.
     */
    private static List<Object> commission(int discriminator, long nodeId) throws Exception {
        ChipDeviceController.Device device = ChipDeviceController.device(discriminator, 1234);
        device.address = "192.168.1.60";
        device.port = 5540;
        ConnectResult found = new ConnectResult();
        found.discoveryType = ConnectResult.DiscoveryType.MDNS;
        found.typeEnum = MatterDeviceTypeEnum.WIFI;
        found.nodeId = nodeId;
        found.isThingMatter = true;
        found.containTCAS = true;
        // Address and port are copied from the simulated device, so the found result points at it.
        found.ipAddress = device.address;
        found.port = device.port;
        SetupPayload payload = new SetupPayload();
        payload.discriminator = new SetupPayload.Discriminator();
        payload.discriminator.value = discriminator;
        payload.setupPinCode = 1234;
        List<Object> answers = new ArrayList<>();
        new ThingCommissionMatterDevice(new CommissioningParameters.Builder().connectDeviceResult(found).setupPayload(payload)
                .spaceId(MatterHome.HOME).token("tokN").build(), MatterHome.activator(answers)).commissionDevice();
        MatterHome.settle();
        return answers;
    }

    @Test
    public void nocChainIsIssuedByTheCloudForTheNodeBeingCommissioned() throws Exception {
        MatterHome.initFabric();
        commission(3601, 0x71);
        // Index 1 skips an earlier issue call recorded before this commissioning; this one has
        // type "1".
        JSONObject issued = cloud.calls("m.thing.matter.noc.issue").get(1).getJSONObject("postData");
        assertEquals("1", issued.getString("type"));
        // The options carry the node id in decimal: 0x71 is 7*16+1 = 113.
        assertEquals("{\"matterNodeId\":113, \"needCat\":true}", issued.getString("options"));
        assertTrue(ChipDeviceController.device(3601, 1234).fabricNodes().containsValue(0x71L));

        // From here on every issue call answers with an error, and the second commissioning, on
        // discriminator 3602 and node 0x72, must end with the single answer error 3020.
        cloud.put("m.thing.matter.noc.issue", "{\"errorCode\": \"NOC_REFUSED\", \"errorMsg\": \"no\"}");
        assertEquals(Collections.singletonList("error 3020"), commission(3602, 0x72));
    }
}
