/*
 * Public-field bean: a room's id and name, and whether a member may use it.
 */
package com.calverex.smart.home.sdk.bean;

/** Whether a member may use a room. */
public class RoomAuthBean {
    public long roomId;
    public String name;
    public boolean auth;
}
