/*
 * Runs Business requests against a local CloudServer that starts once per class and holds canned
 * answers per API name: a bean, a list, a map and an error envelope. Listeners made by into()
 * append either the parsed result or a "failure api code message" string. await() idles the main
 * looper until something arrives. The tests cover parsing, the recorded request body, three
 * failure paths (server error, unknown API, unreachable host) and the silencing of a pending
 * request by onDestroy. Every test sets the base URL first, because one test points it at an
 * address with no server.
 */
package com.calverex.smart.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.calverex.smart.android.base.ApiParams;
import com.calverex.smart.android.network.http.BusinessResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class BusinessTest {
    private static CloudServer cloud;

    /**
     * Target bean: id and name are filled from the result object by field name.
     */
    public static class Member {
        public long id;
        public String name;
    }

    @BeforeClass
    public static void startCloud() throws Exception {
        // Each API name maps to the envelope the server returns: result for success, errorCode and
        // errorMsg for failure. Names not listed fail with API_NOT_FOUND.
        cloud = CloudServer.start("{\"m.member.get\": {\"result\": {\"id\": 7, \"name\": \"Ann\"}},"
                + "\"m.member.list\": {\"result\": [{\"id\": 1, \"name\": \"A\"}, {\"id\": 2, \"name\": \"B\"}]},"
                + "\"m.member.map\": {\"result\": {\"x\": {\"id\": 3}}},"
                + "\"m.member.remove\": {\"errorCode\": \"PERMISSION_DENIED\", \"errorMsg\": \"owner only\"}}");
    }

    @AfterClass
    public static void stopCloud() {
        cloud.close();
    }

    /** Waits for the listener's answer, which comes on the main looper. */
    static <T> List<Object> await(List<Object> answers) throws InterruptedException {
        // Waits up to about five seconds. Each pass sleeps 10 ms for the network thread, then
        // idles the main looper so a posted answer runs.
        for (int i = 0; i < 500 && answers.isEmpty(); i++) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        return answers;
    }

    /**
     * On failure the result argument is ignored. Only the API name and the response's code and
     * message are kept.
     */
    static <T> Business.ResultListener<T> into(List<Object> answers) {
        return new Business.ResultListener<T>() {
            public void onFailure(BusinessResponse response, T result, String api) {
                answers.add("failure " + api + " " + response.getErrorCode() + " " + response.getErrorMsg());
            }

            public void onSuccess(BusinessResponse response, T result, String api) {
                answers.add(result);
            }
        };
    }

    @Test
    public void successEnvelopesAreParsedIntoBeansListsAndMaps() throws Exception {
        ThingSmartNetWork.setBaseUrl(cloud.url());
        ApiParams params = new ApiParams("m.member.get", "2.0");
        // The recorded call shows this value under postData and the version under v.
        params.putPostData("memberId", 7L);
        List<Object> bean = new ArrayList<>();
        new Business().asyncRequest(params, Member.class, into(bean));
        assertEquals("Ann", ((Member) await(bean).get(0)).name);
        // The last recorded call is read because other tests in the class also send m.member.get
        // to the same server.
        List<com.alibaba.fastjson.JSONObject> sent = cloud.calls("m.member.get");
        assertEquals("2.0", sent.get(sent.size() - 1).getString("v"));
        assertEquals(7, sent.get(sent.size() - 1).getJSONObject("postData").getIntValue("memberId"));

        List<Object> list = new ArrayList<>();
        // asyncArrayList yields an ArrayList of Member and asyncHashMap a Map from key to Member,
        // with the element type taken from the class argument.
        new Business().asyncArrayList(new ApiParams("m.member.list", "1.0"), Member.class, into(list));
        ArrayList<?> members = (ArrayList<?>) await(list).get(0);
        assertEquals(2, ((Member) members.get(1)).id);

        List<Object> map = new ArrayList<>();
        new Business().asyncHashMap(new ApiParams("m.member.map", "1.0"), Member.class, into(map));
        assertEquals(3, ((Member) ((Map<?, ?>) await(map).get(0)).get("x")).id);

        // syncRequest returns on the calling thread with bizResult already parsed, so no await is
        // needed.
        assertEquals("Ann", new Business().syncRequest(new ApiParams("m.member.get", "2.0"), Member.class).bizResult.name);
    }

    @Test
    public void errorEnvelopesAndUnreachableCloudReachOnFailure() throws Exception {
        ThingSmartNetWork.setBaseUrl(cloud.url());
        List<Object> answers = new ArrayList<>();
        new Business().asyncRequest(new ApiParams("m.member.remove", "1.0"), Boolean.class, into(answers));
        assertEquals("failure m.member.remove PERMISSION_DENIED owner only", await(answers).get(0));

        answers.clear();
        new Business().asyncRequest(new ApiParams("m.no.such.api", "1.0"), Boolean.class, into(answers));
        // startsWith leaves the server's message for an unknown API unchecked.
        assertTrue(((String) await(answers).get(0)).startsWith("failure m.no.such.api API_NOT_FOUND"));

        // No server answers at this address. The async path reports NETWORK_ERROR, and syncRequest
        // a response whose getSuccess is false.
        ThingSmartNetWork.setBaseUrl("http://127.0.0.1:1/api");
        answers.clear();
        new Business().asyncRequest(new ApiParams("m.member.get", "1.0"), Member.class, into(answers));
        assertTrue(((String) await(answers).get(0)).startsWith("failure m.member.get NETWORK_ERROR"));
        assertFalse(new Business().syncRequest(new ApiParams("m.member.get", "1.0"), Member.class).bizResponse.getSuccess());
    }

    @Test
    public void noAnswerAfterOnDestroy() throws Exception {
        ThingSmartNetWork.setBaseUrl(cloud.url());
        List<Object> answers = new ArrayList<>();
        // Counted first, so the wait below can tell when this request has reached the server.
        int before = cloud.calls("m.member.get").size();
        Business business = new Business();
        business.asyncRequest(new ApiParams("m.member.get", "1.0"), Member.class, into(answers));
        // Destroyed right after sending. The request still reaches the server, but its answer must
        // not reach the listener.
        business.onDestroy();
        for (int i = 0; i < 500 && cloud.calls("m.member.get").size() == before; i++) {
            Thread.sleep(10);
        }
        // Extra time plus an idle let a late answer post and run, so an empty list proves it was
        // dropped.
        Thread.sleep(100);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answers.isEmpty());
    }
}
