/*
 * Starts the SDK on a CloudServer loaded from the example stubs and waits for remote config to
 * arrive. It then checks that BLE mesh links are reported to the connect-status API in one batch,
 * with each device once. It also checks that a device list from the cloud that is older than the
 * loaded state does not undo that state.
 */
package com.calverex.sdk.device.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.device.ConnectStatusApi;
import com.calverex.smart.android.ble.BleMeshLink;
import com.calverex.smart.android.tangram.api.ThingConfig;
import com.calverex.smart.home.sdk.ThingHomeDataStore;
import com.calverex.smart.home.sdk.ThingHomeSdk;
import com.calverex.smart.interior.device.bean.DeviceRespBean;
import com.calverex.smart.sdk.bean.ProductBean;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectStatusManagerTest {
    private static CloudServer cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = CloudServer.start(Paths.get("stubs/host/cloud-example.json"));
    }

    @AfterClass
    public static void stopCloud() {
        cloud.close();
    }

    /** The app starts the SDK on the stand-in, whose remote config turns the reports on. */
    @Before
    public void setUp() throws InterruptedException {
        ThingHomeSdk.init(RuntimeEnvironment.getApplication(), cloud.url());
        // An empty dp_buried value means the remote config has not arrived yet.
        await(() -> !ThingConfig.path("sdk:control").valueString("dp_buried", "").isEmpty());
    }

    /** Answers come on the main looper. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Makes up to 500 tries 20 ms apart, about ten seconds in all, and then fails the assert
        // if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void localConnectsGoToTheCloudInOneBatchEachOnce() throws InterruptedException {
        BleMeshLink.INSTANCE.link("conn1");
        BleMeshLink.INSTANCE.link("conn2");
        // conn1 is linked twice to check that it is reported only once.
        BleMeshLink.INSTANCE.link("conn1");

        await(() -> !reported().isEmpty());
        // Devices that other tests linked may share the batch.
        List<String> batch = reported();
        assertEquals(1, Collections.frequency(batch, "conn1"));
        assertTrue(batch.contains("conn2"));
    }

    /** The ids of the first report that holds conn1. */
    private static List<String> reported() {
        // Scans every recorded report in order and returns the first one that names conn1, or an
        // empty list while none does.
        for (JSONObject call : cloud.calls(ConnectStatusApi.API_REPORT)) {
            // devIds arrives as a JSON array inside a string field, so it is parsed a second time.
            List<String> devIds = JSON.parseArray(call.getJSONObject("postData").getString("devIds"), String.class);
            if (devIds.contains("conn1")) {
                return devIds;
            }
        }
        return Collections.emptyList();
    }

    @Test
    public void aStaleDeviceListKeepsTheLoadedOnlineFlagAndNewerDps() throws InterruptedException {
        ThingHomeDataStore data = ThingHomeSdk.getDataInstance();
        data.addProductList(JSON.parseArray("[{id: 'pMerge', ver: '1.0', schemaInfo: {schemaMap: {'1': {code: 'switch_1'}}}}]", ProductBean.class));
        // The loaded device is online with connect time 2000, and its dp 1 is false, stamped 1000.
        data.addDevList(JSON.parseArray("[{devId: 'merge1', productId: 'pMerge', productVer: '1.0', cloudOnline: true,"
                + " deviceBizPropBean: {cloudConnectLastUpdateTime: 2000}, dps: {'1': false}, dpsTime: {'1': 1000}}]", DeviceRespBean.class));
        // The device sends a newer value over the local link.
        BleMeshLink.INSTANCE.sendDps("merge1", "{\"1\": true}");

        // The cloud's list is older on both counts.
        data.addDevList(JSON.parseArray("[{devId: 'merge1', productId: 'pMerge', productVer: '1.0', cloudOnline: false,"
                + " deviceBizPropBean: {cloudConnectLastUpdateTime: 1000}, dps: {'1': false}, dpsTime: {'1': 2000}}]", DeviceRespBean.class));
        DeviceRespBean device = data.getDevRespBean("merge1");
        // The merge is polled through await rather than checked at once.
        await(() -> device.isCloudOnline() && Boolean.TRUE.equals(device.getDps().get("1")));
    }
}
