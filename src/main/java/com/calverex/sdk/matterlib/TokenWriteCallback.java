/*
 * Callback for writing the active token. On success it hands the same token to
 * ThingMatterActivatorManager to check the device's activation status; on failure it reports
 * pairing as failed on the device.
 */
package com.calverex.sdk.matterlib;

import com.calverex.smart.sdk.api.IResultCallback;

/** Once the device has its active token, waits for it to come online in the cloud with it. */
public class TokenWriteCallback implements IResultCallback {
    private final String token;
    private final ThingCommissionMatterDevice device;

    public TokenWriteCallback(String token, ThingCommissionMatterDevice device) {
        this.token = token;
        this.device = device;
    }

    @Override
    public void onSuccess() {
        ThingMatterActivatorManager.getInstance().checkDeviceActiveStatus(token);
    }

    @Override
    public void onError(String code, String error) {
        device.onPairFailed(code, error);
    }
}
