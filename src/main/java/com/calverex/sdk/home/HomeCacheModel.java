/*
 * Keeps a home's detail data in two places: the in-memory plugin and relation caches, and JSON
 * strings in preferences. parseHomeDataCompat takes a fetched ThingListDataBean and feeds its
 * products, devices, groups, meshes and beacons into the plugin caches, then builds the relation
 * links. It reads the home back from ThingHomeRelationCacheManager. Network loads run as
 * latch-based compose tasks on ThingExecutor, and cache reads and preference rewrites run on its
 * single thread. Every result comes back through deliverResult. That method hands
 * HomeComposeCallback instances the secondary-request flag, and most paths post their delivery to
 * mainHandler so callers get it on the main thread.
 */
package com.calverex.sdk.home;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calverex.sdk.core.PluginManager;
import com.calverex.sdk.home.bean.DeviceSortResponseBean;
import com.calverex.sdk.home.bean.HomeResponseBean;
import com.calverex.sdk.home.bean.ThingListDataBean;
import com.calverex.sdk.home.bean.ThingRelationListDataBean;
import com.calverex.sdk.home.bean.ThingSecondaryListDataBean;
import com.calverex.sdk.home.cache.ThingHomeRelationCacheManager;
import com.calverex.sdk.matter.presenter.FabricInfoManager;
import com.calverex.smart.android.base.utils.PreferencesUtil;
import com.calverex.smart.android.common.task.ThingExecutor;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.mvp.model.BaseModel;
import com.calverex.smart.android.network.Business;
import com.calverex.smart.android.network.http.BusinessResponse;
import com.calverex.smart.home.sdk.api.IThingHomeRelationUpdateListener;
import com.calverex.smart.home.sdk.bean.DeviceBizPropBean;
import com.calverex.smart.home.sdk.bean.HomeBean;
import com.calverex.smart.home.sdk.bean.ProductRefBean;
import com.calverex.smart.home.sdk.bean.RoomBean;
import com.calverex.smart.home.sdk.callback.IThingResultCallback;
import com.calverex.smart.interior.api.IThingBlePlugin;
import com.calverex.smart.interior.api.IThingBlueMeshPlugin;
import com.calverex.smart.interior.api.IThingDevicePlugin;
import com.calverex.smart.interior.api.IThingGroupPlugin;
import com.calverex.smart.interior.api.IThingHomePlugin;
import com.calverex.smart.interior.api.IThingMqttPlugin;
import com.calverex.smart.interior.device.bean.DeviceRespBean;
import com.calverex.smart.interior.device.bean.GroupRespBean;
import com.calverex.smart.interior.enums.BizParentTypeEnum;
import com.calverex.smart.interior.log.IThingLogPlugin;
import com.calverex.smart.sdk.ThingBaseSdk;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.bean.BlueMeshBean;
import com.calverex.smart.sdk.bean.ProductBean;
import com.calverex.smart.sdk.bean.ProductStandardConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Local cache and parsing of home detail data.
 * 家庭详情数据的本地缓存与解析。
 */
public class HomeCacheModel extends BaseModel {
    public final static String LOG_TAG = "HomeCacheModel";
    /**
     * Preference key for the JSON array of HomeResponseBean entries, one per saved home;
     * saveLocalCache rewrites it on every save.
     */
    public static final String HOME_LIST_KEY = "s_home_list";
    /**
     * Prefix for two kinds of keys: the older per-home detail entry, which getCachedHomeJson
     * deletes, and the "_devlist" and "_product_list" entries. For home 42 the device list key is
     * "s_home_data_devlist42".
     */
    public static final String HOME_DATA_KEY = "s_home_data";
    /**
     * Key prefix for the full serialized ThingListDataBean of a home, which getCachedHomeJson and
     * replaceDevicesAndProducts read and saveHomeJson writes.
     */
    public static final String HOME_DATA_V1_KEY = "s_home_data_v1";
    /**
     * The home id is appended to form the topic getHomeDetail subscribes to, so home 42 gives
     * "m/ug/42".
     */
    public static final String MQTT_TOPIC_PREFIX = "m/ug/";

    /**
     * The fetchers, the relation refresh and the deprecated single requests all share this
     * repository. Its response times feed sendApiTimeLog, and onDestroy shuts it down.
     */
    public final HomeRemoteRepository homeRequest;
    /**
     * Bound to the main looper, so posted deliveries run on the UI thread. Plain messages go to
     * handleRelationMessage, and updateHomeRelation uses them with what 0 for its delayed listener
     * calls.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper(), msg -> {
        handleRelationMessage(msg);
        return true;
    });

    /**
     * Shared monitor for the read-modify-write of the device and product preference lists, and for
     * building the parse task in initHomeUnNormalLinkTask. It is a separate object from the
     * instance monitor used by the synchronized methods.
     */
    @SuppressWarnings("all")
    public Object lock = new Object();


    public HomeCacheModel(Context context) {
        super(context);
        // One repository per model, built on the shared ExecutorProvider instance.
        this.homeRequest = new HomeRemoteRepository(ExecutorProvider.getInstance());
    }

    /**
     * Runs on the single-thread executor. It picks one of three sources and each ends in a
     * callback on the main thread. If the "s_home_detail" key is set, it loads through
     * LocalHomeDetailTask. If not, it parses the v1 JSON snapshot. With neither, it delivers an
     * empty HomeBean.
     */
    private void getHomeDetailWithRelationInfoFromCache(long homeId, HomeOperationCallback<HomeBean> callback) {
        // An empty or absent "s_home_detail" + homeId value means no local home, so the code falls
        // back to the v1 JSON snapshot.
        if (TextUtils.isEmpty(PreferencesUtil.getString("s_home_detail" + homeId, ""))) {
            L.i(LOG_TAG, "getHomeDataFromLocal not local home");
            ThingListDataBean detailBean = null;
            String homeJson = getCachedHomeJson(homeId);
            if (!TextUtils.isEmpty(homeJson)) {
                detailBean = JSON.parseObject(homeJson, ThingListDataBean.class);
                // The cached snapshot is parsed with no secondary data, so HomeDetailParseCallback
                // always reports secondarySuccess as false.
                new HomeDataParseTask(detailBean, false, new HomeDetailParseCallback(this, callback)).execute();
            } else {
                // With no snapshot the caller gets a new, empty HomeBean through onSuccess, not a
                // failure.
                mainHandler.post(() -> deliverEmptyHome(callback));
            }
        } else {
            // The detail key is present, so the home is loaded by LocalHomeDetailTask, and
            // HomeDataLocalCallback turns its success or error into a delivery.
            new LocalHomeDetailTask(homeId, new HomeDataLocalCallback(this, callback)).execute();
        }
    }

    /**
     * Loads synchronously on the caller's thread while holding the instance monitor. It returns
     * null when the "s_home_detail" key for this home is empty.
     */
    public synchronized HomeBean getHomeBeanFromLocalCompat(long homeId) {
        if (TextUtils.isEmpty(PreferencesUtil.getString("s_home_detail" + homeId, ""))) {
            return null;
        }
        return new LocalHomeLoader(homeId).loadHomeBean();
    }

    public final List<ProductStandardConfig> getLocalStandardProductConfigs() {
        // Starts empty, so callers get an empty list, never null, when the device plugin is not
        // registered.
        List<ProductStandardConfig> productStandardConfigs = new ArrayList<>();
        IThingDevicePlugin instance = PluginManager.service(IThingDevicePlugin.class);
        if (instance != null) {
            productStandardConfigs = instance.getThingSmartDeviceInstance().getAllStandardProductConfigsFromLocal();
        }
        return productStandardConfigs;
    }

    public final void initParseTask(ThingListDataBean dataBean, HomeOperationCallback<HomeBean> callback) {
        // Passing null for the secondary data makes the parse take the no-secondary path. Device
        // details are not filled, and room-to-home links come from the parsed rooms list.
        parseHomeDataCompat(dataBean, null, callback);
    }

