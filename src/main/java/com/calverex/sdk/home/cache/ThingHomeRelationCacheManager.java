/*
 * Keeps the relation tree as string node keys mapped to id sets in insertion order, along with the
 * home beans. The add methods only link ids; the devices, groups, meshes and rooms themselves live
 * in the SDK data store and RoomCache. On each call, getHomeBean resolves the ids against those
 * stores, drops the ones they don't know and sorts by display order. All reads and writes of the
 * maps hold this object's lock.
 */
package com.calverex.sdk.home.cache;

import com.calverex.sdk.home.RoomCache;
import com.calverex.smart.home.sdk.ThingHomeDataStore;
import com.calverex.smart.home.sdk.ThingHomeSdk;
import com.calverex.smart.home.sdk.bean.HomeBean;
import com.calverex.smart.home.sdk.bean.RoomBean;
import com.calverex.smart.interior.device.bean.DeviceRespBean;
import com.calverex.smart.interior.device.bean.GroupRespBean;
import com.calverex.smart.sdk.bean.DeviceBean;
import com.calverex.smart.sdk.bean.GroupBean;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * The homes' relation tree: which devices, groups, meshes and rooms each home holds, which devices
 * and groups each room, group and mesh holds, and what others share with the user. Each node
 * ("home/42/dev", "room/7/group", ...) keeps its children's ids in the order they came.
 */
public class ThingHomeRelationCacheManager {
    private static final ThingHomeRelationCacheManager INSTANCE = new ThingHomeRelationCacheManager();
    /**
     * The shared nodes carry no home id, so every home from getHomeBean gets the same shared
     * devices and groups until resetShareNode clears them.
     */
    private static final String SHARED_DEVICES = "share/dev";
    private static final String SHARED_GROUPS = "share/group";
    private final Map<Long, HomeBean> homes = new HashMap<>();
    /**
     * Device and mesh ids are Strings and group and room ids are Longs. The lookups cast to those
     * types, so an id of the wrong type under a node throws ClassCastException when it is read.
     */
    private final Map<String, Set<Object>> children = new HashMap<>();

    public static ThingHomeRelationCacheManager getInstance() {
        return INSTANCE;
    }

    /**
     * LinkedHashSet keeps first-insertion order and ignores a repeated id, so linking device d1
     * twice to home 42 leaves one entry under "home/42/dev".
     */
    private synchronized void link(String node, Object child) {
        children.computeIfAbsent(node, k -> new LinkedHashSet<>()).add(child);
    }

    /**
     * Not synchronized itself; every caller holds the lock. Ids the lookup can't resolve are
     * filtered out before sorting. Stream.sorted is stable, so equal keys, and everything under
     * the (a, b) -> 0 comparator, keep link order.
     */
    private <T> List<T> childrenOf(String node, Function<Object, T> lookup, Comparator<T> order) {
        Set<Object> ids = children.get(node);
        if (ids == null) {
            return new ArrayList<>();
        }
        return ids.stream().map(lookup).filter(Objects::nonNull).sorted(order).collect(Collectors.toList());
    }

    public synchronized void putHomeBean(HomeBean home) {
        // Replaces any bean already stored for the same home id.
        homes.put(home.getHomeId(), home);
    }

