/*
 * Keeps the user's homes in memory keyed by gid and mirrors them as JSON in preferences. The saved
 * list is read once, lazily, by getHomeList. Each change first forces that load, edits the map,
 * then writes the full list back on a single background thread. The instance methods that read or
 * edit the map are synchronized on the cache itself.
 */
package com.calverex.sdk.home;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calverex.sdk.home.bean.HomeResponseBean;
import com.calverex.smart.android.base.utils.PreferencesUtil;
import com.calverex.smart.android.common.task.ThingExecutor;
import com.calverex.smart.android.common.utils.L;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HomeDataLocalCache {

    private final Map<Long, HomeResponseBean> homeCache;

    private static final String TAG = "ThingHomeDataLocalCache";

    private volatile static HomeDataLocalCache instance;

    //获取家庭缓存单例对象
    public static HomeDataLocalCache getInstance() {
        if (instance == null) {
            synchronized (HomeCacheLock.class) {
                if (instance == null) {
                    instance = new HomeDataLocalCache();
                }
            }
        }
        return instance;
    }

    private Object lock = new Object();
    private boolean loaded;

    public HomeDataLocalCache() {
        // LinkedHashMap keeps the order in which homes were first added; replacing an existing gid
        // keeps its old position.
        homeCache = Collections.synchronizedMap(new LinkedHashMap<Long, HomeResponseBean>());
    }


    //根据家庭ID获取家庭数据
    public synchronized HomeResponseBean getHome(Long homeId) {
        return homeCache.get(homeId);
    }

    public synchronized List<HomeResponseBean> getHomeList() {
        L.d(TAG, "get local cache");
        // The map is filled from preferences once, before the first read or change.
        if (!loaded) {
            loaded = true;
            String localString = PreferencesUtil.getString("s_home_list_data", "");
            if (!TextUtils.isEmpty(localString)) {
                List<HomeResponseBean> homeResponseBeans = JSON.parseArray(localString, HomeResponseBean.class);
                resetHomeList(homeResponseBeans);
            }
        }

        // A copy is returned, so callers cannot change the map through it.
        return new ArrayList<>(homeCache.values());
    }

    public synchronized void removeHome(Long homeId) {
        L.i(TAG, "removeHome:" + homeId);

        // Loading first matters: if the first load came later, it would replace the map with the
        // saved list and undo this removal.
        getHomeList();
        homeCache.remove(homeId);

        persistHomeList(getHomeList());
    }

    public synchronized void clearHomes() {
        // Only memory is emptied and nothing is written; if the saved list was never loaded, the
        // next getHomeList still reads it back.
        homeCache.clear();
    }

    public void persistHomeList(final List<HomeResponseBean> homes) {
        ThingExecutor.getInstance().executeSingleThread(new Runnable() {
            @Override
            public void run() {
                // Writes run one after another on the executor's single thread under their own
                // lock, because the cache's monitor is not held there.
                synchronized (lock) {
                    try {
                        // A null or empty list is saved as an empty string, which getHomeList
                        // treats as nothing saved.
                        PreferencesUtil.set("s_home_list_data", homes == null || homes.size() == 0 ? "" : JSON.toJSONString(homes, SerializerFeature.DisableCircularReferenceDetect));
                    } catch (Exception e) {
                        L.e("", e.getMessage());
                    }
                }
            }
        });
    }

    public synchronized void addOrReplaceHome(HomeResponseBean home) {
        L.i(TAG, "addOrReplaceHome");

        getHomeList();
        homeCache.put(home.getGid(), home);

        persistHomeList(getHomeList());
    }

    public synchronized void resetHomeList(List<HomeResponseBean> homes) {
        L.d(TAG, "resetHomeList");

        // The given list replaces the saved one, which is then not read back.
        loaded = true;
        homeCache.clear();

        if (homes != null) {
            for (HomeResponseBean home : homes) {
                // For duplicate gids in the input, the later home wins.
                homeCache.put(home.getGid(), home);
            }
        }

        // When called from the first load, this writes the just-read list back; the nested
        // getHomeList sees loaded already set and does not reload.
        persistHomeList(getHomeList());
    }

}
