/*
 * Bean holding a home's id and names plus separate lists of rooms, devices, groups, meshes and
 * shared items. Every list starts as an empty ArrayList, so it is never null unless a caller
 * reassigns the public field.
 */
package com.calverex.smart.home.sdk.bean;

import com.calverex.smart.sdk.bean.BlueMeshBean;
import com.calverex.smart.sdk.bean.DeviceBean;
import com.calverex.smart.sdk.bean.GroupBean;

import java.util.ArrayList;
import java.util.List;

/** A home with its rooms, devices, groups and meshes, and what others share with its user. */
public class HomeBean {
    public long homeId;
    public String name;
    public String geoName;
    /**
     * Each room carries its own device and group lists in room order, apart from this home-wide
     * list.
     */
    public List<RoomBean> rooms = new ArrayList<>();
    /** In home display order. */
    public List<DeviceBean> deviceList = new ArrayList<>();
    public List<GroupBean> groupList = new ArrayList<>();
    public List<BlueMeshBean> meshList = new ArrayList<>();
    /**
     * Shared devices and groups are kept apart from the home's own lists.
     */
    public List<DeviceBean> sharedDeviceList = new ArrayList<>();
    public List<GroupBean> sharedGroupList = new ArrayList<>();

    public long getHomeId() {
        return homeId;
    }

    /**
     * Returns the live list, so changes through it change this home.
     */
    public List<RoomBean> getRooms() {
        return rooms;
    }
}
