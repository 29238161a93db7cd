/*
 * Checks that each MatterApiBusiness request reaches the local CloudServer under its own API name
 * and version, with one posted field as expected. The test points the network layer at cloud's URL
 * and fires all twenty calls without waiting for any answer. The helper sent then polls cloud's
 * per-API record of calls. It compares one composed "api vVersion key=value" string, so a mismatch
 * shows all three parts in a single assertion message.
 */
package com.calverex.sdk.matterlib;

import static com.calverex.sdk.matterlib.MatterHome.cloud;
import static org.junit.Assert.assertEquals;

import com.calverex.smart.android.network.ThingSmartNetWork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MatterApiBusinessTest extends MatterHome {
    /** The API's last call posted key=value. */
    private static void sent(String api, String version, String keyValue) {
        // Splits at the first "=" only, so a value that itself contains "=" stays whole; for
        // example "options=4701" gives key "options" and value "4701".
        String[] kv = keyValue.split("=", 2);
        // The calls run asynchronously, so this polls for up to 5 seconds for the first recorded
        // call of the API; if none arrives, the get(0) below fails with an index error, not an
        // assertion.
        long end = System.currentTimeMillis() + 5000;
        while (cloud.calls(api).isEmpty() && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        // Only the first recorded call of each API is checked, and the posted field is read as a
        // string, so a JSON-valued field such as options must match its serialized text exactly,
        // spacing included.
        assertEquals(api + " v" + version + " " + keyValue, api + " v" + cloud.calls(api).get(0).getString("v") + " "
                + kv[0] + "=" + cloud.calls(api).get(0).getJSONObject("postData").getString(kv[0]));
    }

    @Test
    public void eachCallSendsItsApi() {
        // Set before any call, so every request below goes to cloud.
        ThingSmartNetWork.setBaseUrl(cloud.url());
        MatterApiBusiness business = new MatterApiBusiness();
        business.getPaaCert("ski", "4701");
        business.getPairInfo("d1", null);
        business.getDpConvertConfig("[]", null);
        business.syncDeviceAcl("d2", null);
        business.checkDeviceAttestation("pk", "pi", "ps", "dk", "di", "ds");
        business.saveDeviceMeta("d3", "{}", null);
        business.getMatterProductInfo("4701", "17", null);
        business.activeThirdMatterDevice(7001, 1, "Lamp", "1.0", 2, "pLamp", "65521", "32769", 3840, 18, "", null);
        business.getThirdMatterProductInfo("65521", "32769", "{}", "", null);
        business.issueNoc(7001, 19, 1, "csr", true, null);
        business.allocMatterNodeId(7001, "u1", "5", "enc", 1, "e1", "", null);
        business.updateGatewayLocation("gw1");
        business.checkMultipleFabric("u2", null);
        business.issueNocByDevId("d4", "pub", null);
        business.activateThreadBle("u3", "pThr", "d5", null);
        business.bindThreadStatus("d6", "u4", "0013", "gw1", null);
        business.reportDeviceAcl("d7", Collections.singletonList(1L), true, null);
        business.getMultipleFabricPasscode("d8", true, null);
        business.getVendorInfo(Arrays.asList(4701, 65521), null);
        business.getDeviceNodes(Collections.singleton("d9"), null);

        // The checks start only after every call was issued, and each one waits on its own API, so
        // the order here need not match the order in which requests complete.
        sent(MatterApiBusiness.PAA_CERT_API, "1.0", "options=4701");
        sent(MatterApiBusiness.CODE_BATCH_GET_API, "1.0", "codes=d1");
        sent(MatterApiBusiness.DP_CONVERT_CONFIG_API, "1.0", "productInfos=[]");
        sent(MatterApiBusiness.ACL_SYNC_API, "1.0", "devId=d2");
        sent(MatterApiBusiness.DEVICE_ATTESTATION_API, "1.0", "dacSerialNumber=ds");
        sent(MatterApiBusiness.DEVICE_META_SAVE_API, "1.0", "metas={}");
        sent(MatterApiBusiness.PRODUCT_INFO_API, "1.0", "pid=17");
        sent(MatterApiBusiness.THIRD_DEVICE_ACTIVE_API, "1.0", "softVersion=1.0");
        sent(MatterApiBusiness.THIRD_PRODUCT_INFO_API, "1.0", "moduleKey={}");
        // The options text is built from issueNoc's second argument (19) and fifth argument
        // (true).
        sent(MatterApiBusiness.NOC_ISSUE_API, "1.0", "options={\"matterNodeId\":19, \"needCat\":true}");
        sent(MatterApiBusiness.NODE_ALLOC_API, "1.0", "encryptedStr=enc");
        // The gateway location update is the only API expected at version 2.0; all the others are
        // checked at 1.0.
        sent(MatterApiBusiness.GW_LOCATION_UPDATE_API, "2.0", "gwId=gw1");
        sent(MatterApiBusiness.MULTI_FABRIC_CHECK_API, "1.0", "uuid=u2");
        sent(MatterApiBusiness.SMARTLIFE_NOC_ISSUE_API, "1.0", "pubKey=pub");
        sent(MatterApiBusiness.BLE_ACTIVE_API, "1.0", "gid=d5");
        sent(MatterApiBusiness.THREAD_STATUS_BIND_API, "1.0", "parentId=gw1");
        sent(MatterApiBusiness.ACL_REPORT_API, "1.0", "ack=1");
        sent(MatterApiBusiness.DERIVATION_PASSCODE_API, "1.0", "forceRefresh=true");
        sent(MatterApiBusiness.VENDOR_INFO_API, "1.0", "vendorIds=[4701,65521]");
        sent(MatterApiBusiness.DEVICE_NODE_BATCH_API, "1.0", "devIds=[\"d9\"]");
    }
}
