/*
 * Holds the signed-in user's ids as public fields, null until set.
 */
package com.calverex.smart.android.user.bean;

/** The signed-in user. */
public class User {
    public String uid;
    public String partnerIdentity;
    /** The session id, given with the sign-in. */
    public String sid;
}
