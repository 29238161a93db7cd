/*
 * Parses the home stored under HOME_DETAIL_KEY plus the home id. It then registers the home's
 * products, devices, groups, meshes and rooms with the SDK data store and RoomCache before
 * returning it.
 */
package com.calverex.sdk.home;

import com.alibaba.fastjson.JSON;
import com.calverex.smart.android.base.utils.PreferencesUtil;
import com.calverex.smart.home.sdk.ThingHomeDataStore;
import com.calverex.smart.home.sdk.ThingHomeSdk;
import com.calverex.smart.home.sdk.bean.HomeBean;
import com.calverex.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.List;

/** Reads a home's local detail, the home as last loaded, and puts its devices and groups back in the SDK's data. */
public class LocalHomeLoader {
    private final long homeId;

    public LocalHomeLoader(long homeId) {
        this.homeId = homeId;
    }

    public HomeBean loadHomeBean() {
        HomeBean home = JSON.parseObject(PreferencesUtil.getString(HomeDetailCallbackAdapter.HOME_DETAIL_KEY + homeId), HomeBean.class);
        ThingHomeDataStore data = ThingHomeSdk.getDataInstance();
        // Own and shared devices go through one loop; each device's product is stored before the
        // device, and a device without a productBean adds no product.
        List<DeviceBean> devices = new ArrayList<>(home.deviceList);
        devices.addAll(home.sharedDeviceList);
        for (DeviceBean device : devices) {
            if (device.productBean != null) {
                data.putProductBean(device.productBean);
            }
            data.putDeviceBean(device);
        }
        data.addGroupList(home.groupList);
        data.addGroupList(home.sharedGroupList);
        data.updateBuleMesh(home.meshList);
        // Rooms go to RoomCache so that ThingHomeRelationCacheManager can resolve room ids later.
        RoomCache.getInstance().putRoomList(home.rooms);
        return home;
    }
}
