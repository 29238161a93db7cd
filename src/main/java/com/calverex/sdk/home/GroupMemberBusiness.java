/*
 * Wraps the server calls for a group's members, invitations, per-member room and scene
 * authorization, and ownership transfer. Each method picks one API name from the constants below,
 * pairs it with a fixed version string, fills post fields from its arguments, and passes the
 * params to an inherited Business helper together with the expected result type. asyncRequest is
 * used for a single Long, Boolean or bean, asyncArrayList for lists, and asyncHashMap for the
 * member device list; the caller's listener receives the parsed result. The class holds no
 * instance state, so calls are independent and can be made in any order. Optional fields are
 * omitted rather than sent empty: role is skipped at -999, customRoleId when null, and strings
 * when empty.
 */
package com.calverex.sdk.home;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.calverex.sdk.bluetooth.BleLogUtil;
import com.calverex.sdk.home.bean.InviteFamilyInfoBean;
import com.calverex.sdk.home.bean.InviteListResponseBean;
import com.calverex.sdk.home.bean.InviteMessageBean;
import com.calverex.sdk.home.bean.MemberResponseBean;
import com.calverex.sdk.home.bean.StorageSignResponseBean;
import com.calverex.smart.android.base.ApiParams;
import com.calverex.smart.android.network.Business;
import com.calverex.smart.android.network.ThingApiParams;
import com.calverex.smart.home.sdk.bean.MemberWrapperBean;
import com.calverex.smart.home.sdk.bean.RoomAuthBean;
import com.calverex.smart.home.sdk.bean.scene.SceneAuthBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GroupMemberBusiness extends Business {
    /**
     * THING_GROUP_MEMBER_ADD backs addMemberWithAccount, which sends an admin flag, while
     * LIFE_GROUP_MEMBER_ADD backs addMember, which sends a numeric role and an optional
     * customRoleId.
     */
    public static final String THING_GROUP_MEMBER_ADD = "thing.m.group.member.add";
    public static final String LIFE_GROUP_MEMBER_ADD = "m.life.group.member.add";
    /**
     * THING_GROUP_MEMBER_ACCOUNT_ADD is shared by addMemberAccount at version 1.1, which sends a
     * role, and addMemberAccountAsAdmin at version 1.0, which sends an admin flag.
     * LIFE_GROUP_MEMBER_ACCOUNT_ADD backs addMemberAccountWithRole.
     */
    public static final String THING_GROUP_MEMBER_ACCOUNT_ADD = "thing.m.group.member.account.add";
    public static final String LIFE_GROUP_MEMBER_ACCOUNT_ADD = "m.life.group.member.account.add";

    public static final String LIFE_GROUP_MEMBER_GET = "m.life.group.member.get";
    public static final String LIFE_GROUP_MEMBER_UPDATE = "m.life.group.member.update";
    public static final String LIFE_GROUP_OWNER_TRANSFER = "m.life.group.owner.transfer";
    public static final String THING_GROUP_MEMBER_UPDATE = "thing.m.group.member.update";
    public static final String THING_GROUP_MEMBER_REMOVE = "thing.m.group.member.remove";
    public static final String THING_GROUP_MEMBER_ROLE_UPDATE = "thing.m.group.member.role.update";
    public static final String THING_GROUP_MEMBER_NAME_UPDATE = "thing.m.group.member.name.update";
    public static final String THING_GROUP_MEMBER_DEVICE_LIST = "thing.m.group.member.device.list";
    public static final String THING_STORAGE_UPLOAD_SIGN = "thing.m.storage.upload.sign";
    public static final String THING_AUTH_ROOM_LIST = "thing.m.auth.room.list";
    public static final String THING_AUTH_ROOM_SAVE = "thing.m.auth.room.save";
    public static final String THING_AUTH_RULE_LIST = "thing.m.auth.rule.list";
    public static final String THING_AUTH_RULE_SAVE = "thing.m.auth.rule.save";
    public static final String THING_GROUP_MEMBER_PROCESS = "thing.m.group.member.process";
    public static final String LIFE_GROUP_INVITATION_CODE_ADD = "m.life.group.invitation.code.add";
    public static final String THING_GROUP_INVITATION_CODE_ADD = "thing.m.group.invitation.code.add";
    public static final String THING_GROUP_INVITATION_RENEW = "thing.m.group.invitation.renew";
    public static final String LIFE_GROUP_INVITATION_MEMBER_UPDATE = "m.life.group.invitation.member.update";
    public static final String THING_GROUP_INVITATION_INFO_GET = "thing.m.group.invitation.info.get";
    public static final String THING_GROUP_INVITATION_CANCEL = "thing.m.group.invitation.cancel";
    public static final String LIFE_GROUP_INVITATION_LIST = "m.life.group.invitation.list";
    public static final String THING_GROUP_INVITATION_MEMBER_UPDATE = "thing.m.group.invitation.member.update";

    /**
     * Lists the invitations of a group. The params are built directly with ApiParams rather than
     * through BleLogUtil.createParams, and the reply is parsed into a list of
     * InviteListResponseBean.
     */
    public void getInvitationList(long gid, Business.ResultListener<ArrayList<InviteListResponseBean>> resultListener) {
        ApiParams apiParams = new ApiParams(LIFE_GROUP_INVITATION_LIST, "2.0");
        apiParams.putPostData("groupId", gid);
        asyncArrayList(apiParams, InviteListResponseBean.class, resultListener);
    }

    /**
     * Creates an invitation code for the group on the thing endpoint at version 1.0. isMsgContent
     * is always sent as true, and the reply is parsed as an InviteMessageBean.
     */
    public void addInvitationCode(long gid, Business.ResultListener<InviteMessageBean> resultListener) {
        ApiParams apiParams = BleLogUtil.createParams(THING_GROUP_INVITATION_CODE_ADD, "1.0", true);
        apiParams.putPostData("groupId", gid);
        apiParams.putPostData("isMsgContent", Boolean.TRUE);
        asyncRequest(apiParams, InviteMessageBean.class, resultListener);
    }

    /**
     * Variant of addInvitationCode that uses the life endpoint at version 2.0 and adds the
     * invitee's role. customRoleId is sent only when non-null, so a null leaves the key out of the
     * request instead of posting a null value.
     */
    public void addInvitationCodeWithRole(long gid, int role, @Nullable Long customRoleId, Business.ResultListener<InviteMessageBean> resultListener) {
        ApiParams apiParams = BleLogUtil.createParams(LIFE_GROUP_INVITATION_CODE_ADD, "2.0", true);
        apiParams.putPostData("groupId", gid);
        apiParams.putPostData("isMsgContent", Boolean.TRUE);
        apiParams.putPostData("role", role);
        if (customRoleId != null) {
            apiParams.putPostData("customRoleId", customRoleId);
        }
        asyncRequest(apiParams, InviteMessageBean.class, resultListener);
    }

    /**
     * Renews an existing invitation by its id and returns the refreshed InviteMessageBean;
     * isMsgContent is sent as true, as in addInvitationCode.
     */
    public void renewInvitation(long invitationId, Business.ResultListener<InviteMessageBean> resultListener) {
        ApiParams apiParams = BleLogUtil.createParams(THING_GROUP_INVITATION_RENEW, "1.0", true);
        apiParams.putPostData("invitationId", invitationId);
        apiParams.putPostData("isMsgContent", Boolean.TRUE);
        asyncRequest(apiParams, InviteMessageBean.class, resultListener);
    }

    /**
     * Sets the name and role that an invitation will give its member, on the thing endpoint at
     * version 1.0. nickName is posted even when empty, and the listener receives a Boolean.
     */
    public void updateInvitationMember(long invitationId, String nickName, int role, Business.ResultListener<Boolean> resultListener) {
        ApiParams apiParams = BleLogUtil.createParams(THING_GROUP_INVITATION_MEMBER_UPDATE, "1.0", true);
        apiParams.putPostData("invitationId", invitationId);
        apiParams.putPostData("name", nickName);
        apiParams.putPostData("role", role);
        asyncRequest(apiParams, Boolean.class, resultListener);
    }

    /**
     * Same as updateInvitationMember but on the life endpoint at version 2.0, with customRoleId
     * added only when non-null.
     */
    public void updateInvitationMemberWithRole(long invitationId, String nickName, int role, @Nullable Long customRoleId, Business.ResultListener<Boolean> resultListener) {
        ApiParams apiParams = BleLogUtil.createParams(LIFE_GROUP_INVITATION_MEMBER_UPDATE, "2.0", true);
        apiParams.putPostData("invitationId", invitationId);
        apiParams.putPostData("name", nickName);
        apiParams.putPostData("role", role);
        if (customRoleId != null) {
            apiParams.putPostData("customRoleId", customRoleId);
        }
        asyncRequest(apiParams, Boolean.class, resultListener);
    }

    /**
     * Cancels an invitation by id; the listener receives the server's Boolean result.
     */
    public void cancelInvitation(long invitationId, Business.ResultListener<Boolean> resultListener) {
        ApiParams apiParams = BleLogUtil.createParams(THING_GROUP_INVITATION_CANCEL, "1.0", true);
        apiParams.putPostData("invitationId", invitationId);
        asyncRequest(apiParams, Boolean.class, resultListener);
    }

    /**
     * Looks up the family behind an invitation by its code string rather than by a numeric id, and
     * parses the reply as an InviteFamilyInfoBean.
     */
    public void getInvitationInfo(String code, Business.ResultListener<InviteFamilyInfoBean> resultListener) {
        ThingApiParams postParams = com.google.android.material.internal.a_2.d(THING_GROUP_INVITATION_INFO_GET, "1.0", true, "invitationCode", code);
        asyncRequest(postParams, InviteFamilyInfoBean.class, resultListener);
    }

    /**
     * Adds a member on the life endpoint at version 7.0 and returns a Long from the server.
     * groupId, name and autoAccept are always sent, while role, headPic, the account pair and
     * customRoleId are sent only when set.
     */
    public void addMember(MemberWrapperBean member, Business.ResultListener<Long> resultListener) {
        ApiParams apiParams = new ApiParams(LIFE_GROUP_MEMBER_ADD, "7.0");
        apiParams.putPostData("groupId", member.getHomeId());
        apiParams.putPostData("name", member.getNickName());
        // -999 marks the role as unset, so no role key is posted in that case.
        if (member.getRole() != -999) {
            apiParams.putPostData("role", member.getRole());
        }
        if (!TextUtils.isEmpty(member.getHeadPic())) {
            apiParams.putPostData("headPic", member.getHeadPic());
        }
        // Account and country code are sent only as a pair. If either is empty, neither is sent;
        // for example, an account of "x" with an empty country code posts neither.
        if (!TextUtils.isEmpty(member.getAccount()) && !TextUtils.isEmpty(member.getCountryCode())) {
            apiParams.putPostData("countryCode", member.getCountryCode());
            apiParams.putPostData("userAccount", member.getAccount());
        }
        apiParams.putPostData("autoAccept", member.isAutoAccept());
        if (member.getCustomRoleId() != null) {
            apiParams.putPostData("customRoleId", member.getCustomRoleId());
        }
        asyncRequest(apiParams, Long.class, resultListener);
    }

    /**
     * Updates a member on the life endpoint at version 4.0. Only memberId is mandatory. For
     * example, a bean with role -999, an empty nickname, no head picture and a null customRoleId
     * posts memberId alone.
     */
    public void updateMember(MemberWrapperBean member, Business.ResultListener<Boolean> resultListener) {
        ApiParams apiParams = new ApiParams(LIFE_GROUP_MEMBER_UPDATE, "4.0");
        apiParams.putPostData("memberId", member.getMemberId());
        if (member.getRole() != -999) {
            apiParams.putPostData("role", member.getRole());
        }
        if (!TextUtils.isEmpty(member.getNickName())) {
            apiParams.putPostData("name", member.getNickName());
        }
        if (!TextUtils.isEmpty(member.getHeadPic())) {
            apiParams.putPostData("headPic", member.getHeadPic());
        }
        if (member.getCustomRoleId() != null) {
            apiParams.putPostData("customRoleId", member.getCustomRoleId());
        }
        asyncRequest(apiParams, Boolean.class, resultListener);
    }

    /**
     * Sets a member's name and admin flag in one call on the thing endpoint at version 2.0. Unlike
     * updateMember, the name is posted even when empty, and the member is keyed as "id".
     */
    public void updateMemberAdmin(long memberId, String nickname, boolean isAdmin, Business.ResultListener<Boolean> resultListener) {
        ApiParams apiParams = new ApiParams(THING_GROUP_MEMBER_UPDATE, "2.0");
        apiParams.putPostData("id", memberId);
        apiParams.putPostData("name", nickname);
        apiParams.putPostData("admin", isAdmin);
        asyncRequest(apiParams, Boolean.class, resultListener);
    }

    /**
     * Changes only the name. The id and name keys, with their values, go through
     * BleLogUtil.putLongAndString instead of two separate putPostData calls.
     */
    public void updateMemberName(long memberId, String nickName, Business.ResultListener<Boolean> resultListener) {
        ApiParams apiParams = new ApiParams(THING_GROUP_MEMBER_NAME_UPDATE, "1.0");
        BleLogUtil.putLongAndString(memberId, apiParams, "id", "name", nickName);
        asyncRequest(apiParams, Boolean.class, resultListener);
    }

    /**
     * Changes only the admin flag of the member with the given id.
     */
    public void updateMemberRole(long memberId, boolean isAdmin, Business.ResultListener<Boolean> resultListener) {
        ApiParams apiParams = new ApiParams(THING_GROUP_MEMBER_ROLE_UPDATE, "1.0");
        apiParams.putPostData("id", memberId);
        apiParams.putPostData("admin", isAdmin);
        asyncRequest(apiParams, Boolean.class, resultListener);
    }

    /**
     * Adds a member by account on the thing endpoint at version 2.0. The name is included only
     * when non-empty, admin is always sent, and the reply is a Long.
     */
    public void addMemberWithAccount(long groupId, String countryCode, String user, String nickName, boolean isAdmin, Business.ResultListener<Long> resultListener) {
        ApiParams apiParams = new ApiParams(THING_GROUP_MEMBER_ADD, "2.0");
        BleLogUtil.putLongAndString(groupId, apiParams, "groupId", "countryCode", countryCode);
        apiParams.putPostData("userAccount", user);
        if (!TextUtils.isEmpty(nickName)) {
            apiParams.putPostData("name", nickName);
        }
        apiParams.putPostData("admin", isAdmin);
        asyncRequest(apiParams, Long.class, resultListener);
    }

    /**
     * Version 1.1 of the account-add endpoint, keyed by "id". Where addMemberAccountAsAdmin sends
     * an admin boolean, this one sends the userAccount and role values through the a_2.j helper.
     */
    public void addMemberAccount(long homeId, String countryCode, String user, int role, Business.ResultListener<Boolean> resultListener) {
        ApiParams apiParams = new ApiParams(THING_GROUP_MEMBER_ACCOUNT_ADD, "1.1");
        BleLogUtil.putLongAndString(homeId, apiParams, "id", "countryCode", countryCode);
        com.google.android.material.internal.a_2.j(apiParams, "userAccount", user, role, "role");
        asyncRequest(apiParams, Boolean.class, resultListener);
    }

    /**
     * Version 1.0 of the same endpoint as addMemberAccount, sending admin as a boolean in place of
     * a role.
     */
    public void addMemberAccountAsAdmin(long groupId, String countryCode, String user, boolean isAdmin, Business.ResultListener<Boolean> resultListener) {
        ApiParams apiParams = new ApiParams(THING_GROUP_MEMBER_ACCOUNT_ADD, "1.0");
        BleLogUtil.putLongAndString(groupId, apiParams, "id", "countryCode", countryCode);
        apiParams.putPostData("userAccount", user);
        apiParams.putPostData("admin", isAdmin);
        asyncRequest(apiParams, Boolean.class, resultListener);
    }

    /**
     * Life-endpoint version of addMemberAccount, keyed by "groupId" instead of "id", with
     * customRoleId added only when non-null.
     */
    public void addMemberAccountWithRole(long gid, String countryCode, String user, int role, Long customRoleId, Business.ResultListener<Boolean> resultListener) {
        ApiParams apiParams = new ApiParams(LIFE_GROUP_MEMBER_ACCOUNT_ADD, "2.0");
        BleLogUtil.putLongAndString(gid, apiParams, "groupId", "countryCode", countryCode);
        com.google.android.material.internal.a_2.j(apiParams, "userAccount", user, role, "role");
        if (customRoleId != null) {
            apiParams.putPostData("customRoleId", customRoleId);
        }
        asyncRequest(apiParams, Boolean.class, resultListener);
    }

    /**
     * Removes a member by id at version 3.0; the listener receives a Boolean.
     */
    public void removeMember(long memberId, Business.ResultListener<Boolean> resultListener) {
        ApiParams apiParams = new ApiParams(THING_GROUP_MEMBER_REMOVE, "3.0");
        apiParams.putPostData("id", memberId);
        asyncRequest(apiParams, Boolean.class, resultListener);
    }

    /**
     * Sends the current user's answer for the group. The group is posted under "gid" here, not
     * "groupId", and action carries the boolean choice.
     */
    public void processMember(long homeId, boolean action, Business.ResultListener<Boolean> resultListener) {
        ApiParams postParams = BleLogUtil.createParams(THING_GROUP_MEMBER_PROCESS, "1.0", true);
        postParams.putPostData("gid", homeId);
        postParams.putPostData("action", action);
        asyncRequest(postParams, Boolean.class, resultListener);
    }

    /**
     * Requests an upload signature for a member avatar. type, method and biz are fixed, so the
     * returned StorageSignResponseBean always describes an image upload made with PUT under
     * "memberavatar".
     */
    public void uploadMemberAvatarSign(String uploadFileName, Business.ResultListener<StorageSignResponseBean> resultListener) {
        ThingApiParams postParams = com.google.android.material.internal.a_2.d(THING_STORAGE_UPLOAD_SIGN, "1.0", true, "uploadFileName", uploadFileName);
        postParams.putPostData("type", "image");
        postParams.putPostData("method", "PUT");
        postParams.putPostData("biz", "memberavatar");
        asyncRequest(postParams, StorageSignResponseBean.class, resultListener);
    }

    /**
     * Fetches the devices linked to a member, keyed as "relationId". The reply is parsed into a
     * map whose values stay untyped Objects, so callers must cast them.
     */
    public void getMemberDeviceList(long id, Business.ResultListener<Map<String, Object>> resultListener) {
        ApiParams apiParams = new ApiParams(THING_GROUP_MEMBER_DEVICE_LIST, "1.0");
        apiParams.putPostData("relationId", id);
        asyncHashMap(apiParams, Object.class, resultListener);
    }

    /**
     * Lists a group's members at version 3.0 and parses the reply into MemberResponseBean objects.
     */
    public void getMemberList(long homeId, Business.ResultListener<ArrayList<MemberResponseBean>> resultListener) {
        ApiParams apiParams = new ApiParams(LIFE_GROUP_MEMBER_GET, "3.0");
        apiParams.putPostData("groupId", homeId);
        asyncArrayList(apiParams, MemberResponseBean.class, resultListener);
    }

    /**
     * Lists room authorizations for a member. The group id is posted as "ownerId".
     */
    public void getAuthRooms(long homeId, long memberId, Business.ResultListener<ArrayList<RoomAuthBean>> resultListener) {
        ApiParams apiParams = new ApiParams(THING_AUTH_ROOM_LIST, "1.0");
        apiParams.putPostData("ownerId", homeId);
        apiParams.putPostData("memberId", memberId);
        asyncArrayList(apiParams, RoomAuthBean.class, resultListener);
    }

    public void saveAuthRooms(long homeId, long memberId, List<Long> roomIds, Business.ResultListener<Boolean> resultListener) {
        ApiParams apiParams = new ApiParams(THING_AUTH_ROOM_SAVE, "1.0");
        // fastjson serializes the id list to a single JSON string field. For example, [3, 7] is
        // posted as "[3,7]" and an empty list as "[]".
        apiParams.putPostData("rooms", JSON.toJSONString(roomIds));
        apiParams.putPostData("ownerId", homeId);
        apiParams.putPostData("memberId", memberId);
        asyncRequest(apiParams, Boolean.class, resultListener);
    }

    /**
     * Lists scene rule authorizations for a member, with the group posted as "ownerId", as in
     * getAuthRooms.
     */
    public void getAuthRules(long homeId, long memberId, Business.ResultListener<ArrayList<SceneAuthBean>> resultListener) {
        ApiParams apiParams = new ApiParams(THING_AUTH_RULE_LIST, "1.0");
        apiParams.putPostData("ownerId", homeId);
        apiParams.putPostData("memberId", memberId);
        asyncArrayList(apiParams, SceneAuthBean.class, resultListener);
    }

    public void saveAuthRules(long homeId, long memberId, List<String> ruleIds, Business.ResultListener<Boolean> resultListener) {
        ApiParams apiParams = new ApiParams(THING_AUTH_RULE_SAVE, "1.0");
        apiParams.putPostData("ownerId", homeId);
        apiParams.putPostData("memberId", memberId);
        // Rule ids are posted as one JSON string; for example, ["r1","r2"] becomes the text
        // ["r1","r2"].
        apiParams.putPostData("ruleIds", JSON.toJSONString(ruleIds));
        asyncRequest(apiParams, Boolean.class, resultListener);
    }

    /**
     * Transfers group ownership to the given member, with the group posted under "gid".
     */
    public void transferOwner(long gid, long memberId, Business.ResultListener<Boolean> resultListener) {
        ApiParams apiParams = new ApiParams(LIFE_GROUP_OWNER_TRANSFER, "1.0");
        apiParams.putPostData("gid", gid);
        apiParams.putPostData("memberId", memberId);
        asyncRequest(apiParams, Boolean.class, resultListener);
    }
}
