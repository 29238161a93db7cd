/*
 * A singleton whose init switches ThingMatterController's engine-ready flag on; nothing here
 * switches it off again, so repeated calls only set it again.
 */
package com.calverex.sdk.matterlib;

import com.calverex.sdk.matter.control.ThingMatterController;

/** Starts the Matter dp engine once the home's fabric is active. */
public final class DeviceEngineInitializer {
    private static final DeviceEngineInitializer INSTANCE = new DeviceEngineInitializer();

    public static DeviceEngineInitializer getInstance() {
        return INSTANCE;
    }

    /** From now on the devices' attribute reads convert to dps. */
    public void init() {
        ThingMatterController.INSTANCE.setEngineReady(true);
    }
}
