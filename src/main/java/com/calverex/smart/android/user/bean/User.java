package com.calverex.smart.android.user.bean;

/** The signed-in user. */
public class User {
    public String uid;
    public String partnerIdentity;
}
