/*
 * Has four public fields with no checks; toString prints all of them for logs.
 */
package com.calverex.smart.sdk.bean;

/** A device's Matter node as the cloud keeps it: its fabric, node id and whether the app may control it. */
public class DeviceNodeBean {
    public String devId;
    public long fabricId;
    public long nodeId;
    public boolean control;

    @Override
    public String toString() {
        // Quotes only devId, the one string field.
        return "DeviceNodeBean{devId='" + devId + "', fabricId=" + fabricId + ", nodeId=" + nodeId + ", control=" + control + '}';
    }
}
