/*
 * Implemented by bus subscribers that want network-availability events.
 */
package com.calverex.smart.android.base.event;

public interface NetWorkStatusEvent {
    void onEvent(NetWorkStatusEventModel model);
}
