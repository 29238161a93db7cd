/*
 * Holds the defaults innerConnect uses for null params: mode 1 and no audio sync.
 */
package com.calverex.smart.camera.middleware;

/** What an inner connect may change; a null devId means the camera's own device. */
public class InnerConnectParams {
    public String devId;
    public int mode = 1;
    public boolean audioPlaySync;
}