    /**
     * Copies the locally cached biz prop, product ref and standard config onto the device bean,
     * keyed by device id and product id. If the device plugin is missing it sets nothing, not even
     * the biz prop. isIncompleteDevice checks the same three fields.
     */
    public static void fillDeviceDetails(DeviceRespBean devRespBean) {
        IThingDevicePlugin instance = PluginManager.service(IThingDevicePlugin.class);
        if (instance != null) {
            devRespBean.setDeviceBizPropBean(DeviceBizPropCache.getInstance().getDeviceBizPropBean(devRespBean.getDevId()));
            devRespBean.setProductRefBean(instance.getThingSmartDeviceInstance().getProductRefBean(devRespBean.getProductId()));
            devRespBean.setProductStandardConfig(instance.getThingSmartDeviceInstance().getStandardProductConfig(devRespBean.getProductId()));
        }
    }

    /**
     * Same as fillDeviceDetails. The parse and refresh paths call it for each device that needs
     * its three detail fields filled.
     */
    public static void refreshDeviceDetails(DeviceRespBean devRespBean) {
        fillDeviceDetails(devRespBean);
    }

    public final List<ProductRefBean> getLocalProductRefs() {
        // Falls back to an empty list when the device plugin is absent.
        List<ProductRefBean> productRefBeans = new ArrayList<>();
        IThingDevicePlugin instance = PluginManager.service(IThingDevicePlugin.class);
        if (instance != null) {
            productRefBeans = instance.getThingSmartDeviceInstance().getAllProductRefListFromLocal();
        }
        return productRefBeans;
    }

    public final List<DeviceBizPropBean> getDeviceBizPropsFromLocal(Long homeId) {
        // Reads the biz props stored for this home by saveSecondaryData or getDeviceBizPropList.
        return DeviceBizPropCache.getInstance().getDeviceBizPropBeanListFromLocal(homeId);
    }

    /**
     * The monitor only covers putting the work on the queue. The cache read itself runs on
     * ThingExecutor's single thread, the same thread the device and product cache writers below
     * use, so it cannot overlap with their rewrites.
     */
    public synchronized void getHomeDataFromLocal(long homeId, final HomeOperationCallback<HomeBean> callback) {
        L.d(LOG_TAG, "getHomeDataFromLocal ");
        ThingExecutor.getInstance().executeSingleThread(() -> getHomeDetailWithRelationInfoFromCache(homeId, callback));
    }

    public final void cacheHomeData(long homeId, ThingListDataBean dataBean) {
        // Saves the home list and v1 snapshot with no secondary data, so saveSecondaryData only
        // logs a warning.
        saveLocalCache(homeId, dataBean, null);
    }

    public void initHomeUnNormalLinkTask(ThingListDataBean detailBean, @Nullable ThingSecondaryListDataBean thingSecondaryListDataBean, HomeOperationCallback<HomeBean> callback) {
        // The task's secondary flag and SecondaryParseCallback's reported flag both come from
        // whether thingSecondaryListDataBean is non-null.
        synchronized (lock) {
            new HomeDataParseTask(detailBean, thingSecondaryListDataBean != null, new SecondaryParseCallback(this, callback, thingSecondaryListDataBean)).execute();
        }
    }

    public final void clearHomeRelation() {
        // Drops every relation held by ThingHomeRelationCacheManager.
        ThingHomeRelationCacheManager.getInstance().clearRelation();
    }

