/*
 * Keeps one process-wide map from room id to room; loaded homes fill it and the relation tree
 * reads room ids from it.
 */
package com.calverex.sdk.home;

import com.calverex.smart.home.sdk.bean.RoomBean;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The rooms of the loaded homes, by id. */
public class RoomCache {
    private static final RoomCache INSTANCE = new RoomCache();
    /**
     * The concurrent map lets writers and readers on different threads share it without locking. A
     * room id seen again replaces the earlier room.
     */
    private final Map<Long, RoomBean> rooms = new ConcurrentHashMap<>();

    public static RoomCache getInstance() {
        return INSTANCE;
    }

    public void putRoomList(List<RoomBean> roomList) {
        if (roomList != null) {
            for (RoomBean room : roomList) {
                rooms.put(room.getRoomId(), room);
            }
        }
    }

    /**
     * An unknown id gives null, which childrenOf drops.
     */
    public RoomBean getRoomBean(long roomId) {
        return rooms.get(roomId);
    }
}
