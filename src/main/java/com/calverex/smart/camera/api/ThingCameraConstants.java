/*
 * Collects the camera SDK's error codes and two enums that map P2P types and rotations to their
 * int values.
 */
package com.calverex.smart.camera.api;

/** Values shared by the camera SDK's layers. */
public final class ThingCameraConstants {
    /** The cloud gave no camera info for the device (the code the virtual camera reports too). */
    public static final int ERROR_CAMERA_INFO = -10001;
    /** A connect is already under way for this camera. */
    public static final int ERROR_CONNECTING = -20001;
    /** The device uses another P2P type than the one its camera was made for. */
    public static final int ERROR_P2P_TYPE = -20002;

    /**
     * Private, so the class is never instantiated.
     */
    private ThingCameraConstants() {
    }

    /** The P2P stack of a device, as its camera info's p2pType names it. */
    public enum P2PType {
        /**
         * value() returns the number, 4 for THING_P2P.
         */
        THING_P2P(4);

        private final int value;

        P2PType(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    /** Clockwise rotation of a picture, in degrees. */
    public enum Rotation {
        /**
         * value() returns the degrees, so CLOCKWISE_270.value() is 270.
         */
        NONE(0), CLOCKWISE_90(90), CLOCKWISE_180(180), CLOCKWISE_270(270);

        private final int value;

        Rotation(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }
}
