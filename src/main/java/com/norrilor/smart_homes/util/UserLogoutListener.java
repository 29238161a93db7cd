/*
 * On logout, writes a log line and, when CameraVideoCallManager currently holds a call module,
 * unregisters that module's message handler.
 */
package com.norrilor.smart_homes.util;

import com.calverex.smart.call.module.api.IThingCallModule;
import com.calverex.smart.interior.callback.ILogoutSuccessListener;
import com.calverex.smart.android.common.utils.L;

public final class UserLogoutListener implements ILogoutSuccessListener {
    @Override // com.calverex.smart.interior.callback.ILogoutSuccessListener
    public final void logoutSuccess() {
        L.i("UserListener", "LoginOut");
        // The null check lets logout finish quietly when no call module has been set.
        IThingCallModule iThingCallModule = CameraVideoCallManager.callModule.getValue();
        if (iThingCallModule != null) {
            iThingCallModule.unRegisterMessageHandler();
        }
    }
}
