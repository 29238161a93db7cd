package com.calverex.smart.android.user.api;

/** The signed-in user. */
public interface IBaseUser {
    /** The session id. */
    String getSid();
}
