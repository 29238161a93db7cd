// Stand-in for Fresco's rotation options: the clockwise angle that an image is turned by; d keeps
// the image as it is.
package com.facebook.imagepipeline.common;

public class RotationOptions {
    public static final RotationOptions d = new RotationOptions(0, false);
    private final int angle;

    /**
     * The defer flag is ignored here, unlike Fresco, which keeps it.
     */
    public RotationOptions(int angle, boolean deferUntilRendered) {
        this.angle = angle;
    }

    public int getAngle() {
        return angle;
    }
}
