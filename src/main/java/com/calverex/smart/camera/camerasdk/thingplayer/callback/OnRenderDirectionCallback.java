/*
 * Receives the direction a swipe on the video view takes, one call per direction, and the lift of
 * the finger.
 */
package com.calverex.smart.camera.camerasdk.thingplayer.callback;

/** The direction of a swipe on the video view; onCancel when the finger lifts. */
public interface OnRenderDirectionCallback {
    void onUp();

    void onDown();

    void onLeft();

    void onRight();

    void onCancel();
}
