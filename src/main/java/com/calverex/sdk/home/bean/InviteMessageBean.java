/*
 * Plain data holder for an invitation code, its message text and how long it lasts.
 */
package com.calverex.sdk.home.bean;

/** A new or renewed invitation code, with the message to send with it. */
public class InviteMessageBean {
    public String invitationCode;
    public String invitationMsgContent;
    /** Hours the code stays valid. */
    public int validTime;
}
