/*
 * Bean for one room of a home: its id, name, place among the rooms, and its own devices and
 * groups. Both lists start as empty ArrayLists and stay non-null unless a caller reassigns the
 * public field.
 */
package com.calverex.smart.home.sdk.bean;

import com.calverex.smart.sdk.bean.DeviceBean;
import com.calverex.smart.sdk.bean.GroupBean;

import java.util.ArrayList;
import java.util.List;

/** A room of a home, with its devices and groups in room display order. */
public class RoomBean {
    public long roomId;
    public String name;
    /**
     * The room's position among the home's rooms; the lists below hold each item's order inside
     * the room.
     */
    public int displayOrder;
    public List<DeviceBean> deviceList = new ArrayList<>();
    public List<GroupBean> groupList = new ArrayList<>();

    public long getRoomId() {
        return roomId;
    }
}