    /**
     * 兼容性处理
     */
    public void parseHomeDataCompat(ThingListDataBean dataBean, @Nullable ThingSecondaryListDataBean secondaryListDataBean, final HomeOperationCallback<HomeBean> callback) {
        // A non-null secondary bean is the only sign that the second batch request succeeded. It
        // decides whether device details are filled and whether room links come from the rooms
        // list, and the flag is passed on to the caller.
        boolean isSecondaryRequestSuccess = secondaryListDataBean != null;
        L.i(LOG_TAG, "isSecondaryRequestSuccess: " + isSecondaryRequestSuccess);

        // Reference time for the numbered timing logs, each showing milliseconds since entry.
        long start = System.currentTimeMillis();
        final HomeBean finalHomeBean;
        HomeBean homeBean = null;
        try {
            // Any of these plugins may be absent. Each step below checks only the plugin it needs,
            // so a missing plugin skips just that part of the cache.
            IThingDevicePlugin iThingDevicePlugin = PluginManager.service(IThingDevicePlugin.class);
            IThingGroupPlugin iThingGroupPlugin = PluginManager.service(IThingGroupPlugin.class);
            IThingBlueMeshPlugin iThingBlueMeshPlugin = PluginManager.service(IThingBlueMeshPlugin.class);
            IThingBlePlugin iThingBlePlugin = PluginManager.service(IThingBlePlugin.class);
            if (dataBean.getProductBeen() != null && iThingDevicePlugin != null) {
                iThingDevicePlugin.getThingSmartDeviceInstance().addProductList(dataBean.getProductBeen());
            }
            L.i(LOG_TAG, "parseHomeDataCompat 1: " + (System.currentTimeMillis() - start));
            //添加共享设备列表信息
            if (dataBean.getDeviceRespShareList() != null && dataBean.getDeviceRespShareList().size() > 0 && iThingDevicePlugin != null) {
                for (DeviceRespBean devRespBean : dataBean.getDeviceRespShareList()) {
                    devRespBean.setIsShare(true);
                    // Without secondary data the shared devices are cached without biz prop,
                    // product ref or standard config.
                    if (isSecondaryRequestSuccess) {
                        L.i(LOG_TAG, "parseHomeDataCompat 2: " + (System.currentTimeMillis() - start));
                        refreshDeviceDetails(devRespBean);
                        L.i(LOG_TAG, "parseHomeDataCompat 3: " + (System.currentTimeMillis() - start));
                    }
                }
                iThingDevicePlugin.getThingSmartDeviceInstance().addDevList(dataBean.getDeviceRespShareList());
            }
            L.i(LOG_TAG, "parseHomeDataCompat 4: " + (System.currentTimeMillis() - start));

            //添加共享群组列表信息
            if (dataBean.getGroupRespShareList() != null && dataBean.getGroupRespShareList().size() > 0 && iThingGroupPlugin != null) {
                for (GroupRespBean groupRespBean : dataBean.getGroupRespShareList()) {
                    groupRespBean.setShare(true);
                }
                iThingGroupPlugin.getGroupCacheInstance().addGroupList(dataBean.getGroupRespShareList());
            }
            L.i(LOG_TAG, "parseHomeDataCompat 5: " + (System.currentTimeMillis() - start));

            // Own devices get their details filled only when the secondary request succeeded, and
            // they are added to the device cache either way.
            if (dataBean.getDeviceRespBeen() != null && iThingDevicePlugin != null) {
                if (isSecondaryRequestSuccess) {
                    for (DeviceRespBean devRespBean : dataBean.getDeviceRespBeen()) {
                        refreshDeviceDetails(devRespBean);
                    }
                }
                L.i(LOG_TAG, "parseHomeDataCompat 5-6 1: " + (System.currentTimeMillis() - start));
                iThingDevicePlugin.getThingSmartDeviceInstance().addDevList(dataBean.getDeviceRespBeen());
                L.i(LOG_TAG, "parseHomeDataCompat 5-6 2: " + (System.currentTimeMillis() - start));
            }
            L.i(LOG_TAG, "parseHomeDataCompat 6: " + (System.currentTimeMillis() - start));
            // Groups owned by the home go into the same group cache that cacheDeviceSort and
            // parseHomeJson query later in this method.
            if (dataBean.getGroupBeen() != null && iThingGroupPlugin != null) {
                L.i(LOG_TAG, "parseHomeDataCompat 6-7 2: " + (System.currentTimeMillis() - start));
                iThingGroupPlugin.getGroupCacheInstance().addGroupList(dataBean.getGroupBeen());
                L.i(LOG_TAG, "parseHomeDataCompat 6-7 3: " + (System.currentTimeMillis() - start));
            }
            L.i(LOG_TAG, "parseHomeDataCompat 7: " + (System.currentTimeMillis() - start));

            // Classic mesh, SIG mesh and beacon lists are each passed to their plugin as-is
            // whenever the list and its plugin are present.
            if (dataBean.getMeshBeen() != null && iThingBlueMeshPlugin != null) {
                iThingBlueMeshPlugin.getMeshInstance().updateBuleMesh(dataBean.getMeshBeen());
            }
            L.i(LOG_TAG, "parseHomeDataCompat 8: " + (System.currentTimeMillis() - start));
            if (dataBean.getSigMeshBeen() != null && iThingBlueMeshPlugin != null) {
                iThingBlueMeshPlugin.getSigMeshInstance().updateSigMesh(dataBean.getSigMeshBeen());
            }
            L.i(LOG_TAG, "parseHomeDataCompat 9: " + (System.currentTimeMillis() - start));
            if (dataBean.getBeacons() != null && iThingBlePlugin != null) {
                iThingBlePlugin.getThingBeaconManager().updateBeaconMesh(dataBean.getBeacons());
            }
            L.i(LOG_TAG, "parseHomeDataCompat 10: " + (System.currentTimeMillis() - start));
            //添加家庭列表数据
            HomeBean parsedHomeBean = HomeBeanAssembler.toHomeBean(dataBean.getHomeResponseBean());
            L.i(LOG_TAG, "parseHomeDataCompat 11: " + (System.currentTimeMillis() - start));

            RoomCache.getInstance().putRoomList(parsedHomeBean.getRooms());
            L.i(LOG_TAG, "parseHomeDataCompat 11-2: " + (System.currentTimeMillis() - start));
            // The home is stored first and read back after all relations are added, so the
            // returned bean is the cache's copy, not parsedHomeBean.
            ThingHomeRelationCacheManager.getInstance().putHomeBean(parsedHomeBean);
            L.i(LOG_TAG, "parseHomeDataCompat 12: " + (System.currentTimeMillis() - start));
            //保存相关联数据
            cacheRelations(parsedHomeBean.getHomeId(), dataBean);
            L.i(LOG_TAG, "parseHomeDataCompat 13: " + (System.currentTimeMillis() - start));
            // Room-to-home links from the parsed rooms list are added only when the secondary
            // request failed. parseHomeJson still adds links from the relation JSON's location
            // entries either way.
            if (!isSecondaryRequestSuccess) {
                cacheRoomRelations(parsedHomeBean.getHomeId(), parsedHomeBean.getRooms());
            }
            L.i(LOG_TAG, "parseHomeDataCompat 14: " + (System.currentTimeMillis() - start));
            // A bad or failing relation string is logged and skipped, so the sort step and the
            // final read still run.
            if (!TextUtils.isEmpty(dataBean.getRelation())) {
                try {
                    parseHomeJson(dataBean.getRelation(), parsedHomeBean.getHomeId(), dataBean);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            L.d(LOG_TAG, "homeBean parseSortList ");
            L.i(LOG_TAG, "parseHomeDataCompat 15: " + (System.currentTimeMillis() - start));
            //缓存排序方法
            cacheDeviceSort(dataBean);
            L.i(LOG_TAG, "parseHomeDataCompat 16: " + (System.currentTimeMillis() - start));
            homeBean = ThingHomeRelationCacheManager.getInstance().getHomeBean(parsedHomeBean.getHomeId());
            L.d(LOG_TAG, "homeBean1 getHomeBean");
            L.i(LOG_TAG, "parseHomeDataCompat 17: " + (System.currentTimeMillis() - start));
        } catch (Exception e) {
            e.printStackTrace();
        }
        finalHomeBean = homeBean;
        // Delivery always goes to the main thread, whether the parse succeeded or not.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (finalHomeBean != null) {
                    L.d(LOG_TAG, "finalHomeBean getDeviceList: ");
                    deliverResult(callback, finalHomeBean, isSecondaryRequestSuccess);
                } else if (callback != null) {
                    // A null callback on the failure path gets nothing, and on the success path
                    // deliverResult returns early for it too.
                    callback.onFailure("1203430", "get home failure");
                }
            }
        });


    }


    /**
     * Sends failure code "10011" to a non-null callback. refreshHomeDevices uses it when its data
     * bean is null.
     */
    public static void notifyDataError(HomeOperationCallback callback) {
        if (callback != null) {
            callback.onFailure("10011", "data is error");
        }
    }

    /**
     * 更新家庭关系数据
     */
    public void updateHomeRelation(long homeId, ThingListDataBean dataBean, IThingHomeRelationUpdateListener listener) {
        // Fetches only the relation list. On success it puts the sort entries into the caller's
        // dataBean, then caches the sort and re-parses the relation JSON against that bean. On
        // failure it only logs, and the listener is never called.
        homeRequest.getRelationList(homeId, new HomeOperationCallback<ThingRelationListDataBean>() {
            @Override
            public void onSuccess(ThingRelationListDataBean result) {
                dataBean.setDeviceSortResponseBeans(result.getDeviceSortResponseBeanList());
                cacheDeviceSort(dataBean);
                try {
                    // Relation parse errors are caught here, so the listener is still notified
                    // after a bad payload.
                    if (!TextUtils.isEmpty(result.getRelation())) {
                        parseHomeJson(result.getRelation(), homeId, dataBean);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                L.e("homeCacheModel", "update data");
                if (null != listener) {
                    // The listener is sent as the message object with what 0 and a 500 ms delay.
                    // handleRelationMessage calls it on the main thread unless onDestroy removes
                    // the message first.
                    mainHandler.sendMessageDelayed(mainHandler.obtainMessage(0, listener), 500);
                }
            }

            @Override
            public void onFailure(String errorCode, String errorMessage) {
                L.e("homeCacheModel", "update data");
            }
        });
    }

    /**
     * A null item is reported complete (false). Otherwise the device is incomplete when any of biz
     * prop, product ref or standard config is null. For example, a bean with only a product ref
     * returns true.
     */
    public static boolean isIncompleteDevice(DeviceRespBean item) {
        if (item == null) {
            return false;
        }
        return item.getDeviceBizPropBean() == null || item.getProductRefBean() == null || item.getProductStandardConfig() == null;
    }


    /**
     * 刷新家庭数据
     */
    public void refreshHomeDevices(ThingListDataBean dataBean, @Nullable ThingSecondaryListDataBean secondaryListDataBean, final HomeOperationCallback<Boolean> homeOperationCallback) {
        // Unlike parseHomeDataCompat, this fills details for every own device whatever the flag
        // says. The flag only reaches the caller through deliverResult.
        boolean isSecondaryRequestSuccess = secondaryListDataBean != null;
        L.i(LOG_TAG, "isSecondaryRequestSuccess: " + isSecondaryRequestSuccess);

        // A null bean gets error "10011" posted to the main thread and nothing is cached.
        if (dataBean == null) {
            mainHandler.post(() -> notifyDataError(homeOperationCallback));
            return;
        }
        IThingDevicePlugin iThingDevicePlugin = PluginManager.service(IThingDevicePlugin.class);
        if (dataBean.getProductBeen() != null && iThingDevicePlugin != null) {
            iThingDevicePlugin.getThingSmartDeviceInstance().addProductList(dataBean.getProductBeen());
        }

        //添加设备列表信息
        if (dataBean.getDeviceRespBeen() != null && iThingDevicePlugin != null) {
            for (DeviceRespBean devRespBean : dataBean.getDeviceRespBeen()) {
                refreshDeviceDetails(devRespBean);
            }
            iThingDevicePlugin.getThingSmartDeviceInstance().addDevList(dataBean.getDeviceRespBeen());
        }
        // Sort orders and room links come from the bean's sort entries after the devices are
        // added.
        cacheDeviceSort(dataBean);

        // Success carries Boolean.TRUE and the secondary flag.
        mainHandler.post(() -> deliverResult(homeOperationCallback, isSecondaryRequestSuccess));
    }


    public void getHomeDetail(long homeId, HomeOperationCallback<HomeBean> callback) {
        IThingMqttPlugin iThingMqttPlugin = PluginManager.service(IThingMqttPlugin.class);
        // Subscribes to this home's topic, e.g. home 42 to "m/ug/42", before the detail load
        // starts. It is skipped when the MQTT plugin is absent.
        if (iThingMqttPlugin != null)
            iThingMqttPlugin.getMqttServerInstance().subscribe(MQTT_TOPIC_PREFIX + homeId, null);
        FabricInfoManager.getInstance().initFabric(ThingBaseSdk.getApplication(), homeId, null);
        // The caller's callback is wrapped in HomeDetailCallbackAdapter before it goes into the
        // compose path.
        composeHomeDetail(homeId, new HomeDetailCallbackAdapter(callback));
    }

    public final void composeHomeDetail(long homeId, HomeOperationCallback<HomeBean> callback) {
        // Three fetchers share one repository and home id: home info, relations and product list.
        HomeInfoFetcher homeInfoBuilder = new HomeInfoFetcher(homeRequest, homeId);
        RelationFetcher relationBuilder = new RelationFetcher(homeRequest, homeId);
        ProductListFetcher productListBuilder = new ProductListFetcher(homeRequest, homeId);

        // The latch count of 3 matches the three fetchers added, so adding or removing a fetcher
        // means changing the count too.
        HomeComposeTask compose = new HomeComposeTask.Builder(new CountDownLatch(3))
                .addFetcher(homeInfoBuilder)
                .addFetcher(relationBuilder)
                .addFetcher(productListBuilder)
                .build(homeId);

        // The task is bound to this model before it runs.
        compose.bindModel(this);

        // Set before submission, so the reported total includes the time spent waiting on the
        // executor.
        long startTime = System.currentTimeMillis();
        compose.setCallback(new HomeComposeCallback<HomeBean>() {
            @Override
            public void onComposed(HomeBean homeBean, boolean secondaryRequestResult) {
                L.i(LOG_TAG, String.format("getHomeDetailInfoCompose#onSuccess, isSecondarySuccess: %b",
                        secondaryRequestResult));
                if (callback != null) {
                    // The timing event is sent after delivery and only when a callback exists. It
                    // combines the repository's first-batch and second-batch times with this
                    // total.
                    deliverResult(callback, homeBean, secondaryRequestResult);
                    long totalCostTime = System.currentTimeMillis() - startTime;
                    // 统计接口耗时
                    sendApiTimeLog(homeId,
                            homeRequest.getUrlResponseTime(),
                            homeRequest.getBatch2UrlResponseTime(),
                            totalCostTime);
                }
            }

            @Override
            public void onFailure(String errorCode, String errorMessage) {
                L.e(LOG_TAG, String.format("getHomeDetailInfoCompose#onFailure, errCode: %s, errMsg: %s",
                        errorCode, errorMessage));
                if (callback != null) {
                    callback.onFailure(errorCode, errorMessage);
                }
            }
        });
        // The compose task runs on ThingExecutor through its discard-oldest entry point, not on
        // the single-thread queue used by the cache readers.
        ThingExecutor.getInstance().excutorDiscardOldestPolicy(compose);
    }

    /**
     * Each mesh entry's id is linked to every group under its children keyed by the GROUP type
     * value. Groups already in the group cache also get their localId and meshId from the JSON. A
     * null array does nothing.
     */
    public final void cacheGroupRelations(JSONArray meshArray) {
        if (meshArray == null) {
            return;
        }
        IThingGroupPlugin iThingGroupPlugin = PluginManager.service(IThingGroupPlugin.class);
        JSONObject[] meshTypeArray = meshArray.toArray(new JSONObject[0]);
        for (JSONObject mesh : meshTypeArray) {
            //缓存蓝牙与群组关系
            String meshId = mesh.getString("id");
            // Relation JSON keys are the enum's numeric type turned into a string.
            JSONArray groupArray = mesh.getJSONObject("children").getJSONArray(String.valueOf(BizParentTypeEnum.GROUP.getType()));
            if (groupArray != null) {
                JSONObject[] groupTypeArray = groupArray.toArray(new JSONObject[0]);
                for (JSONObject group : groupTypeArray) {
                    long groupId = group.getLong("id");
                    ThingHomeRelationCacheManager.getInstance().addGroupToMesh(meshId, groupId);
                    // The group-to-mesh link is added even when the group plugin is absent, and
                    // only the bean update depends on it.
                    if (iThingGroupPlugin != null) {
                        GroupRespBean groupRespBean = iThingGroupPlugin.getGroupCacheInstance().getGroupRespBean(groupId);
                        if (groupRespBean != null) {
                            groupRespBean.setLocalId(group.getString("localId"));
                            groupRespBean.setMeshId(group.getString("meshId"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds home-level links to the relation cache for classic and SIG meshes, own devices and
     * groups. Devices are also linked to their mesh, and shared devices and groups are recorded as
     * personal shares.
     */
    public final void cacheRelations(long homeId, ThingListDataBean dataBean) {

        IThingHomePlugin iThingHomePlugin;
        long start = System.currentTimeMillis();
        //缓存蓝牙与HomeId关系
        if (dataBean.getMeshBeen() != null && dataBean.getMeshBeen().size() > 0) {
            for (BlueMeshBean blueMeshBean : dataBean.getMeshBeen()) {
                ThingHomeRelationCacheManager.getInstance().addMeshToHome(homeId, blueMeshBean.getMeshId());
            }
        }
        L.i(LOG_TAG, "parseDevAndGroupRelation 1: " + (System.currentTimeMillis() - start));

        //缓存Sig蓝牙与HomeId关系
        if (dataBean.getSigMeshBeen() != null && dataBean.getSigMeshBeen().size() > 0) {
            for (BlueMeshBean sigMeshBean : dataBean.getSigMeshBeen()) {
                ThingHomeRelationCacheManager.getInstance().addMeshToHome(homeId, sigMeshBean.getMeshId());
            }
        }
        L.i(LOG_TAG, "parseDevAndGroupRelation 2: " + (System.currentTimeMillis() - start));

        iThingHomePlugin = PluginManager.service(IThingHomePlugin.class);
        //缓存设备与HomeId关系
        if (dataBean.getDeviceRespBeen() != null && dataBean.getDeviceRespBeen().size() > 0) {
            // Every own device is linked to the home, and a device with a meshId is also linked
            // under that mesh id.
            for (DeviceRespBean item : dataBean.getDeviceRespBeen()) {
                ThingHomeRelationCacheManager.getInstance().addDevToHome(homeId, item.getDevId());
                //增加设备和蓝牙子设备关系
                if (!TextUtils.isEmpty(item.getMeshId())) {
                    ThingHomeRelationCacheManager.getInstance().addDevToMesh(item.getMeshId(), item.getDevId());
                    if (iThingHomePlugin != null) {
                        // The meshId is also looked up as a device id. If that device has its own
                        // meshId, the child is linked to that mesh too. For example, device C with
                        // meshId G, where G has meshId M, ends up under both G and M.
                        DeviceRespBean devRespBean = iThingHomePlugin.getDataInstance().getDevRespBean(item.getMeshId());
                        if (devRespBean != null && !TextUtils.isEmpty(devRespBean.getMeshId())) {
                            ThingHomeRelationCacheManager.getInstance().addDevToMesh(devRespBean.getMeshId(), item.getDevId());
                        }
                    }
                }
            }
        }

        L.i(LOG_TAG, "parseDevAndGroupRelation 3: " + (System.currentTimeMillis() - start));
        // Called before the shared device and group links below are added, so it sees none of this
        // payload's shares.
        ThingHomeRelationCacheManager.getInstance().resetShareNode();
        //缓存共享给我的设备
        if (dataBean.getDeviceRespShareList() != null && dataBean.getDeviceRespShareList().size() > 0) {

            for (DeviceRespBean item : dataBean.getDeviceRespShareList()) {
                ThingHomeRelationCacheManager.getInstance().addShareDevToPersonal(item.getDevId());
            }
        }
        L.i(LOG_TAG, "parseDevAndGroupRelation 4: " + (System.currentTimeMillis() - start));

        //缓存共享给我的组
        if (dataBean.getGroupRespShareList() != null && dataBean.getGroupRespShareList().size() > 0) {

            for (GroupRespBean item : dataBean.getGroupRespShareList()) {
                ThingHomeRelationCacheManager.getInstance().addShareGroupToPersonal(item.getId());
            }
        }
        L.i(LOG_TAG, "parseDevAndGroupRelation 5: " + (System.currentTimeMillis() - start));
        //缓存组和HomeId的关系
        if (dataBean.getGroupBeen() != null && dataBean.getGroupBeen().size() > 0) {
            for (GroupRespBean groupRespBean : dataBean.getGroupBeen()) {
                ThingHomeRelationCacheManager.getInstance().addGroupToHome(homeId, groupRespBean.getId());
            }
        }

    }

    /**
     * Links each room id in the parsed list to the home. A null list does nothing.
     */
    public final void cacheRoomRelations(long homeId, List<RoomBean> rooms) {
        if (rooms == null) {
            return;
        }
        for (RoomBean item : rooms) {
            Long roomId = item.getRoomId();
            ThingHomeRelationCacheManager.getInstance().addRoomToHome(homeId, roomId);
        }
    }

    @Deprecated
    public final void cacheRoomRelations(long homeId, JSONArray homeArray) {
        // Takes the location entries from the relation JSON. Every room under each entry's
        // ROOM-type children is linked to the homeId argument, not to the entry's own id.
        if (homeArray == null) {
            return;
        }
        JSONObject[] homeTypeArray = homeArray.toArray(new JSONObject[0]);
        for (JSONObject home : homeTypeArray) {
            JSONArray roomArray = home.getJSONObject("children").getJSONArray(String.valueOf(BizParentTypeEnum.ROOM.getType()));
            // A home entry without rooms adds no links.
            if (roomArray == null) {
                continue;
            }
            JSONObject[] roomArrayObj = roomArray.toArray(new JSONObject[0]);
            for (JSONObject roomObj : roomArrayObj) {
                Long roomId = roomObj.getLong("id");
                ThingHomeRelationCacheManager.getInstance().addRoomToHome(homeId, roomId);
            }
        }
    }

    public final void cacheGroupDeviceOrder(Long groupId, JSONObject groupObj) {
        // 设备
        JSONArray devArray = groupObj.getJSONArray(String.valueOf(BizParentTypeEnum.DEVICE.getType()));
        if (devArray != null) {
            JSONObject[] devArrayObj = devArray.toArray(new JSONObject[0]);
            // Each device id is linked to the group. The displayOrder is read from the JSON, but
            // only the group link is stored.
            for (JSONObject temp : devArrayObj) {
                String devId = temp.getString("id");
                int groupDisplayOrder = temp.getInteger("displayOrder");
                ThingHomeRelationCacheManager.getInstance().addDevToGroup(groupId, devId);
            }
        }
    }

    /**
     * Copies each device's displayOrder from the room's DEVICE-type children onto the bean held by
     * the home plugin. Ids with no bean are logged and skipped. Nothing happens without the home
     * plugin.
     */
    public final void cacheDeviceOrder(long roomId, JSONObject roomObj) {
        // 设备
        JSONArray devArray = roomObj.getJSONArray(String.valueOf(BizParentTypeEnum.DEVICE.getType()));
        if (devArray != null) {
            JSONObject[] devArrayObj = devArray.toArray(new JSONObject[0]);
            IThingHomePlugin iThingHomePlugin = PluginManager.service(IThingHomePlugin.class);
            for (JSONObject temp : devArrayObj) {
                String devId = temp.getString("id");
                int groupDisplayOrder = temp.getInteger("displayOrder");
                if (iThingHomePlugin != null) {
                    DeviceRespBean deviceRespBean = iThingHomePlugin.getDataInstance().getDevRespBean(devId);
                    if (deviceRespBean != null) {
                        deviceRespBean.setDisplayOrder(groupDisplayOrder);
                    } else {
                        L.e(LOG_TAG, "deviceRespBean ==null " + devId);
                    }
                }
            }
        }
    }

    /**
     * Applies each sort entry by bizType. Group entries update the cached group's orders and
     * device entries update the device bean's orders. Any other type is ignored, as is a group
     * entry when the group plugin is missing.
     */
    public final void cacheDeviceSort(ThingListDataBean dataBean) {
        List<DeviceSortResponseBean> deviceSortResponseBeans = dataBean.getDeviceSortResponseBeans();
        if (deviceSortResponseBeans != null) {
            IThingHomePlugin iThingHomePlugin = PluginManager.service(IThingHomePlugin.class);
            IThingGroupPlugin iThingGroupPlugin = PluginManager.service(IThingGroupPlugin.class);
            for (DeviceSortResponseBean deviceSortResponseBean : deviceSortResponseBeans) {
                if (iThingGroupPlugin != null && deviceSortResponseBean.getBizType() == BizParentTypeEnum.GROUP.getType()) {
                    // The bizId string is parsed with Long.valueOf, and a non-numeric id throws
                    // out of this method.
                    GroupRespBean groupRespBean = iThingGroupPlugin.getGroupCacheInstance().getGroupRespBean(Long.valueOf(deviceSortResponseBean.getBizId()));
                    if (groupRespBean != null) {
                        groupRespBean.setHomeDisplayOrder(deviceSortResponseBean.getHomeDisplayOrder());
                        groupRespBean.setDisplayOrder(deviceSortResponseBean.getDisplayOrder());
                    }
                    // A room id ending in "-1" adds no room link. For example, "-1" is skipped,
                    // while "1201" links the group to room 1201.
                    if (!deviceSortResponseBean.getRoomId().endsWith("-1")) {
                        ThingHomeRelationCacheManager.getInstance().addGroupToRoom(Long.valueOf(deviceSortResponseBean.getRoomId()), Long.valueOf(deviceSortResponseBean.getBizId()));
                    }
                } else if (iThingHomePlugin != null && deviceSortResponseBean.getBizType() == BizParentTypeEnum.DEVICE.getType()) {
                    DeviceRespBean deviceRespBean = iThingHomePlugin.getDataInstance().getDevRespBean(deviceSortResponseBean.getBizId());
                    if (deviceRespBean != null) {
                        deviceRespBean.setHomeDisplayOrder(deviceSortResponseBean.getHomeDisplayOrder());
                        deviceRespBean.setDisplayOrder(deviceSortResponseBean.getDisplayOrder());
                    }
                    // The same "-1" rule applies to devices, and the device id is stored as a
                    // string with no parsing.
                    if (!deviceSortResponseBean.getRoomId().endsWith("-1")) {
                        ThingHomeRelationCacheManager.getInstance().addDevToRoom(Long.valueOf(deviceSortResponseBean.getRoomId()), deviceSortResponseBean.getBizId());
                    }
                }
            }
        }
    }

    public void refreshHomeDeviceList(long homeId, HomeOperationCallback<Boolean> callback) {
        // A lighter refresh with two fetchers, device list and relations, and no home info or
        // product list.
        DeviceListFetcher deviceListFetcher = new DeviceListFetcher(homeRequest, homeId);
        RelationFetcher relationFetcher = new RelationFetcher(homeRequest, homeId);

        // The latch count of 2 matches the two fetchers, so the two change together.
        HomeDeviceListCompose compose = new HomeDeviceListCompose.Builder(new CountDownLatch(2))
                .addFetcher(deviceListFetcher)
                .addFetcher(relationFetcher)
                .build(homeId);

        compose.bindModel(this);

        compose.setCallback(new HomeComposeCallback<Boolean>() {
            @Override
            public void onComposed(Boolean result, boolean secondaryRequestSuccess) {
                L.i(LOG_TAG, String.format(
                        "reFreshHomeDeviceListCompose#onSuccess, isSecondarySuccess: %b", secondaryRequestSuccess)
                );
                // deliverResult handles a null callback, so no check is needed on this path.
                deliverResult(callback, result, secondaryRequestSuccess);
            }

            @Override
            public void onFailure(String errorCode, String errorMessage) {
                L.e(LOG_TAG, String.format("reFreshHomeDeviceListCompose#onFailure, errCode: %s, errMsg: %s", errorCode, errorMessage));
                if (callback != null) {
                    callback.onFailure(errorCode, errorMessage);
                }
            }
        });
        ThingExecutor.getInstance().excutorDiscardOldestPolicy(compose);
    }


    /**
     * Reads the relation object by type-value keys. LOCATION feeds room links, MESH feeds
     * group-mesh links, ROOM updates group localIds and device orders per room, and GROUP links
     * groups to the home with their devices. Invalid JSON throws, and both callers catch it.
     */
    public final void parseHomeJson(String relation, long homeId, ThingListDataBean dataBean) {
        IThingGroupPlugin iThingGroupPlugin = PluginManager.service(IThingGroupPlugin.class);
        JSONObject relationObj = JSON.parseObject(relation);
        // The location array is passed on as-is to the room-link method, which handles null.
        JSONArray meshArray = relationObj.getJSONArray(String.valueOf(BizParentTypeEnum.LOCATION.getType()));
        cacheRoomRelations(homeId, meshArray);
        cacheGroupRelations(relationObj.getJSONArray(String.valueOf(BizParentTypeEnum.MESH.getType())));
        JSONArray roomArray = relationObj.getJSONArray(String.valueOf(BizParentTypeEnum.ROOM.getType()));
        if (roomArray != null) {
            JSONObject[] roomTypeArray = roomArray.toArray(new JSONObject[0]);
            for (JSONObject room : roomTypeArray) {
                Long roomId = room.getLong("id");
                // Room entries with no id are skipped whole, including their device orders.
                if (roomId != null) {
                    JSONObject children = room.getJSONObject("children");
                    //缓存组
                    JSONArray groupArray = children.getJSONArray(String.valueOf(BizParentTypeEnum.GROUP.getType()));
                    // Group localIds inside rooms are only applied when the payload carries a
                    // group list at all.
                    if (groupArray != null && dataBean.getGroupBeen() != null) {
                        JSONObject[] groupTypeArray = groupArray.toArray(new JSONObject[0]);
                        for (JSONObject group : groupTypeArray) {
                            Long groupId = group.getLong("id");
                            if (iThingGroupPlugin != null) {
                                GroupRespBean groupRespBean = iThingGroupPlugin.getGroupCacheInstance().getGroupRespBean(groupId);
                                // A missing localId in the JSON leaves the cached value unchanged,
                                // not nulled.
                                if (groupRespBean != null && group.getString("localId") != null) {
                                    groupRespBean.setLocalId(group.getString("localId"));
                                }
                            }
                        }
                    }
                    cacheDeviceOrder(roomId, children);
                }
            }
        }

        JSONArray groupArray = relationObj.getJSONArray(String.valueOf(BizParentTypeEnum.GROUP.getType()));
        if (groupArray != null) {
            JSONObject[] groupTypeArray = groupArray.toArray(new JSONObject[0]);
            for (JSONObject group : groupTypeArray) {
                Long groupId = group.getLong("id");
                if (groupId != null) {
                    JSONObject children = group.getJSONObject("children");
                    //缓存组和HomeId的关系
                    ThingHomeRelationCacheManager.getInstance().addGroupToHome(homeId, groupId);
                    if (iThingGroupPlugin != null) {
                        GroupRespBean groupRespBean = iThingGroupPlugin.getGroupCacheInstance().getGroupRespBean(groupId);
                        if (groupRespBean != null && group.getString("localId") != null) {
                            groupRespBean.setLocalId(group.getString("localId"));
                        }
                        // Device-to-group links under this group are added only when the group
                        // plugin is present.
                        cacheGroupDeviceOrder(groupId, children);
                    }

                }
            }
        }
    }

    public final void saveHomeJson(long homeId, String json) {
        // Overwrites the v1 snapshot for this home, e.g. key "s_home_data_v142" for home 42.
        PreferencesUtil.set(HOME_DATA_V1_KEY + homeId, json);
    }

    /**
     * Writes three things in order: the home list, the full v1 snapshot and the secondary caches.
     * An exception at any step is caught and the later steps are skipped.
     */
    public void saveLocalCache(long homeId, ThingListDataBean dataBean, @Nullable ThingSecondaryListDataBean secondaryBean) {
        try {
            L.d(LOG_TAG, "saveLocalCache Success");
            String homeJson = PreferencesUtil.getString(HOME_LIST_KEY);
            List<HomeResponseBean> homeList = new ArrayList<>();
            if (!TextUtils.isEmpty(homeJson)) {
                homeList = JSON.parseArray(homeJson, HomeResponseBean.class);
                // The first entry with the same gid is removed and the new one appended, so a
                // saved home moves to the end. For example, [A(1), B(2)] saved with gid 1 becomes
                // [B, A'].
                for (HomeResponseBean item : homeList) {
                    if (item.getGid() == dataBean.getHomeResponseBean().getGid()) {
                        homeList.remove(item);
                        break;
                    }
                }

                homeList.add(dataBean.getHomeResponseBean());
            } else {
                homeList.add(dataBean.getHomeResponseBean());
            }
            // DisableCircularReferenceDetect makes fastjson write repeated object references in
            // full instead of "$ref" paths, so the stored JSON parses back into separate beans.
            homeJson = JSON.toJSONString(homeList, SerializerFeature.DisableCircularReferenceDetect);
            PreferencesUtil.set(HOME_LIST_KEY, homeJson);

            L.d(LOG_TAG, "saveLocalCache Success 0");
            homeJson = JSON.toJSONString(dataBean, SerializerFeature.DisableCircularReferenceDetect);
            saveHomeJson(homeId, homeJson);
            L.d(LOG_TAG, "saveLocalCache Success 1");
            saveSecondaryData(homeId, secondaryBean);
            L.d(LOG_TAG, "saveLocalCache Success 2");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stores product refs, per-home biz props and standard configs from the second batch. A null
     * bean only logs a warning.
     */
    public void saveSecondaryData(long homeId,
                                  @Nullable ThingSecondaryListDataBean secondaryListDataBean) {
        if (secondaryListDataBean != null) {
            try {
                // The lists are passed on as ArrayList casts, so only ArrayList instances are
                // stored and any other list type is skipped without a log.
                if (secondaryListDataBean.getProductRefBeans() instanceof ArrayList) {
                    IThingDevicePlugin instance = PluginManager.service(IThingDevicePlugin.class);
                    if (instance != null) {
                        instance.getThingSmartDeviceInstance().putProductRefList((ArrayList<ProductRefBean>) secondaryListDataBean.getProductRefBeans());
                    }
                }

                // 保存设备 biz prop
                DeviceBizPropCache.getInstance().putDeviceBizPropList(homeId, secondaryListDataBean.getDeviceBizPropBeans());

                if (secondaryListDataBean.getProductStandardConfigs() instanceof ArrayList) {
                    IThingDevicePlugin instance = PluginManager.service(IThingDevicePlugin.class);
                    if (instance != null) {
                        instance.getThingSmartDeviceInstance().putStandardProductConfig((ArrayList<ProductStandardConfig>) secondaryListDataBean.getProductStandardConfigs());
                    }

                }
            } catch (Exception e) {
                L.e("HomeCacheModel", e.getMessage(), e);
            }
        } else {
            L.w("HomeCacheModel", "saveHomeDataToLocalCompat, ThingSecondaryListDataBean is null.");
        }
    }

    /**
     * 通知家庭关系已更新
     */
    public static boolean handleRelationMessage(Message msg) {
        // Only listener objects are called, and any other message object is ignored. The method
        // returns true either way, so the handler treats every message as handled.
        if (msg.obj instanceof IThingHomeRelationUpdateListener) {
            IThingHomeRelationUpdateListener callback = (IThingHomeRelationUpdateListener) msg.obj;
            callback.onRelationUpdate();
        }
        return true;
    }

    /**
     * Upserts one device and one product in the per-home preference lists on the single-thread
     * executor under lock. A list that is absent or empty in preferences is left alone, so this
     * never creates one.
     */
    public void saveDeviceAndProduct(long homeId, DeviceRespBean devRespBean, ProductBean productBean) {
        ThingExecutor.getInstance().executeSingleThread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (lock) {
                        String devJson = PreferencesUtil.getString(HOME_DATA_KEY + "_devlist" + homeId, "");
                        if (!TextUtils.isEmpty(devJson)) {
                            List<DeviceRespBean> devList = JSON.parseArray(devJson, DeviceRespBean.class);
                            for (DeviceRespBean item : devList) {
                                String devId = devRespBean.getDevId();
                                if (TextUtils.equals(item.getDevId(), devId)) {
                                    L.d(LOG_TAG, "delete device cache form local: " + devId);
                                    // Removing inside the for-each and then breaking right away
                                    // stops the iterator before its next step, which would
                                    // otherwise throw ConcurrentModificationException. The
                                    // device's biz prop cache entry is dropped along with it.
                                    devList.remove(item);
                                    L.d(LOG_TAG, "delete device biz prop cache form local: " + devId);
                                    DeviceBizPropCache.getInstance().remove(homeId, item.getDevId());
                                    break;
                                }

                            }
                            // The new bean is appended whether or not an old entry was found, so
                            // the device ends up last.
                            devList.add(devRespBean);
                            PreferencesUtil.set(HOME_DATA_KEY + "_devlist" + homeId, JSON.toJSONString(devList, SerializerFeature.DisableCircularReferenceDetect));
                        }


                        String productJson = PreferencesUtil.getString(HOME_DATA_KEY + "_product_list" + homeId, "");
                        if (!TextUtils.isEmpty(productJson)) {
                            List<ProductBean> productList = JSON.parseArray(productJson, ProductBean.class);
                            // Products are matched by id and replaced the same way, with the new
                            // product appended at the end.
                            for (ProductBean item : productList) {
                                String productId = productBean.getId();
                                if (TextUtils.equals(item.getId(), productId)) {
                                    L.d(LOG_TAG, "delete Product cache form local: " + productId);
                                    productList.remove(item);
                                    break;
                                }

                            }
                            productList.add(productBean);
                            PreferencesUtil.set(HOME_DATA_KEY + "_product_list" + homeId, JSON.toJSONString(productList, SerializerFeature.DisableCircularReferenceDetect));

                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });

    }

    /**
     * Removes one device and its biz prop entry from the per-home device list under lock on the
     * single-thread executor. The list is written back even when no entry matched.
     */
    public void deleteDeviceCache(long homeId, String devId) {
        ThingExecutor.getInstance().executeSingleThread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (lock) {
                        String devJson = PreferencesUtil.getString(HOME_DATA_KEY + "_devlist" + homeId, "");
                        if (!TextUtils.isEmpty(devJson)) {
                            List<DeviceRespBean> devList = JSON.parseArray(devJson, DeviceRespBean.class);
                            for (DeviceRespBean item : devList) {
                                if (TextUtils.equals(item.getDevId(), devId)) {
                                    L.d(LOG_TAG, "delete device cache form local: " + devId);
                                    devList.remove(item);
                                    L.d(LOG_TAG, "delete device biz prop cache form local: " + devId);
                                    DeviceBizPropCache.getInstance().remove(homeId, item.getDevId());
                                    break;
                                }

                            }
                            PreferencesUtil.set(HOME_DATA_KEY + "_devlist" + homeId, JSON.toJSONString(devList, SerializerFeature.DisableCircularReferenceDetect));
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    L.d(LOG_TAG, "delete device err: ");
                }


            }
        });
    }

    /**
     * Merges devices and products into the v1 snapshot on the single-thread executor, matched by
     * id, then rewrites the snapshot and home list through cacheHomeData. Nothing happens when no
     * snapshot exists.
     */
    public void replaceDevicesAndProducts(long homeId, List<DeviceRespBean> devices, List<ProductBean> products) {
        ThingExecutor.getInstance().executeSingleThread(new Runnable() {
            @Override
            public void run() {
                String cacheDataJson = getCachedHomeJson(homeId);
                if (!TextUtils.isEmpty(cacheDataJson)) {
                    // The whole cached JSON is logged only when logging is enabled.
                    if(L.getLogStatus()){
                        L.i(LOG_TAG, "cache data: " + cacheDataJson);
                    }

                    ThingListDataBean cacheDataBean = JSON.parseObject(cacheDataJson, ThingListDataBean.class);
                    List<DeviceRespBean> willRemoveDeviceBeanList = null;
                    // Every cached entry matching an incoming id is marked for removal, duplicates
                    // included.
                    for (DeviceRespBean devBean : devices) {
                        boolean isFound = false;
                        for (DeviceRespBean item : cacheDataBean.getDeviceRespBeen()) {
                            if (TextUtils.equals(item.getDevId(), devBean.getDevId())) {
                                if (willRemoveDeviceBeanList == null) {
                                    willRemoveDeviceBeanList = new ArrayList<>();
                                }
                                willRemoveDeviceBeanList.add(item);
                                isFound = true;
                            }
                        }
                        boolean incompleteDevice = isIncompleteDevice(devBean);
                        // Only devices already in the cache get missing details filled. New
                        // devices are added exactly as given.
                        if (isFound && incompleteDevice) {
                            refreshDeviceDetails(devBean);
                        }
                    }
                    if (willRemoveDeviceBeanList != null) {
                        cacheDataBean.getDeviceRespBeen().removeAll(willRemoveDeviceBeanList);
                    }
                    // Incoming devices are appended after the old copies are removed, so replaced
                    // devices move to the end of the list.
                    cacheDataBean.getDeviceRespBeen().addAll(devices);


                    List<ProductBean> willRemoveProductBeanList = null;
                    for (ProductBean productBean : products) {
                        // Products follow the same rule: every cached entry with a matching id is
                        // removed and the incoming products are appended.
                        for (ProductBean item : cacheDataBean.getProductBeen()) {
                            if (TextUtils.equals(item.getId(), productBean.getId())) {
                                if (willRemoveProductBeanList == null) {
                                    willRemoveProductBeanList = new ArrayList<>();
                                }
                                willRemoveProductBeanList.add(item);
                            }
                        }
                    }
                    if (willRemoveProductBeanList != null) {
                        cacheDataBean.getProductBeen().removeAll(willRemoveProductBeanList);
                    }
                    cacheDataBean.getProductBeen().addAll(products);
                    cacheHomeData(homeId, cacheDataBean);
                }

            }
        });
    }

    /**
     * Returns the v1 snapshot or null, never an empty string. When the v1 value is empty, any
     * leftover entry under the older HOME_DATA_KEY + homeId key is deleted.
     */
    public final String getCachedHomeJson(long homeId) {
        String cacheDataJson = PreferencesUtil.getString(HOME_DATA_V1_KEY + homeId);
        if (TextUtils.isEmpty(cacheDataJson)) {
            if (!TextUtils.isEmpty(PreferencesUtil.getString(HOME_DATA_KEY + homeId))) {
                PreferencesUtil.remove(HOME_DATA_KEY + homeId);
            }
            cacheDataJson = null;
        }
        return cacheDataJson;
    }

    @Deprecated
    public void getStandardProductConfigList(long homeId,
                                             IThingDataCallback<ArrayList<ProductStandardConfig>> callback) {
        // On success the configs go to the caller first and are then stored in the device plugin.
        // On failure the caller gets the error code and message.
        homeRequest.getStandardProductConfigList(homeId, new Business.ResultListener<ArrayList<ProductStandardConfig>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<ProductStandardConfig> productStandardConfigs, String apiName) {
                L.e(LOG_TAG, "getStandardProductConfigList onFailure: " + bizResponse);
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
                getLocalStandardProductConfigs();
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<ProductStandardConfig> productStandardConfigs, String apiName) {
                L.d(LOG_TAG, "getStandardProductConfigList onSuccess: " + productStandardConfigs);
                if (callback != null) {
                    callback.onSuccess(productStandardConfigs);
                }
                IThingDevicePlugin instance = PluginManager.service(IThingDevicePlugin.class);
                if (instance != null) {
                    instance.getThingSmartDeviceInstance().putStandardProductConfig(productStandardConfigs);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Drops pending what-0 messages, which include delayed relation notifications, then shuts
        // down the repository.
        mainHandler.removeMessages(0);
        homeRequest.onDestroy();
    }


    /**
     * Reports the home detail request timings.
     * 上报家庭详情的首批请求、次批请求和全链路耗时。
     */
    public final synchronized void sendApiTimeLog(long ownerId, long urlResponseTime, long batch2urlResponseTime, long allTime) {
        // Sends one event with owner id, both batch times, the total and isLocalCache fixed to
        // false. It does nothing without the log plugin, and any exception is ignored.
        try {
            IThingLogPlugin iThingLogPlugin = PluginManager.service(IThingLogPlugin.class);
            if (iThingLogPlugin != null) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("owner_id", ownerId);
                map.put("urlResponseTime", urlResponseTime);
                map.put("batch2urlResponseTime", batch2urlResponseTime);
                map.put("allTime", allTime);
                map.put("isLocalCache", false);
                iThingLogPlugin.event("thing_sZGJhfSJ7as7OZaqkfU4ScTx92p9wy4X", map);
                L.i(LOG_TAG, "api: sendApiTimeLog :" + "batch1time:" + urlResponseTime + ";" +
                        "batch2time:" + batch2urlResponseTime + "ms;" +
                        "alltime:" + allTime + "ms");
            }
        } catch (Exception e) {

        }
    }

    @Deprecated
    public void getProductRefList(ArrayList<String> productIds, long homeId, IThingDataCallback<ArrayList<ProductRefBean>> callback) {
        // On success the refs go to the caller and are then stored in the device plugin. A failure
        // only reaches the caller.
        homeRequest.getProductRefList(productIds, homeId, new Business.ResultListener<ArrayList<ProductRefBean>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<ProductRefBean> productRefBeans, String apiName) {
                L.e(LOG_TAG, "getProductRefList onFailure: " + bizResponse.getErrorMsg());
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<ProductRefBean> productRefBeans, String apiName) {
                L.d(LOG_TAG, "getProductRefList onSuccess: " + productRefBeans.size());
                if (callback != null) {
                    callback.onSuccess(productRefBeans);
                }
                IThingDevicePlugin instance = PluginManager.service(IThingDevicePlugin.class);
                if (instance != null) {
                    instance.getThingSmartDeviceInstance().putProductRefList(productRefBeans);
                }
            }
        });
    }

    @Deprecated
    public void getDeviceBizPropList(final Long homeId, final IThingResultCallback<List<DeviceBizPropBean>> callback) {
        // The callback must not be null, because both paths call it without a check. On success
        // the biz props are cached for the home before the callback runs, and an exception from
        // the callback is logged.
        homeRequest.getDeviceBizPropList(homeId, new Business.ResultListener<ArrayList<DeviceBizPropBean>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<DeviceBizPropBean> deviceBizPropBeans, String apiName) {
                L.e(LOG_TAG, "getDeviceBizPropList onFailure: " + bizResponse.getErrorMsg());
                callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<DeviceBizPropBean> deviceBizPropBeans, String apiName) {
                L.d(LOG_TAG, "getDeviceBizPropList onSuccess: " + deviceBizPropBeans.size());
                DeviceBizPropCache.getInstance().putDeviceBizPropList(homeId, deviceBizPropBeans);
                try {
                    callback.onSuccess(deviceBizPropBeans);
                } catch (Exception e) {
                    L.e(LOG_TAG, e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Used when the v1 snapshot is parsed. Success delivers the home with the secondary flag
     * false, and an error delivers an empty HomeBean instead of a failure. Both run on the model's
     * main handler.
     */
    private static class HomeDetailParseCallback implements HomeParseCallback<HomeBean> {
        private final HomeOperationCallback callback;
        private final HomeCacheModel homeCacheModel;

        public HomeDetailParseCallback(HomeCacheModel homeCacheModel,
                                       HomeOperationCallback callback) {
            this.homeCacheModel = homeCacheModel;
            this.callback = callback;
        }

        @Override
        public void onSuccess(final HomeBean result) {
            L.d(LOG_TAG, "AyscnParseHomeDetailTask onComplete");
            homeCacheModel.mainHandler.post(() -> deliverHome(callback, result));
        }

        @Override
        public void onError(final Exception ex) {
            homeCacheModel.mainHandler.post(() -> deliverEmptyHome(callback));
            L.d(LOG_TAG, "AyscnParseHomeDetailTask onError");

        }

        @Override
        public void onComplete() {
            L.d(LOG_TAG, "AyscnParseHomeDetailTask onComplete");

        }

        private void deliverHome(HomeOperationCallback callback, HomeBean finalHome) {
            homeCacheModel.deliverResult(callback, finalHome, false);
        }

        private void deliverEmptyHome(HomeOperationCallback callback) {
            homeCacheModel.deliverResult(callback, new HomeBean(), false);
        }
    }

    /**
     * Used for LocalHomeDetailTask. It behaves like the snapshot callback, but also prints and
     * logs the error before delivering an empty home.
     */
    private static class HomeDataLocalCallback implements HomeParseCallback<HomeBean> {
        private final HomeOperationCallback callback;
        private final HomeCacheModel homeCacheModel;

        public HomeDataLocalCallback(HomeCacheModel homeCacheModel,
                                     HomeOperationCallback callback) {
            this.homeCacheModel = homeCacheModel;
            this.callback = callback;
        }

        @Override
        public void onSuccess(final HomeBean result) {
            homeCacheModel.mainHandler.post(() -> deliverHome(callback, result));
        }

        @Override
        public void onError(final Exception ex) {
            ex.printStackTrace();
            L.i(LOG_TAG, "getHomeDataFromLocal err:" + ex.getMessage());
            homeCacheModel.mainHandler.post(() -> deliverEmptyHome(callback));
        }

        @Override
        public void onComplete() {
        }

        private void deliverHome(HomeOperationCallback callback, HomeBean finalHome) {
            homeCacheModel.deliverResult(callback, finalHome, false);
        }

        private void deliverEmptyHome(HomeOperationCallback callback) {
            homeCacheModel.deliverResult(callback, new HomeBean(), false);
        }
    }

    /**
     * Used by initHomeUnNormalLinkTask. The delivered secondary flag is whether the held secondary
     * bean is non-null, and on error an empty HomeBean goes out with that same flag.
     */
    public class SecondaryParseCallback implements HomeParseCallback<HomeBean> {
        private final HomeCacheModel homeCacheModel;
        private final HomeOperationCallback callback;
        private final ThingSecondaryListDataBean secondaryBean;

        public SecondaryParseCallback(HomeCacheModel homeCacheModel, HomeOperationCallback callback,
                                      ThingSecondaryListDataBean secondaryBean) {
            this.homeCacheModel = homeCacheModel;
            this.callback = callback;
            this.secondaryBean = secondaryBean;
        }

        @Override
        public void onSuccess(final HomeBean result) {
            L.d(LOG_TAG, "AyscnParseHomeDetailTask onCallBack");
            homeCacheModel.mainHandler.post(() -> deliverHome(this.callback, result, this.secondaryBean));
        }

        @Override
        public void onError(final Exception ex) {
            homeCacheModel.mainHandler.post(() -> deliverSecondaryOnly(callback, secondaryBean));
            L.d(LOG_TAG, "AyscnParseHomeDetailTask onError");

        }

        @Override
        public void onComplete() {
            L.d(LOG_TAG, "AyscnParseHomeDetailTask onComplete");

        }

        public void deliverHome(HomeOperationCallback callback, HomeBean finalHome, ThingSecondaryListDataBean secondaryBean) {
            homeCacheModel.deliverResult(callback, finalHome, secondaryBean != null);
        }

        private void deliverSecondaryOnly(HomeOperationCallback callback, ThingSecondaryListDataBean secondaryBean) {
            homeCacheModel.deliverResult(callback, new HomeBean(), secondaryBean != null);
        }
    }

    private void deliverEmptyHome(HomeOperationCallback callback) {
        // An empty home counts as success with the secondary flag false.
        deliverResult(callback, new HomeBean(), false);
    }

    private void deliverResult(HomeOperationCallback callback, boolean secondarySuccess) {
        // Boolean results always carry TRUE. Failure has its own paths.
        deliverResult(callback, Boolean.TRUE, secondarySuccess);
    }

    @SuppressWarnings("unchecked")
    public final <T> void deliverResult(HomeOperationCallback<T> callback, T result, boolean secondarySuccess) {
        // A null callback is ignored. HomeComposeCallback instances get dispatchResult with the
        // flag, and all other callbacks get plain onSuccess, which does not include the secondary
        // flag.
        if (callback == null) {
            return;
        }
        if (callback instanceof HomeComposeCallback) {
            ((HomeComposeCallback<T>)callback).dispatchResult(result, secondarySuccess);
        } else {
            callback.onSuccess(result);
        }
    }
}
