/*
 * Maps a device's sdk provider number to the class that implements its P2P camera. Only the
 * THING_P2P provider has such a class, so every other number yields null.
 */
package com.calverex.smart.camera.middleware.p2p;

import com.calverex.smart.camera.api.ThingCameraConstants;
import com.calverex.smart.camera.ipccamerasdk.p2p.CameraP2PImpl;

/** The ICameraP2P class for a device's P2P type (its sdk provider), or null when there is none. */
public final class CameraStrategy {
    private CameraStrategy() {
    }

    public static Class<?> getCamera(int sdkProvider) {
        return sdkProvider == ThingCameraConstants.P2PType.THING_P2P.value() ? CameraP2PImpl.class : null;
    }
}