    /** The home with its lists as the relations now stand, devices and groups in display order; null when not loaded. */
    public synchronized HomeBean getHomeBean(long homeId) {
        HomeBean home = homes.get(homeId);
        if (home == null) {
            return null;
        }
        // Each call rebuilds the stored bean's lists in place and returns that same object, so
        // anyone already holding it sees the new lists.
        ThingHomeDataStore data = ThingHomeSdk.getDataInstance();
        Function<Object, DeviceBean> device = id -> data.getDeviceBean((String) id);
        Function<Object, GroupBean> group = id -> data.getGroupBean((Long) id);
        // Only DeviceRespBean and GroupRespBean carry display orders; other beans sort as 0.
        // Example: linked A (order 2), B (order 0) and plain bean C come out as B, C, A.
        Comparator<DeviceBean> homeDeviceOrder = Comparator.comparingInt(d -> d instanceof DeviceRespBean ? ((DeviceRespBean) d).getHomeDisplayOrder() : 0);
        Comparator<DeviceBean> roomDeviceOrder = Comparator.comparingInt(d -> d instanceof DeviceRespBean ? ((DeviceRespBean) d).getDisplayOrder() : 0);
        Comparator<GroupBean> homeGroupOrder = Comparator.comparingInt(g -> g instanceof GroupRespBean ? ((GroupRespBean) g).getHomeDisplayOrder() : 0);
        Comparator<GroupBean> roomGroupOrder = Comparator.comparingInt(g -> g instanceof GroupRespBean ? ((GroupRespBean) g).getDisplayOrder() : 0);
        home.deviceList = childrenOf("home/" + homeId + "/dev", device, homeDeviceOrder);
        home.groupList = childrenOf("home/" + homeId + "/group", group, homeGroupOrder);
        home.meshList = childrenOf("home/" + homeId + "/mesh", id -> data.getMeshBean((String) id), (a, b) -> 0);
        home.sharedDeviceList = childrenOf(SHARED_DEVICES, device, homeDeviceOrder);
        home.sharedGroupList = childrenOf(SHARED_GROUPS, group, homeGroupOrder);
        // Rooms are resolved through RoomCache, so a linked room id whose room is not in the cache
        // is left out.
        home.rooms = childrenOf("home/" + homeId + "/room", id -> RoomCache.getInstance().getRoomBean((Long) id),
                Comparator.comparingInt(room -> room.displayOrder));
        // Room contents sort by displayOrder; the home-level lists sort by homeDisplayOrder.
        for (RoomBean room : home.rooms) {
            room.deviceList = childrenOf("room/" + room.roomId + "/dev", device, roomDeviceOrder);
            room.groupList = childrenOf("room/" + room.roomId + "/group", group, roomGroupOrder);
        }
        return home;
    }

    public void addDevToHome(long homeId, String devId) {
        link("home/" + homeId + "/dev", devId);
    }

    public void addGroupToHome(long homeId, long groupId) {
        link("home/" + homeId + "/group", groupId);
    }

    public void addMeshToHome(long homeId, String meshId) {
        link("home/" + homeId + "/mesh", meshId);
    }

    public void addRoomToHome(long homeId, Long roomId) {
        link("home/" + homeId + "/room", roomId);
    }

    public void addDevToRoom(Long roomId, String devId) {
        link("room/" + roomId + "/dev", devId);
    }

    public void addGroupToRoom(Long roomId, Long groupId) {
        link("room/" + roomId + "/group", groupId);
    }

    public void addDevToGroup(Long groupId, String devId) {
        link("group/" + groupId + "/dev", devId);
    }

    /** The group's loaded devices, in the order they came. */
    public synchronized List<DeviceBean> getGroupDeviceList(long groupId) {
        ThingHomeDataStore data = ThingHomeSdk.getDataInstance();
        return childrenOf("group/" + groupId + "/dev", id -> data.getDeviceBean((String) id), (a, b) -> 0);
    }

    public void addDevToMesh(String meshId, String devId) {
        link("mesh/" + meshId + "/dev", devId);
    }

    public void addGroupToMesh(String meshId, long groupId) {
        link("mesh/" + meshId + "/group", groupId);
    }

    public void addShareDevToPersonal(String devId) {
        link(SHARED_DEVICES, devId);
    }

    public void addShareGroupToPersonal(long groupId) {
        link(SHARED_GROUPS, groupId);
    }

    /**
     * Drops only the shared nodes, so a fresh set of shared ids can be linked while the home
     * relations stay.
     */
    public synchronized void resetShareNode() {
        children.remove(SHARED_DEVICES);
        children.remove(SHARED_GROUPS);
    }

    /**
     * Forgets the homes and every link; RoomCache and the data store keep their beans.
     */
    public synchronized void clearRelation() {
        homes.clear();
        children.clear();
    }
}
