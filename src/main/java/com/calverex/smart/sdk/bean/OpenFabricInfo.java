/*
 * Three public longs, fabricId, nodeId and gid, all 0 until set.
 */
package com.calverex.smart.sdk.bean;

/** The home's fabric as the app sees it once it is active. */
public class OpenFabricInfo {
    public long fabricId;
    public long nodeId;
    public long gid;
}
