/*
 * Carries a single flag: true when the default network became available, false when it was lost.
 */
package com.calverex.smart.android.base.event;

/** The default network came up or was lost. */
public class NetWorkStatusEventModel {
    private final boolean available;

    public NetWorkStatusEventModel(boolean available) {
        this.available = available;
    }

    public boolean isAvailable() {
        return available;
    }
}
