/*
 * The callback for the flag form of sendEnhancedCommissioningCommand. onError takes a code and a
 * message, like the SDK's other callbacks.
 */
package com.calverex.smart.sdk.api;

/** Hears a device's commissioning window open for another admin: the network it is on, then its setup code. */
public interface IThingMultipleFabricCallback {
    void onNetworkInfo(String ssid);

    void onSuccess(IThingMatterMultipleFabricDevice.SetupCodePayload payload);

    void onError(String errorCode, String errorMessage);
}
