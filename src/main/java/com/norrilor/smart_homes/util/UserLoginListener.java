/*
 * Logs each successful login under the UserListener tag and forwards the event to
 * CameraVideoCallManager.onLoginSuccess.
 */
package com.norrilor.smart_homes.util;

import com.calverex.smart.interior.callback.ILoginSuccessListener;
import com.calverex.smart.android.common.utils.L;

public final class UserLoginListener implements ILoginSuccessListener {
    @Override // com.calverex.smart.interior.callback.ILoginSuccessListener
    public final void loginSuccess() {
        L.i("UserListener", "LoginSuccess");
        CameraVideoCallManager.onLoginSuccess();
    }
}
