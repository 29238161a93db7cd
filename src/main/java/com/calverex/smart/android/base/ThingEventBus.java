/*
 * A synchronous in-process event bus. Subscribers sit in a copy-on-write set, and each post method
 * walks that set and calls onEvent on the posting thread for every subscriber that implements the
 * matching event interface.
 */
package com.calverex.smart.android.base;

import com.calverex.smart.android.base.event.NetWorkStatusEvent;
import com.calverex.smart.android.base.event.NetWorkStatusEventModel;
import com.calverex.smart.android.device.event.ForeGroundStatusEvent;
import com.calverex.smart.android.device.event.ForeGroundStatusModel;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** The SDK's event bus: each event goes to the registered subscribers that take its type. */
public final class ThingEventBus {
    /**
     * Copy-on-write lets posting iterate while other threads register, with no lock; there is no
     * unregister, so a subscriber stays for the life of the bus.
     */
    private final Set<Object> subscribers = new CopyOnWriteArraySet<>();

    /** A subscriber registered again is still told each event once. */
    public void register(Object subscriber) {
        subscribers.add(subscriber);
    }

    public void post(ForeGroundStatusModel event) {
        for (Object subscriber : subscribers) {
            if (subscriber instanceof ForeGroundStatusEvent) {
                ((ForeGroundStatusEvent) subscriber).onEvent(event);
            }
        }
    }

    public void post(NetWorkStatusEventModel event) {
        for (Object subscriber : subscribers) {
            if (subscriber instanceof NetWorkStatusEvent) {
                ((NetWorkStatusEvent) subscriber).onEvent(event);
            }
        }
    }
}
