/*
 * Holds the home's id as gid, its names and its rooms, as parsed from the cloud's answer.
 */
package com.calverex.sdk.home.bean;

import com.calverex.smart.home.sdk.bean.RoomBean;

import java.util.List;

/** A home as the cloud answers it. */
public class HomeResponseBean {
    public long gid;
    public String name;
    public String geoName;
    public List<RoomBean> rooms;

    public long getGid() {
        return gid;
    }
}
