package com.calverex.smart.interior.api;

import com.calverex.smart.interior.callback.ILoginSuccessListener;
import com.calverex.smart.interior.callback.ILogoutSuccessListener;

/** Tells the SDK's parts when the user's session begins and ends. */
public interface IThingUserListenerPlugin {
    void registerLoginSuccessListener(ILoginSuccessListener listener);

    void registerLogoutListener(ILogoutSuccessListener listener);
}
