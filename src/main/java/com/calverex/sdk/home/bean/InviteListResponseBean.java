/*
 * Plain data holder for one invitation's id, code, name and role.
 */
package com.calverex.sdk.home.bean;

/** An open invitation to a home. */
public class InviteListResponseBean {
    public long invitationId;
    public String invitationCode;
    public String name;
    public int role;
}
