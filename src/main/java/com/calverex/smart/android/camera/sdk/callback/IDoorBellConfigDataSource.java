package com.calverex.smart.android.camera.sdk.callback;

/** Gives a device's own doorbell settings. */
public interface IDoorBellConfigDataSource {
    /** Seconds that the device's calls ring; defaultTimeOut when it has no setting of its own. */
    int getDoorbellRingTimeOut(String devId, int defaultTimeOut);
}
