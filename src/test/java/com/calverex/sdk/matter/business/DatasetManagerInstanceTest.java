/*
 * Checks that a Thread gateway announcing itself on the LAN has its Thread network recorded by
 * DatasetManagerInstance. The test registers gateway gw3 with its local key in the home's device
 * data. It then lets MatterHome.hubOnLan simulate the gateway answering LAN requests with a
 * dataset and an extended PAN id. Finally it reads the record back three ways: by extended PAN id,
 * by fabric id and through an asynchronous dataset query.
 */
package com.calverex.sdk.matter.business;

import static com.calverex.sdk.matterlib.MatterHome.cloud;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.matterlib.MatterHome;
import com.calverex.smart.home.sdk.ThingHomeSdk;
import com.calverex.smart.interior.device.bean.DeviceRespBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatasetManagerInstanceTest extends MatterHome {
    @Test
    public void gatewayComingOnlineStoresItsThreadNetworkAndDatasetsAreQueried() throws Exception {
        MatterHome.initFabric();
        DeviceRespBean gateway = new DeviceRespBean();
        gateway.devId = "gw3";
        gateway.localKey = "k3";
        ThingHomeSdk.getDataInstance().addDevList(Collections.singletonList(gateway));

        // Every LAN request the simulated gateway gets is answered with this same network object,
        // so the values asserted below can only come from it.
        MatterHome.hubOnLan("gw3", "k3", request -> {
            JSONObject network = new JSONObject();
            network.put("dataSet", "0e08000000000001");
            network.put("extendedPanId", "0011223344556677");
            return network;
        });

        // The record is keyed by the extended PAN id string exactly as the gateway sent it, and
        // carries the gateway's device id and the current fabric id as text.
        String stored = DatasetManagerInstance.INSTANCE.getThreadDatasetInfo("0011223344556677");
        assertEquals("gw3", JSON.parseObject(stored).getString("devId"));
        assertEquals(String.valueOf(MatterHome.FABRIC_ID), JSON.parseObject(stored).getString("fabricId"));
        assertTrue(DatasetManagerInstance.INSTANCE.getGatewayDeviceIds(MatterHome.FABRIC_ID).contains("gw3"));
        List<Object> answers = new ArrayList<>();
        // The query answers asynchronously with a JSON string whose data object holds the dataSet;
        // await blocks until that answer is in the list.
        DatasetManagerInstance.INSTANCE.queryDataset("gw3", MatterHome.into(answers));
        assertEquals("0e08000000000001", JSON.parseObject((String) MatterHome.await(answers)).getJSONObject("data").getString("dataSet"));
    }
}
