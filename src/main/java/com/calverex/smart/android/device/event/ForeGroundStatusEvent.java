/*
 * A listener that takes one ForeGroundStatusModel per event.
 */
package com.calverex.smart.android.device.event;

public interface ForeGroundStatusEvent {
    void onEvent(ForeGroundStatusModel model);
}
