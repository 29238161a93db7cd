/*
 * Plain data holder: the home's group id and name, and the sender's nickname.
 */
package com.calverex.sdk.home.bean;

/** The home that an invitation code leads to, and who sent it. */
public class InviteFamilyInfoBean {
    public long groupId;
    public String homeName;
    public String nickName;
}
