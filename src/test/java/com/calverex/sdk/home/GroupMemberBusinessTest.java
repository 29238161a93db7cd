/*
 * Calls each GroupMemberBusiness method against a CloudServer started from the shared example
 * file, with the extra answers set in startCloud. Through check it confirms the API name, its
 * version and one posted field, then compares the answer the listener got. Depending on the API,
 * that answer is a parsed bean, a list of beans, a map, a boolean, a long or a failure string.
 */
package com.calverex.sdk.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.home.bean.InviteFamilyInfoBean;
import com.calverex.sdk.home.bean.InviteListResponseBean;
import com.calverex.sdk.home.bean.InviteMessageBean;
import com.calverex.sdk.home.bean.MemberResponseBean;
import com.calverex.sdk.home.bean.StorageSignResponseBean;
import com.calverex.smart.android.network.Business;
import com.calverex.smart.android.network.ThingSmartNetWork;
import com.calverex.smart.android.network.http.BusinessResponse;
import com.calverex.smart.home.sdk.bean.MemberWrapperBean;
import com.calverex.smart.home.sdk.bean.RoomAuthBean;
import com.calverex.smart.home.sdk.bean.scene.SceneAuthBean;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class GroupMemberBusinessTest {
    /**
     * These APIs only need to answer true.
     */
    private static final String[] TRUE_APIS = {"m.life.group.member.update", "m.life.group.owner.transfer",
            "thing.m.group.member.update", "thing.m.group.member.role.update", "thing.m.group.member.name.update",
            "thing.m.auth.room.save", "thing.m.auth.rule.save", "thing.m.group.member.process",
            "thing.m.group.invitation.cancel", "m.life.group.invitation.member.update",
            "thing.m.group.invitation.member.update", "thing.m.group.member.account.add", "m.life.group.member.account.add"};
    static CloudServer cloud;
    /**
     * JUnit makes a new instance for each test method, so each test gets its own business object.
     */
    private final GroupMemberBusiness business = new GroupMemberBusiness();

    @BeforeClass
    public static void startCloud() throws Exception {
        // APIs not put below, such as the invitation list, thing.m.group.invitation.code.add and
        // member removal, answer as that file says.
        cloud = CloudServer.start(Paths.get(HomeCacheModelTest.EXAMPLE));
        for (String api : TRUE_APIS) {
            cloud.put(api, "{\"result\": true}");
        }
        cloud.put("m.life.group.invitation.code.add", "{\"result\": {\"invitationCode\": \"R0LE\"}}");
        cloud.put("thing.m.group.invitation.renew", "{\"result\": {\"invitationCode\": \"NEW1\"}}");
        cloud.put("thing.m.group.invitation.info.get", "{\"result\": {\"groupId\": 7001, \"homeName\": \"Lakeside\"}}");
        // Numeric results reach the listener as Long, so the tests expect 88L and 89L.
        cloud.put("m.life.group.member.add", "{\"result\": 88}");
        cloud.put("thing.m.group.member.add", "{\"result\": 89}");
        cloud.put("thing.m.group.member.device.list", "{\"result\": {\"lamp1\": true}}");
        cloud.put("m.life.group.member.get", "{\"result\": [{\"id\": 9, \"name\": \"Bo\", \"role\": 1}]}");
        cloud.put("thing.m.storage.upload.sign", "{\"result\": {\"url\": \"http://127.0.0.1/put/a.png\", \"objectKey\": \"a.png\"}}");
        cloud.put("thing.m.auth.room.list", "{\"result\": [{\"roomId\": 1, \"auth\": true}]}");
        cloud.put("thing.m.auth.rule.list", "{\"result\": [{\"ruleId\": \"r1\", \"auth\": false}]}");
    }

    @AfterClass
    public static void stopCloud() {
        cloud.close();
    }

    /** Makes the call; checks that it sent the API at its version, and key=value among its data; gives the answer. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static Object check(String api, String version, String posted, Consumer<Business.ResultListener> call) throws Exception {
        // The base URL is set again on each call because other test classes point the shared
        // network layer at their own servers.
        ThingSmartNetWork.setBaseUrl(cloud.url());
        List<Object> answers = new ArrayList<>();
        // A failure becomes a string with the API name and error code, while a success is kept as
        // given, so one list holds either kind and the test compares both alike.
        call.accept(new Business.ResultListener() {
            public void onFailure(BusinessResponse response, Object result, String apiName) {
                answers.add("failure " + apiName + " " + response.getErrorCode());
            }

            public void onSuccess(BusinessResponse response, Object result, String apiName) {
                answers.add(result);
            }
        });
        // Waits, through the other test class's helper, for the listener's answer and keeps it.
        Object answer = HomeCacheModelTest.await(answers);
        List<JSONObject> sent = cloud.calls(api);
        // Only the latest request of that API is checked, because some APIs are called more than
        // once.
        JSONObject last = sent.get(sent.size() - 1);
        assertEquals(version, last.getString("v"));
        // Splits at the first = only, so rooms=[1,2] gives the key rooms and the expected text
        // rooms=[1,2].
        String[] keyValue = posted.split("=", 2);
        // getString gives a JSON array as its text, so lists compare as [1,2] or ["r1"]; a key
        // that was not posted reads as key=null and fails.
        assertEquals(posted, keyValue[0] + "=" + last.getJSONObject("postData").getString(keyValue[0]));
        return answer;
    }

    @Test
    public void invitationCallsSendTheirApisAndHandOnTheAnswers() throws Exception {
        // The list answer from the file is parsed into InviteListResponseBean entries.
        assertEquals("Ann", ((InviteListResponseBean) ((List<?>) check("m.life.group.invitation.list", "2.0", "groupId=7001",
                l -> business.getInvitationList(7001, l))).get(0)).name);
        // The invitation code QX7Z comes from the example file, and the invitation info lookup
        // below passes it back.
        assertEquals("QX7Z", ((InviteMessageBean) check("thing.m.group.invitation.code.add", "1.0", "isMsgContent=true",
                l -> business.addInvitationCode(7001, l))).invitationCode);
        assertEquals("R0LE", ((InviteMessageBean) check("m.life.group.invitation.code.add", "2.0", "customRoleId=5",
                l -> business.addInvitationCodeWithRole(7001, 2, 5L, l))).invitationCode);
        assertEquals("NEW1", ((InviteMessageBean) check("thing.m.group.invitation.renew", "1.0", "invitationId=11",
                l -> business.renewInvitation(11, l))).invitationCode);
        assertEquals(true, check("thing.m.group.invitation.member.update", "1.0", "name=Cy",
                l -> business.updateInvitationMember(11, "Cy", 1, l)));
        assertEquals(true, check("m.life.group.invitation.member.update", "2.0", "role=2",
                l -> business.updateInvitationMemberWithRole(11, "Cy", 2, null, l)));
        assertEquals(true, check("thing.m.group.invitation.cancel", "1.0", "invitationId=11",
                l -> business.cancelInvitation(11, l)));
        assertEquals("Lakeside", ((InviteFamilyInfoBean) check("thing.m.group.invitation.info.get", "1.0", "invitationCode=QX7Z",
                l -> business.getInvitationInfo("QX7Z", l))).homeName);
    }

    @Test
    public void memberCallsSendTheirApisAndHandOnTheAnswers() throws Exception {
        MemberWrapperBean member = new MemberWrapperBean();
        member.setHomeId(7001);
        member.setMemberId(9);
        member.setNickName("Bo");
        member.setAccount("bo@example.org");
        assertEquals(88L, check("m.life.group.member.add", "7.0", "autoAccept=false", l -> business.addMember(member, l)));
        // An unset role, and an account without its country code, are left out.
        JSONObject added = cloud.calls("m.life.group.member.add").get(0).getJSONObject("postData");
        assertFalse(added.containsKey("role") || added.containsKey("userAccount"));
        member.setRole(2);
        // With role 2 now set, the update sends it.
        assertEquals(true, check("m.life.group.member.update", "4.0", "role=2", l -> business.updateMember(member, l)));
        assertEquals(true, check("thing.m.group.member.update", "2.0", "admin=true", l -> business.updateMemberAdmin(9, "Bo", true, l)));
        assertEquals(true, check("thing.m.group.member.name.update", "1.0", "name=Bob", l -> business.updateMemberName(9, "Bob", l)));
        assertEquals(true, check("thing.m.group.member.role.update", "1.0", "id=9", l -> business.updateMemberRole(9, false, l)));
        assertEquals(89L, check("thing.m.group.member.add", "2.0", "countryCode=44", l -> business.addMemberWithAccount(7001, "44", "bo", "", false, l)));
        // The same API goes out at version 1.1 from addMemberAccount and at 1.0 from
        // addMemberAccountAsAdmin.
        assertEquals(true, check("thing.m.group.member.account.add", "1.1", "role=1", l -> business.addMemberAccount(7001, "44", "bo", 1, l)));
        assertEquals(true, check("thing.m.group.member.account.add", "1.0", "admin=true", l -> business.addMemberAccountAsAdmin(7001, "44", "bo", true, l)));
        assertEquals(true, check("m.life.group.member.account.add", "2.0", "groupId=7001", l -> business.addMemberAccountWithRole(7001, "44", "bo", 1, null, l)));
        assertEquals(true, check("thing.m.group.member.process", "1.0", "action=true", l -> business.processMember(7001, true, l)));
        assertEquals("Bo", ((MemberResponseBean) ((List<?>) check("m.life.group.member.get", "3.0", "groupId=7001",
                l -> business.getMemberList(7001, l))).get(0)).name);
        // The device list answer is a map from device id to a flag.
        assertEquals(true, ((Map<?, ?>) check("thing.m.group.member.device.list", "1.0", "relationId=9",
                l -> business.getMemberDeviceList(9, l))).get("lamp1"));
        assertEquals("a.png", ((StorageSignResponseBean) check("thing.m.storage.upload.sign", "1.0", "biz=memberavatar",
                l -> business.uploadMemberAvatarSign("a.png", l))).objectKey);
        // Member removal has no answer put in startCloud, and its answer comes through onFailure
        // as a failure string with error code PERMISSION_DENIED.
        assertEquals("failure thing.m.group.member.remove PERMISSION_DENIED",
                check("thing.m.group.member.remove", "3.0", "id=9", l -> business.removeMember(9, l)));
    }

    @Test
    public void authorisationAndOwnerTransferSendTheirApis() throws Exception {
        // Room ids parse as long, so the first room's id is 1L.
        assertEquals(1L, ((RoomAuthBean) ((List<?>) check("thing.m.auth.room.list", "1.0", "ownerId=7001",
                l -> business.getAuthRooms(7001, 9, l))).get(0)).roomId);
        // The list of room ids is posted as a JSON array.
        assertEquals(true, check("thing.m.auth.room.save", "1.0", "rooms=[1,2]",
                l -> business.saveAuthRooms(7001, 9, Arrays.asList(1L, 2L), l)));
        assertEquals("r1", ((SceneAuthBean) ((List<?>) check("thing.m.auth.rule.list", "1.0", "memberId=9",
                l -> business.getAuthRules(7001, 9, l))).get(0)).ruleId);
        // Rule ids are strings, so the posted array quotes them.
        assertEquals(true, check("thing.m.auth.rule.save", "1.0", "ruleIds=[\"r1\"]",
                l -> business.saveAuthRules(7001, 9, Arrays.asList("r1"), l)));
        assertEquals(true, check("m.life.group.owner.transfer", "1.0", "memberId=9",
                l -> business.transferOwner(7001, 9, l)));
    }
}
