/*
 * Plain data holder for a member's id, name, role and picture.
 */
package com.calverex.sdk.home.bean;

/** A member of a home. */
public class MemberResponseBean {
    public long id;
    public String name;
    public int role;
    public String headPic;
}
