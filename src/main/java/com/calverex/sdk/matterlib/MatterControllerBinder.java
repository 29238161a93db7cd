/*
 * Keeps one ChipDeviceController per Matter device id in a static map shared by all callers; the
 * class is never instantiated.
 */
package com.calverex.sdk.matterlib;

import chip.devicecontroller.ChipDeviceController;

import com.calverex.smart.sdk.bean.ThingMatterDeviceBean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Which controller last opened a session to a device, by device id. */
public final class MatterControllerBinder {
    private static final Map<String, ChipDeviceController> BOUND = new ConcurrentHashMap<>();

    private MatterControllerBinder() {
    }

    public static void bindController(ThingMatterDeviceBean device, ChipDeviceController controller) {
        // ConcurrentHashMap takes no null keys or values, so a null device id or controller
        // throws; binding an id again replaces its controller.
        BOUND.put(device.getDevId(), controller);
    }
}
