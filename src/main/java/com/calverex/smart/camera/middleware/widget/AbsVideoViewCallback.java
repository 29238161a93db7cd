/*
 * Base class for video view listeners. onCreated does nothing by default, so a subclass overrides
 * only what it needs.
 */
package com.calverex.smart.camera.middleware.widget;

/** The video view's events; onCreated hands over the render target to bind a camera to. */
public abstract class AbsVideoViewCallback {
    public void onCreated(Object view) {
    }
}
