/*
 * A callback pair: a success signal, or a failure with an error code and message.
 */
package com.calverex.sdk.matterlib;

/** Hears how a Matter-support bridge's commissioning ended. */
public interface MatterSupportListener {
    void onMatterSupportFinish();

    void onMatterSupportFail(String code, String errMsg);
}
