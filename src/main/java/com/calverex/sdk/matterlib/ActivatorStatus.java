/*
 * Process-wide state of the commissioning attempt: string constants name its stages, and two
 * volatile fields hold the current stage and the last step reached.
 */
package com.calverex.sdk.matterlib;

/** Where the current Matter commissioning attempt is. */
public final class ActivatorStatus {
    public static final String STATUS_IDLE = "idle";
    public static final String STATUS_PAIRING = "pairing";
    public static final String STATUS_CLOUD_ACTIVATING = "cloud_activating";
    public static final String STATUS_THIRD_ACTIVATING = "third_activating";
    public static final String STATUS_ACTIVATING = "activating";
    public static final String STATUS_SUCCESS = "success";
    /**
     * Has no initial value, so it stays null, not STATUS_IDLE, until something assigns it.
     */
    public static volatile String currentStatus;
    /** The last commissioning stage reached, for the pairing analytics. */
    public static volatile String pairStep;

    private ActivatorStatus() {
    }
}
