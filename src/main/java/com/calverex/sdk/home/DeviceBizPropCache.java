/*
 * Caches each device's biz prop in two places: a concurrent map by device id for quick reads, and
 * each home's list as JSON in preferences. The key is BIZ_PROP_KEY plus the home id, so home 42 is
 * stored under "s_device_biz_prop42". putDeviceBizPropList writes both places, and remove drops a
 * device from both. These two methods are synchronized, so their read-modify-write of the stored
 * list does not interleave, while reads take no lock.
 */
package com.calverex.sdk.home;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.calverex.smart.android.base.utils.PreferencesUtil;
import com.calverex.smart.home.sdk.bean.DeviceBizPropBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The devices' biz props: in memory by device id, and locally as each home's list. */
public class DeviceBizPropCache {
    public static final String BIZ_PROP_KEY = "s_device_biz_prop";
    private static final DeviceBizPropCache INSTANCE = new DeviceBizPropCache();
    private final Map<String, DeviceBizPropBean> bizProps = new ConcurrentHashMap<>();

    public static DeviceBizPropCache getInstance() {
        return INSTANCE;
    }

    public DeviceBizPropBean getDeviceBizPropBean(String devId) {
        // A null id returns null here, since ConcurrentHashMap rejects null keys.
        return devId == null ? null : bizProps.get(devId);
    }

    public List<DeviceBizPropBean> getDeviceBizPropBeanListFromLocal(Long homeId) {
        String json = PreferencesUtil.getString(BIZ_PROP_KEY + homeId);
        // A missing or empty entry gives a new ArrayList, which remove can then change.
        return TextUtils.isEmpty(json) ? new ArrayList<>() : JSON.parseArray(json, DeviceBizPropBean.class);
    }

    /** Replaces the home's local list. */
    public synchronized void putDeviceBizPropList(long homeId, List<DeviceBizPropBean> bizPropList) {
        // A null list leaves memory and the stored list as they were; an empty list clears the
        // stored list but keeps the memory entries.
        if (bizPropList == null) {
            return;
        }
        for (DeviceBizPropBean bizProp : bizPropList) {
            // Entries for devices missing from the new list stay in memory; of two beans with the
            // same id, the later one wins.
            bizProps.put(bizProp.devId, bizProp);
        }
        PreferencesUtil.set(BIZ_PROP_KEY + homeId, JSON.toJSONString(bizPropList));
    }

    public synchronized void remove(long homeId, String devId) {
        bizProps.remove(devId);
        List<DeviceBizPropBean> bizPropList = getDeviceBizPropBeanListFromLocal(homeId);
        // Every bean with that id is removed, not only the first.
        bizPropList.removeIf(bizProp -> TextUtils.equals(bizProp.devId, devId));
        PreferencesUtil.set(BIZ_PROP_KEY + homeId, JSON.toJSONString(bizPropList));
    }
}
