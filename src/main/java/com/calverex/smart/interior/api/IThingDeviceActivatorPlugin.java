/*
 * Plugin giving two services. One is a token-based searcher that reports devices to the listener
 * passed in. The other is the activator used to pair gateway sub-devices.
 */
package com.calverex.smart.interior.api;

import android.app.Application;

import com.calverex.smart.home.sdk.api.IThingDeviceActivator;
import com.calverex.smart.interior.config.ICheckDevAcitveStatusByToken;
import com.calverex.smart.interior.config.ICheckDevActiveStatusByTokenListener;

/** The SDK's device activation service. */
public interface IThingDeviceActivatorPlugin {
    /**
     * The token is the one the devices paired with. Results go to the listener until stopSearch or
     * onDestroy is called on the searcher returned.
     */
    ICheckDevAcitveStatusByToken newCheckDevAcitveStatusByToken(Application application, String token,
                                                                ICheckDevActiveStatusByTokenListener listener);

    IThingDeviceActivator getActivatorInstance();
}
