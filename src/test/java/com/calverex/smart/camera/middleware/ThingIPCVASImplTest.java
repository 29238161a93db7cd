/*
 * Checks how the value-added-service API picks and fetches page URLs. A local CloudServer answers
 * the cloud-storage and value-added-service endpoints with type 2 pages, each fetch reports
 * through an OperationCallBack, and the answer helper turns that into one comparable string. The
 * category decides which endpoint is used, hybridType must match the page type the cloud returns,
 * and the request's extInfo comes back with the answer.
 */
package com.calverex.smart.camera.middleware;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.calverex.smart.android.camera.sdk.ThingIPCSdk;
import com.calverex.smart.android.camera.sdk.bean.CameraVASInspectionParams;
import com.calverex.smart.android.camera.sdk.bean.CameraVASParams;
import com.calverex.smart.android.network.ThingSmartNetWork;
import com.calverex.smart.camera.camerasdk.thingplayer.callback.OperationCallBack;
import com.calverex.smart.camera.ipccamerasdk.cloud.ThingCloudCamera;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class ThingIPCVASImplTest {
    private static CloudServer cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = CloudServer.start("{\"" + ThingCloudCamera.API_CLOUD_STORAGE_URL + "\":{\"result\":{\"type\":2,\"url\":\"https://pages/cloud\"}},"
                + "\"" + ThingCloudCamera.API_VALUE_ADDED_SERVICE_URL + "\":{\"result\":{\"type\":2,\"url\":\"https://pages/vas\"}}}");
    }

    @AfterClass
    public static void stopCloud() {
        cloud.close();
    }

    @Before
    public void pointAtCloud() {
        // The network base URL is set through a static call, so each test points it at this
        // class's server in case another test class changed it.
        ThingSmartNetWork.setBaseUrl(cloud.url());
    }

    /** The answer, "ok <url> <extInfo>" or "fail <code> <extInfo>", once the cloud has answered. */
    private static String answer(Consumer<OperationCallBack> op) throws InterruptedException {
        List<String> answers = new ArrayList<>();
        op.accept(new OperationCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data, Object extInfo) {
                answers.add("ok " + data + " " + extInfo);
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errCode, Object extInfo) {
                answers.add("fail " + errCode + " " + extInfo);
            }
        });
        // Polls up to 500 times, idling the main looper so posted callbacks run and sleeping 10 ms
        // each time, about five seconds in all; if there is still no answer, get(0) throws and
        // fails the test.
        for (int i = 0; i < 500 && answers.isEmpty(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answers.get(0);
    }

    private static CameraVASParams params(String category, int hybridType) {
        CameraVASParams params = new CameraVASParams();
        params.devId = "cam1";
        params.spaceId = "7001";
        params.languageCode = "en";
        params.categoryCode = category;
        params.hybridType = hybridType;
        // extInfo is set to the category so that each answer shows which request it belongs to.
        params.extInfo = category;
        return params;
    }

    @Test
    public void serviceUrlsFromTheCloud() throws Exception {
        // security_cloud_service is served from the cloud-storage endpoint; the other three
        // categories all go to the value-added-service endpoint, with categoryCode passed in
        // postData.
        assertEquals("ok https://pages/cloud security_cloud_service",
                answer(cb -> ThingIPCSdk.getVAS().fetchValueAddedServiceUrl(params("security_cloud_service", 2), cb)));
        for (String category : new String[]{"ai_service", "traffic_service", "ai_inspection_service"}) {
            assertEquals("ok https://pages/vas " + category, answer(cb -> ThingIPCSdk.getVAS().fetchValueAddedServiceUrl(params(category, 2), cb)));
            // The server records each call's body, so the last recorded call must carry the
            // category just requested.
            List<com.alibaba.fastjson.JSONObject> sent = cloud.calls(ThingCloudCamera.API_VALUE_ADDED_SERVICE_URL);
            assertEquals(category, sent.get(sent.size() - 1).getJSONObject("postData").getString("categoryCode"));
        }
    }

    @Test
    public void badCategoryCloudErrorAndOtherPageTypeFail() throws Exception {
        // An unknown category fails with -1310, and extInfo comes back null instead of the
        // request's value.
        assertEquals("fail -1310 null", answer(cb -> ThingIPCSdk.getVAS().fetchValueAddedServiceUrl(params("music_service", 2), cb)));
        // The cloud has a hybrid page only
        assertEquals("fail -1301 ai_service", answer(cb -> ThingIPCSdk.getVAS().fetchValueAddedServiceUrl(params("ai_service", 0), cb)));
        // The inspection detail request fails with the same -1301 and hands its own extInfo back.
        CameraVASInspectionParams inspection = new CameraVASInspectionParams();
        inspection.devId = "cam1";
        inspection.spaceId = "7001";
        inspection.reportId = "r1";
        inspection.extInfo = "report";
        assertEquals("fail -1301 report", answer(cb -> ThingIPCSdk.getVAS().fetchInspectionDetailUrl(inspection, cb)));
    }
}
