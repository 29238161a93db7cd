/*
 * Keeps the app's Matter controller tied to one main fabric and connects devices both on it and on
 * shared fabrics. initFabric loads the owner's fabric record from KeyValueStore or the cloud, and
 * activateFabric sets mainFabricId and starts the controller on a single thread; until then
 * processDeviceNodes ignores node lists. Node lists come from cloud batches, from DeviceNodeCache
 * when a request fails, or after an ACL sync MQTT message. Each node is cached and then connected,
 * parked in pendingDeviceNodes, watched through its gateway, or sent an ACL sync request. ACL
 * writes run through FabricIndexRequest, FabricIndexCallback and AclWriteCallback.
 */
package com.calverex.sdk.matter.presenter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.RequiresApi;

import chip.devicecontroller.KeypairDelegate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.core.PluginManager;
import com.calverex.sdk.matter.bean.FabricInfo;
import com.calverex.sdk.matter.business.DatasetManagerInstance;
import com.calverex.sdk.matter.business.ModuleBusiness;
import com.calverex.sdk.matter.control.ThingMatterController;
import com.calverex.sdk.matter.control.cache.EngineFileCacheManager;
import com.calverex.sdk.matter.discover.nsd.NsdResolver;
import com.calverex.sdk.matter.model.bean.DeviceACLInfo;
import com.calverex.sdk.matter.presenter.connect.GatewayOnlineStatusMonitor;
import com.calverex.sdk.matter.util.OperationalKeypairDelegate;
import com.calverex.sdk.matterlib.ByteUtils;
import com.calverex.sdk.matterlib.ChipControllerManager;
import com.calverex.sdk.matterlib.DeviceEngineInitializer;
import com.calverex.sdk.matterlib.DeviceNodeCache;
import com.calverex.sdk.matterlib.DiscoveryRestarter;
import com.calverex.sdk.matterlib.KeyValueStore;
import com.calverex.sdk.matterlib.MatterDeviceCache;
import com.calverex.sdk.matterlib.ThirdMatterActiveRequest;
import com.calverex.smart.android.common.task.ThingExecutor;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.hardware.bean.HgwBean;
import com.calverex.smart.android.mqtt.IThingMqttInterceptListener;
import com.calverex.smart.android.mqtt.MqttMessageBean;
import com.calverex.smart.home.sdk.callback.IThingResultCallback;
import com.calverex.smart.interior.api.IThingDevicePlugin;
import com.calverex.smart.interior.api.IThingHardwarePlugin;
import com.calverex.smart.interior.device.IThingHardwareOnlineStatusListener;
import com.calverex.smart.interior.device.bean.DeviceRespBean;
import com.calverex.smart.sdk.ThingBaseSdk;
import com.calverex.smart.sdk.api.IResultCallback;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.api.IThingDeviceListManager;
import com.calverex.smart.sdk.api.IThingMatterDevicePlugin;
import com.calverex.smart.sdk.api.IThingMatterFabricManager;
import com.calverex.smart.sdk.bean.DeviceBean;
import com.calverex.smart.sdk.bean.DeviceNodeBean;
import com.calverex.smart.sdk.bean.OpenFabricInfo;
import com.calverex.smart.sdk.bean.ThingMatterDeviceBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Manages the Matter fabric.
 */
@RequiresApi
public class FabricInfoManager implements IThingMatterFabricManager, IThingHardwareOnlineStatusListener {

    /**
     * Nodes on a fabric whose index still resolved to 0, keyed by devId, so a later node for the
     * same device replaces the earlier one. activateFabric takes each out of the map and connects it.
     */
    public final ConcurrentHashMap<String, DeviceNodeBean> pendingDeviceNodes =
            new ConcurrentHashMap<>();
    /**
     * Fabric id from the last activateFabric call. 0 means no fabric is active, which makes
     * processDeviceNodes drop node lists and makes destroy do nothing. connectOrRequestAcl treats
     * nodes with any other fabric id as shared. It is set on the calling thread before the
     * controller starts, so nodes can be processed before the controller is ready;
     * connectDeviceNode parks those nodes.
     */
    public volatile long mainFabricId;
    /**
     * Set by initFabric under the instance lock and cleared only inside initCallback's
     * synchronized blocks, after either success or error. While it is true, further initFabric
     * calls only queue their callbacks.
     */
    public volatile boolean initializing = false;
    /**
     * Callbacks of initFabric calls made while one was already running. Each receives the running
     * call's result or error after the direct caller does, and then the list is emptied.
     */
    public final List<IThingDataCallback<OpenFabricInfo>> pendingInitCallbacks =
            new CopyOnWriteArrayList<>();
    /**
     * Single requester for every cloud call here: fabric node batches, ACL data, and fabric
     * certificates requested either by owner id or by devId.
     */
    public final ThirdMatterActiveRequest cloudRequester = new ThirdMatterActiveRequest();
    // acl entries written to a device should not exceed 3.
    public static final int MAX_ACL_ENTRY_COUNT = 3;

    /**
     * Only gateway records with bit 0x1 set in proAbility are handled, and only when they come
     * online. The gateway is registered with the hardware plugin unless it already knows that
     * gwId, and its dataset is saved. Offline updates and other gateways are only logged.
     */
    @Override
    public void onDeviceOnlineStatusUpdate(HgwBean gwBean, boolean online) {
        L.i(
                LOG_TAG,
                "device online status update gwId is: "
                        + gwBean.gwId
                        + " ,is online "
                        + online
                        + " , proAbility "
                        + gwBean.proAbility);
        if ((gwBean.proAbility & 0x1) > 0) {
            if (online) {
                IThingHardwarePlugin plugin = PluginManager.service(IThingHardwarePlugin.class);
                if (plugin != null) {
                    HgwBean knownGateway =
                            plugin.getHardwareInstance().getDevId(gwBean.getGwId());
                    // Putting the record only when the lookup returns null keeps an existing
                    // record for this gwId in place.
                    if (knownGateway == null) {
                        plugin.getHardwareInstance().putHgwBean(gwBean.getGwId(), gwBean);
                    }
                }
                // Runs even when the hardware plugin is unavailable.
                DatasetManagerInstance.INSTANCE.saveDataset(gwBean.gwId);
            }
        }
    }

    /**
     * INSTANCE, and with it the listener registration in the constructor, is created on the first
     * getInstance call, once, under the JVM's class-initialisation rules.
     */
    public static class InstanceHolder {
        public static final FabricInfoManager INSTANCE = new FabricInfoManager();
    }

    public static FabricInfoManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public void getDevicesFabricNodes(
            Set<String> devIds, IThingDataCallback<ArrayList<DeviceNodeBean>> callback) {
        L.i(LOG_TAG, "getDevicesFabricNodes devIds: " + devIds);
        // The cloud fetch waits until discovery has restarted. The gateway monitor and the
        // operational device list are cleared first, so the fetched nodes rebuild them from
        // scratch.
        ThingMatterDeviceConnectManager.INSTANCE.restartDiscovery(
                new DiscoveryRestarter.Callback() {
                    @Override
                    public void onRestarted() {
                        GatewayOnlineStatusMonitor.INSTANCE.clear();
                        ThingMatterDeviceConnectManager.INSTANCE.clearOperationalDevice();
                        fetchFabricNodes(devIds, callback);
                    }
                });
        // handle EngineFileCache
        checkProductFiles(devIds);
    }

    /**
     * Requests node records in batches of 20 ids, one cloud request per batch, all sharing
     * tryCallback, so callback runs once per batch rather than once overall. Example: 45 ids give
     * slices [0,20), [20,40) and [40,45), which means three requests and up to three callback
     * calls. A null or empty set only reports 3029, and only when a callback is given.
     */
    public void fetchFabricNodes(
            Set<String> devIds, IThingDataCallback<ArrayList<DeviceNodeBean>> callback) {
        if (devIds != null && !devIds.isEmpty()) {
            IThingDataCallback<ArrayList<DeviceNodeBean>> tryCallback =
                    new IThingDataCallback<ArrayList<DeviceNodeBean>>() {
                        @Override
                        public void onSuccess(ArrayList<DeviceNodeBean> result) {
                            L.i(LOG_TAG, "getDevicesFabricNodes onSuccess: " + result);
                            // Processing and the cache save are handed to ThingExecutor, and the
                            // caller's callback is called right after without waiting for them.
                            // Nodes are stored in DeviceNodeCache only after processDeviceNodes
                            // returns.
                            ThingExecutor.getInstance()
                                    .excutorCallerRunsPolicy(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    processDeviceNodes(result);
                                                    DeviceNodeCache.getInstance()
                                                            .saveNodes(result);
                                                }
                                            });
                            if (callback != null) {
                                callback.onSuccess(result);
                            }
                        }

                        @Override
                        public void onError(String errorCode, String errorMessage) {
                            L.e(
                                    LOG_TAG,
                                    "getDevicesFabricNodes errorCode: "
                                            + errorCode
                                            + " errorMessage:"
                                            + errorMessage);
                            if (callback != null) {
                                callback.onError(errorCode, errorMessage);
                            }

                            // The fallback loads cached nodes for the whole devIds set, not only
                            // the failed batch, and feeds them to processDeviceNodes. The caller
                            // has already received the error and never sees this cached list.
                            ThingExecutor.getInstance()
                                    .excutorCallerRunsPolicy(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    L.i(
                                                            LOG_TAG,
                                                            "getDevicesFabricNodes load cache"
                                                                    + " from storage.");
                                                    // Failed to get FabricNodes. Local cache
                                                    // loading
                                                    // is a supplement.
                                                    ArrayList<DeviceNodeBean> result =
                                                            DeviceNodeCache.getInstance()
                                                                    .loadNodes(devIds);
                                                    L.i(
                                                            LOG_TAG,
                                                            "getDevicesFabricNodes load cache"
                                                                    + " from storage: "
                                                                    + result);
                                                    if (!result.isEmpty()) {
                                                        processDeviceNodes(result);
                                                    } else {
                                                        L.i(
                                                                LOG_TAG,
                                                                "getDevicesFabricNodes onError:"
                                                                        + " not match exist"
                                                                        + " cache.");
                                                    }
                                                }
                                            });
                        }
                    };
            // A Set cannot be sliced, so the ids are copied into a list and cut with subList in
            // that list's iteration order. Each slice is copied into its own HashSet before it is
            // sent.
            ArrayList<String> needQueryIds = new ArrayList<>(devIds);
            final int BATCH_SIZE = 20;
            for (int i = 0; i < devIds.size(); i += BATCH_SIZE) {
                int end = Math.min(i + BATCH_SIZE, devIds.size());
                Set<String> batch = new HashSet<>(needQueryIds.subList(i, end));
                cloudRequester.requestFabricNodes(batch, tryCallback);
            }
        } else {
            if (callback != null) {
                L.w(LOG_TAG, "device id set is empty.");
                callback.onError("3029", "device id set is empty.");
            }
        }
    }

    /**
     * Reads DeviceNodeCache only, with no cloud request, on ThingExecutor. A non-empty result is
     * processed, and callback receives the list even when it is empty. callback is used without a
     * null check, so it must be non-null.
     */
    @Override
    public void loadDeviceFabricNodesFormStorage(
            Set<String> devIds, IThingDataCallback<ArrayList<DeviceNodeBean>> callback) {
        ThingExecutor.getInstance()
                .excutorCallerRunsPolicy(
                        new Runnable() {
                            @Override
                            public void run() {
                                ArrayList<DeviceNodeBean> result =
                                        DeviceNodeCache.getInstance().loadNodes(devIds);
                                if (!result.isEmpty()) {
                                    processDeviceNodes(result);
                                } else {
                                    L.i(
                                            LOG_TAG,
                                            "getDevicesFabricNodes onError: not match exist cache.");
                                }
                                callback.onSuccess(result);
                            }
                        });
    }

    /**
     * @param gid In fact, the value is the ownerId stored on the cloud.
     */
    @Override
    public synchronized void initFabric(
            Context context, long gid, IThingDataCallback<OpenFabricInfo> callback) {
        // Runs under the instance lock. A gid of 0 is rejected with 3029. Otherwise, a record
        // stored under gid with a valid rcac is activated directly, and anything else goes to
        // initFabricFromCloud. Both paths report through initCallback, which answers this caller
        // and every queued caller and then clears initializing.
        L.i(LOG_TAG, "initFabric start, gid: " + gid);
        if (gid == 0) {
            if (callback != null) {
                callback.onError("3029", "gid is 0.");
            }
            return;
        }
        // A second call while one is running never starts another fabric setup. Its callback, if
        // any, waits in pendingInitCallbacks.
        if (initializing) {
            L.i(LOG_TAG, "initFabric is running, please wait.");
            if (callback != null) {
                pendingInitCallbacks.add(callback);
            }
            return;
        }
        // Set before any asynchronous step, so calls that arrive during the cloud request or
        // activation are queued instead of starting a second setup.
        initializing = true;
        IThingDataCallback<OpenFabricInfo> initCallback =
                new IThingDataCallback<OpenFabricInfo>() {
                    @Override
                    public void onSuccess(OpenFabricInfo fabricInfo) {
                        // The direct caller is answered outside the lock and before any queued
                        // caller.
                        if (callback != null) {
                            callback.onSuccess(fabricInfo);
                        }
                        // Under the lock of initFabric, so no call is queued after the loop.
                        synchronized (FabricInfoManager.this) {
                            for (IThingDataCallback<OpenFabricInfo> pendingInitCallback :
                                    pendingInitCallbacks) {
                                pendingInitCallback.onSuccess(fabricInfo);
                            }
                            pendingInitCallbacks.clear();
                            initializing = false;
                        }
                        // Reads the field set by setInitCallback; the qualified name is needed
                        // because the local variable initCallback hides it. It is called only on
                        // success, after initializing has been cleared.
                        IThingMatterDevicePlugin.DeviceControllerInitCallback controllerInitCallback =
                                FabricInfoManager.this.initCallback;
                        if (controllerInitCallback != null) {
                            controllerInitCallback.onInitialized();
                        }
                    }

                    @Override
                    public void onError(String errorCode, String errorMessage) {
                        // Errors reach the same callers, but the controller init callback is not
                        // called.
                        if (callback != null) {
                            callback.onError(errorCode, errorMessage);
                        }
                        synchronized (FabricInfoManager.this) {
                            for (IThingDataCallback<OpenFabricInfo> pendingCallback :
                                    pendingInitCallbacks) {
                                pendingCallback.onError(errorCode, errorMessage);
                            }
                            pendingInitCallbacks.clear();
                            initializing = false;
                        }
                    }
                };
        // The record is keyed by gid: for gid 1234 the key is FABRIC_v2_1234, the same key
        // initFabricFromCloud saves under.
        FabricInfo fabricInfo = loadFabricInfo(gid);
        // Here validity is judged on rcac, while fabricExist and prepareSharedDeviceConnection
        // judge stored records on noc.
        if (fabricInfo != null && ByteUtils.isCertValid(fabricInfo.rcac)) {
            L.i(LOG_TAG, "init fabric from storage.");
            OpenFabricInfo openFabricInfo = new OpenFabricInfo();
            openFabricInfo.fabricId = fabricInfo.fabricId;
            openFabricInfo.nodeId = fabricInfo.nodeId;
            openFabricInfo.gid = gid;
            activateFabric(fabricInfo, initCallback, openFabricInfo);
        } else {
            L.i(LOG_TAG, "init fabric from cloud");
            initFabricFromCloud(gid, initCallback);
        }
        // Started right away on every call that gets past the gid and initializing checks, without
        // waiting for the fabric to be activated.
        NsdResolver.getInstance().start(ThingBaseSdk.getApplication());
        ThingMatterDeviceConnectManager.INSTANCE.init();
    }

    /**
     * The stored callback is called after each successful initFabric; the activation started by
     * fabricExist does not call it.
     */
    public void setInitCallback(IThingMatterDevicePlugin.DeviceControllerInitCallback callback) {
        initCallback = callback;
    }

    /** Release the device controller resource */
    public void destroy() {
        // Does nothing unless a fabric was activated. mainFabricId is reset first, which makes
        // later processDeviceNodes calls return early. pendingDeviceNodes, initializing and the
        // queued init callbacks are left as they are.
        if (mainFabricId != 0) {
            L.i(LOG_TAG, "Matter plugin onDestroy");
            mainFabricId = 0;
            ThingMatterDeviceConnectManager.INSTANCE.onDestroy();
            ChipClusterHelper.INSTANCE.shutdown();
        } else {
            L.i(LOG_TAG, "Matter plugin is not initialized, needn't destroy.");
        }
    }

    /**
     * Controller-ready hook set through setInitCallback; when it is null, no one is told.
     */
    public IThingMatterDevicePlugin.DeviceControllerInitCallback initCallback;

    /**
     * Built once through InstanceHolder. It registers an MQTT retain-channel listener when the
     * device plugin is available, and a gateway online-status listener when the device list
     * manager is available. Neither listener is removed here, including by destroy.
     */
    public FabricInfoManager() {
        IThingDevicePlugin plugin = PluginManager.service(IThingDevicePlugin.class);
        if (plugin != null) {
            // register mqtt listener
            plugin.getMqttChannelInstance()
                    .registerMqttRetainChannelListener(
                            new IThingMqttInterceptListener() {
                                @Override
                                public boolean onMessageIntercept(MqttMessageBean msg) {
                                    return false;
                                }

                                @Override
                                public void onMessageReceived(MqttMessageBean msg) {
                                    // Only protocol 23 messages whose inner reqType equals
                                    // ACL_SYNC_REQ_TYPE are handled. They trigger a fresh fetch of
                                    // fabric nodes for the affected devices.
                                    if (msg.getProtocol() != 23) {
                                        return;
                                    }
                                    JSONObject data = msg.getData().getJSONObject("data");
                                    String reqType = data.getString("reqType");
                                    if (TextUtils.equals(reqType, ACL_SYNC_REQ_TYPE)) {
                                        L.i(
                                                LOG_TAG,
                                                "notifyAccessControlList received : " + data);
                                        JSONObject inner = data.getJSONObject("data");
                                        Set<String> devIds = new HashSet<>();
                                        String dataId = msg.getDataId();
                                        // A cids array is resolved entry by entry: each cid is
                                        // looked up as a sub-device under the message's dataId in
                                        // the device cache, and unknown cids are dropped. Without
                                        // cids, dataId itself is the device. This matches the
                                        // shape notifyAccessControlList sends.
                                        JSONArray cids =
                                                inner != null ? inner.getJSONArray("cids") : null;
                                        if (cids != null) { // has sub devices
                                            for (int i = 0; i < cids.size(); i++) {
                                                String cid = cids.getString(i);
                                                DeviceRespBean subDev =
                                                        plugin.getDevListCacheManager()
                                                                .getSubDev(dataId, cid);
                                                if (subDev != null) {
                                                    devIds.add(subDev.getDevId());
                                                }
                                            }
                                        } else {
                                            devIds.add(dataId);
                                        }
                                        // With a null callback the result only reaches
                                        // processDeviceNodes. If every cid was unknown, the set is
                                        // empty and nothing is fetched or reported.
                                        fetchFabricNodes(devIds, null);
                                    }
                                }
                            });
        }
        IThingDeviceListManager thingDeviceInstance =
                ModuleBusiness.INSTANCE.getThingDeviceInstance();
        if (thingDeviceInstance != null) {
            thingDeviceInstance.registerThingHardwareOnlineStatusListener(this);
        }
    }

    /**
     * Has a side effect: when the record stored under fabricId has a valid noc, activateFabric is
     * called, which sets mainFabricId at once and starts the controller on a background thread,
     * before true is returned. The lookup uses the same key scheme as initFabric, so fabricId must
     * be the id the record was saved under.
     */
    @Override
    public boolean fabricExist(long fabricId) {
        boolean exist;
        FabricInfo fabricInfo = loadFabricInfo(fabricId);
        if (fabricInfo == null || !ByteUtils.isCertValid(fabricInfo.noc)) {
            L.i(LOG_TAG, "the cert is empty or the validity is out of date.");
            exist = false;
        } else {
            activateFabric(fabricInfo, null, null);
            exist = true;
        }
        return exist;
    }

    @Override
    public void writeAccessControlList(String devId, IThingResultCallback<Boolean> callback) {
        L.i(LOG_TAG, "writeAccessControlList devId: " + devId);
        ThingMatterDeviceBean matterDeviceBean =
                MatterDeviceCache.getInstance().getMatterDeviceBean(devId);
        if (matterDeviceBean == null) {
            L.e(LOG_TAG, "writeAccessControlList matterDeviceBean is empty.");
            if (callback != null) {
                callback.onError("3023", "MatterDeviceBean is empty.");
            }
        } else {
            if (!ThingMatterDeviceConnectManager.INSTANCE.isOnline(devId)) {
                L.i(LOG_TAG, "writeAccessControlList device is offline: " + devId);
                if (callback != null) {
                    callback.onError("3027", "Device is offline.");
                }
                return;
            }
            cloudRequester.requestAclData(
                    devId,
                    new IThingDataCallback<ArrayList<DeviceACLInfo>>() {
                        @Override
                        public void onSuccess(ArrayList<DeviceACLInfo> aclInfos) {
                            if (aclInfos != null && aclInfos.size() > 0) {
                                L.i(
                                        LOG_TAG,
                                        "acl data request success, start write: " + aclInfos);
                                // The current fabric info is only logged; the write uses the
                                // fabric and node ids of matterDeviceBean.
                                FabricInfo fabricInfo =
                                        ChipControllerManager.getInstance().getFabricInfo();
                                if (fabricInfo != null) {
                                    L.i(LOG_TAG, "current node id is " + fabricInfo.nodeId);
                                }
                                writeAclEntries(aclInfos, matterDeviceBean, callback);
                            } else {
                                L.e(LOG_TAG, "writeAccessControlList cloud node list is empty.");
                                if (callback != null) {
                                    callback.onError("3024", "cloud access control list is empty.");
                                }
                            }
                        }

                        @Override
                        public void onError(String errorCode, String errorMessage) {
                            if (callback != null) {
                                callback.onError(errorCode, errorMessage);
                            }
                        }
                    });
        }
    }

    // write the acl list in groups
    public final void writeAclEntries(
            ArrayList<DeviceACLInfo> aclInfos,
            ThingMatterDeviceBean bean,
            IThingResultCallback<Boolean> callback) {
        // Starts the three-step chain. FabricIndexRequest reads the device's current fabric index,
        // FabricIndexCallback fetches the AccessControl cluster, and AclWriteCallback packs the
        // subjects into at most MAX_ACL_ENTRY_COUNT entries and writes them. Each failure along
        // the way is reported to callback.
        ChipClusterHelper.INSTANCE
                .getOperationalCredentialsCluster(
                        bean.getFabricId(),
                        bean.getNodeId(),
                        new FabricIndexRequest(this, bean, callback, aclInfos));
    }

    @Override
    public void notifyAccessControlList(String devId, IThingResultCallback<Boolean> callback) {
        L.i(LOG_TAG, "notifyAccessControlList devId: " + devId);
        IThingDevicePlugin plugin = PluginManager.service(IThingDevicePlugin.class);
        if (plugin != null) {
            DeviceBean devBean = plugin.getDevListCacheManager().getDeviceBean(devId);
            if (devBean == null) {
                if (callback != null) {
                    callback.onError("3026", "DeviceBean is empty.");
                }
                return;
            } else if (!devBean.isCloudOnline()) {
                if (callback != null) {
                    callback.onError("3027", "Device is offline.");
                }
                return;
            }
            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("reqType", ACL_SYNC_REQ_TYPE);
            String gwDevId = devBean.getCommunicationId();
            Map<String, Object> alarmJsonObject = new HashMap<>();
            // A sub-device reached through a gateway has the message addressed to the gateway,
            // with its own node id in cids. Example: sub-device A whose communication id is G is
            // sent to G with cids = [A's node id]. When the communication id is empty or equals
            // devId, the device is addressed directly with no cids.
            if (!TextUtils.isEmpty(gwDevId) && !TextUtils.equals(gwDevId, devId)) {
                ArrayList<String> subDevIds = new ArrayList<>();
                subDevIds.add(devBean.getNodeId());
                alarmJsonObject.put("cids", subDevIds);
                devId = gwDevId;
            }
            alarmJsonObject.put("channel", 0x01);
            dataMap.put("data", alarmJsonObject);
            L.i(LOG_TAG, "notifyAccessControlList start send: " + dataMap);
            plugin.getMqttChannelInstance()
                    .sendDeviceMqttMessage(
                            devId,
                            dataMap,
                            22,
                            new IResultCallback() {
                                @Override
                                public void onError(String code, String message) {
                                    L.e(
                                            LOG_TAG,
                                            "notifyAccessControlList code"
                                                    + code
                                                    + " message:"
                                                    + message);
                                    if (callback != null) {
                                        // Every send failure is reported as 3026 with the
                                        // transport's message; the transport's code is only
                                        // logged.
                                        callback.onError("3026", message);
                                    }
                                }

                                @Override
                                public void onSuccess() {
                                    L.i(LOG_TAG, "notifyAccessControlList send success.");
                                    if (callback != null) {
                                        callback.onSuccess(true);
                                    }
                                }
                            });
        }
    }

    /**
     * Handles each node known to ModuleBusiness. It fills a ThingMatterDeviceBean from the cloud
     * device record, caches it and checks its engine file. It then connects the node, watches its
     * gateway or does neither, and finally queues product JSON and attribute reads. After the
     * loop, resolveAllDevice runs once for all nodes.
     */
    public final void processDeviceNodes(ArrayList<DeviceNodeBean> result) {
        // Node lists that arrive before a fabric is active are dropped here; the fetch path still
        // saves them to DeviceNodeCache.
        if (mainFabricId == 0) {
            L.e(LOG_TAG, "Main fabric not initialize.");
            return;
        }
        for (DeviceNodeBean dnb : result) {
            ThingMatterDeviceBean matterBean = new ThingMatterDeviceBean();
            matterBean.setFabricId(dnb.fabricId);
            String devId = dnb.devId;
            matterBean.setDevId(devId);
            matterBean.setNodeId(dnb.nodeId);
            ModuleBusiness module = ModuleBusiness.INSTANCE;
            DeviceRespBean deviceBean = module.getDeviceRespBean(devId);
            // A node whose device record is unknown is skipped entirely and is not cached.
            if (deviceBean == null) {
                continue;
            }
            String pid = deviceBean.getProductId();
            matterBean.setThingProductId(pid);
            DeviceRespBean.DeviceTopoMoudle topoMoudle = deviceBean.getDeviceTopo();
            String parentDevId = topoMoudle == null ? null : topoMoudle.getParentDevId();
            matterBean.setParentDevId(parentDevId);
            matterBean.setMatterDevUuid(deviceBean.getUuid());
            matterBean.setAccessType(deviceBean.getAccessType());
            matterBean.setControl(dnb.control);
            matterBean.setCloudOnline(deviceBean.isCloudOnline());

            // Caching happens before the low-power and gateway checks, so every known device is in
            // MatterDeviceCache even when it is not connected.
            MatterDeviceCache.getInstance().addMatterDevice(matterBean);
            // 检测Matter引擎解析动态化文件的cache
            EngineFileCacheManager.INSTANCE.checkFile(matterBean.getThingProductId());
            // low power device do not connect
            if (topoMoudle != null
                    && !TextUtils.isEmpty(topoMoudle.getParentDevId())
                    && module.isLowPower(pid)) {
                // A low-power sub-device, meaning one with a parent whose product isLowPower
                // reports, also skips the dataset save, the product JSON and the attribute query
                // below.
                L.i(LOG_TAG, "Low power device, skip. devId: " + devId);
                continue;
            }
            // communication is dereferenced without a null check, so every device record that
            // reaches here must carry one. A communication node other than the device's own id
            // marks a sub-device behind a gateway.
            DeviceRespBean.CommunicationModule communication = deviceBean.getCommunication();
            if (!TextUtils.isEmpty(communication.getCommunicationNode())
                    && !TextUtils.equals(
                            communication.getCommunicationNode(), deviceBean.getDevId())) {
                matterBean.setBelongGateway(true);
                DeviceRespBean gwDeviceBean =
                        module.getDeviceRespBean(communication.getCommunicationNode());
                // Sub-device decision: if the gateway is cloud-offline, the sub-device is
                // connected directly. If the gateway is online and the node has control on a
                // tripartite device, only the gateway is watched. Any other case, including an
                // unknown gateway record, neither connects nor watches.
                if (gwDeviceBean != null && !gwDeviceBean.isCloudOnline()) {
                    L.d(
                            LOG_TAG,
                            "gateway is offline, should connect. gwDevId: "
                                    + gwDeviceBean.getDevId()
                                    + ", devId: "
                                    + devId);
                    connectOrRequestAcl(dnb, matterBean);
                } else if (gwDeviceBean != null
                        && dnb.control
                        && deviceBean.isTripartiteMatter()) {
                    L.d(
                            LOG_TAG,
                            "gateway and sub-device is cloud online, not to connect, should"
                                    + " monitor. gwDevId: "
                                    + gwDeviceBean.getDevId()
                                    + ", devId: "
                                    + devId);
                    GatewayOnlineStatusMonitor.INSTANCE.addToMonitor(
                            gwDeviceBean.getDevId(), devId);
                }
            } else { // normal device
                L.i(LOG_TAG, "The device not a sub-device, should connect. devId: " + devId);
                connectOrRequestAcl(dnb, matterBean);
            }
            // A gateway device has its devId stored against the node's fabric id.
            if (module.isThingGateway(deviceBean)) { // cache gateway dataset
                DatasetManagerInstance.INSTANCE.saveGatewayId(matterBean.getFabricId(), devId);
            }
            // Product JSON and the attribute query run for every node that reaches this point,
            // whether or not it was connected.
            ThingMatterController controller = ThingMatterController.INSTANCE;
            controller.setProductJson(pid);
            controller.queryAllAttributes(deviceBean);
        }
        // Connect all node
        ThingMatterDeviceConnectManager.INSTANCE.resolveAllDevice();
    }

    /**
     * There are four cases, by fabric and control. On the main fabric with control, the node
     * connects through connectDeviceNode; on a shared fabric with control, it goes through
     * prepareSharedDeviceConnection. Without control, a cloud-online device is sent an ACL sync
     * request with no callback, and an offline one is only logged. Example: fabricId equal to
     * mainFabricId, control false and cloud online gives notifyAccessControlList(devId, null).
     */
    public final void connectOrRequestAcl(DeviceNodeBean deviceNodeInfo, ThingMatterDeviceBean bean) {
        String devId = bean.getDevId();
        if (deviceNodeInfo.fabricId == mainFabricId) { // main fabric
            if (deviceNodeInfo.control) {
                L.i(LOG_TAG, "start matter device connect: " + devId);
                connectDeviceNode(deviceNodeInfo);
            } else {
                // device does not have access
                if (bean.isCloudOnline()) {
                    L.i(LOG_TAG, "Device does not have access. devId = " + devId);
                    notifyAccessControlList(devId, null);
                } else {
                    L.w(LOG_TAG, "Device does not have access. devId = " + devId);
                }
            }
        } else { // shared device
            if (deviceNodeInfo.control) {
                L.i(LOG_TAG, "start matter share device connect: " + devId);
                prepareSharedDeviceConnection(deviceNodeInfo);
            } else {
                if (bean.isCloudOnline()) {
                    L.i(LOG_TAG, "Device does not have access. devId = " + devId);
                    notifyAccessControlList(devId, null);
                } else {
                    L.w(LOG_TAG, "Device does not have access. devId = " + devId);
                }
            }
        }
    }

    /**
     * Registers the device by fabric and node id directly, unlike connectDeviceNode, which builds
     * a node-discriminator string from the compressed fabric id.
     */
    public void addAndConnectDevice(ThingMatterDeviceBean bean) {
        // 检测Matter引擎解析动态化文件的cache
        EngineFileCacheManager.INSTANCE.checkFile(bean.getThingProductId());
        MatterDeviceCache.getInstance().addMatterDevice(bean);
        long fabricId = bean.getFabricId();
        long nodeId = bean.getNodeId();
        ThingMatterDeviceConnectManager.INSTANCE.addOperationalDevice(
                fabricId, nodeId, bean.getDevId());
    }

    /**
     * Marks the bean controllable and connects it straight away, then fetches the device's cloud
     * node record, which is then handled by processDeviceNodes.
     */
    public void fillAndConnectDevice(DeviceBean deviceBean, ThingMatterDeviceBean matterBean) {
        String devId = deviceBean.getDevId();
        matterBean.setDevId(devId);
        matterBean.setAccessType(deviceBean.getAccessType());
        matterBean.setMatterDevUuid(deviceBean.getUuid());
        matterBean.setThingProductId(deviceBean.getProductId());
        matterBean.setControl(true);
        this.addAndConnectDevice(matterBean);
        requestFabricNodes(devId);
    }

    /**
     * Unknown devIds are skipped, and the set collapses duplicate product ids before the single
     * checkDpFile call.
     */
    public final void checkProductFiles(Set<String> devIds) {
        CopyOnWriteArraySet<String> pidSet = new CopyOnWriteArraySet<>();
        for (String devId : devIds) {
            DeviceRespBean devRes = ModuleBusiness.INSTANCE.getDeviceRespBean(devId);
            if (devRes != null) {
                pidSet.add(devRes.getProductId());
            }
        }
        EngineFileCacheManager.INSTANCE.checkDpFile(pidSet);
    }

    /**
     * Single-id form of fetchFabricNodes with no callback, so the result only reaches
     * processDeviceNodes and DeviceNodeCache.
     */
    public void requestFabricNodes(String devId) {
        HashSet<String> devIds = new HashSet<>();
        devIds.add(devId);
        fetchFabricNodes(devIds, null);
    }

    /**
     * Main-fabric records are keyed by FABRIC_KEY_PREFIX plus the numeric id. A missing or empty
     * stored value yields null.
     */
    public final FabricInfo loadFabricInfo(long fabricId) {
        String fabricKey = FABRIC_KEY_PREFIX + fabricId;
        FabricInfo fabricInfo = null;
        String value = KeyValueStore.get(fabricKey);
        if (!TextUtils.isEmpty(value)) {
            fabricInfo = JSON.parseObject(value, FabricInfo.class);
        }
        return fabricInfo;
    }

    /**
     * A null fabricInfo is ignored; otherwise the record is serialized to JSON and replaces
     * whatever the key held.
     */
    public final void saveFabricInfo(long fabricId, FabricInfo fabricInfo) {
        if (fabricInfo != null) {
            String fabricKey = FABRIC_KEY_PREFIX + fabricId;
            KeyValueStore.put(fabricKey, JSON.toJSONString(fabricInfo));
        }
    }

    /**
     * Per-device records for shared fabrics use FABRIC_KEY_PREFIX plus the devId; a missing or
     * empty stored value yields null.
     */
    public final FabricInfo loadFabricInfo(String devId) {
        String fabricKey = FABRIC_KEY_PREFIX + devId;
        FabricInfo fabricInfo = null;
        String value = KeyValueStore.get(fabricKey);
        if (!TextUtils.isEmpty(value)) {
            fabricInfo = JSON.parseObject(value, FabricInfo.class);
        }
        return fabricInfo;
    }

    /**
     * Stores a per-device shared-fabric record, as prepareSharedDeviceConnection does after a
     * cloud certificate request; null is ignored.
     */
    public final void saveFabricInfo(String devId, FabricInfo fabricInfo) {
        if (fabricInfo != null) {
            String fabricKey = FABRIC_KEY_PREFIX + devId;
            KeyValueStore.put(fabricKey, JSON.toJSONString(fabricInfo));
        }
    }

    /**
     * Connects a device on a fabric other than the main one. A stored per-device record with a
     * valid noc is used directly. Otherwise, a certificate for this devId and the operational
     * public key is requested, saved under devId and then used. A missing device record, a missing
     * key or a key error ends the attempt after logging.
     */
    public final void prepareSharedDeviceConnection(DeviceNodeBean nodeBean) {
        String devId = nodeBean.devId;
        DeviceRespBean devBean = ModuleBusiness.INSTANCE.getDeviceRespBean(devId);
        if (devBean == null) {
            L.e(LOG_TAG, "prepareSharedDeviceConnection deviceRespBean is null.");
            return;
        }
        FabricInfo fabricInfo = loadFabricInfo(devId);
        if (fabricInfo != null && ByteUtils.isCertValid(fabricInfo.noc)) {
            // cert is exist, connect
            connectWithFabric(nodeBean, fabricInfo);
        } else { // generate cert
            long gid = 0;
            String ownerId = devBean.getOwnerId();
            // The owner id becomes the saved record's ownerId only when it is all digits;
            // otherwise 0 is used. The empty string is excluded first because isDigitsOnly accepts
            // it. A digit string beyond Long.MAX_VALUE makes parseLong throw NumberFormatException
            // here.
            if (!TextUtils.isEmpty(ownerId) && TextUtils.isDigitsOnly(ownerId)) {
                gid = Long.parseLong(ownerId);
            }
            final long fabricId = gid;
            String publicKeyBase64;
            try {
                byte[] publicKey = OperationalKeypairDelegate.INSTANCE.getPublicKey();
                if (publicKey == null) {
                    L.e(LOG_TAG, "generateNocChain publicKey is empty.");
                    return;
                }
                publicKeyBase64 = Base64.encodeToString(publicKey, Base64.NO_WRAP);
            } catch (Exception e) {
                L.e(LOG_TAG, "generateNocChain errorMessage" + e, e);
                return;
            }
            cloudRequester.requestFabricInfo(
                    devId,
                    publicKeyBase64,
                    new IThingDataCallback<FabricInfo>() {
                        @Override
                        public void onSuccess(FabricInfo result) {
                            result.ownerId = fabricId;
                            saveFabricInfo(devId, result);
                            connectWithFabric(nodeBean, result);
                        }

                        @Override
                        public void onError(String errorCode, String errorMessage) {
                        }
                    });
        }
    }

    /**
     * On ThingExecutor, gets or creates the controller for this record's fabric. When a controller
     * is available, the fabric's compressed id forms the node discriminator; when none is, the
     * node is not added.
     */
    public final void connectWithFabric(DeviceNodeBean nodeInfo, FabricInfo fabricInfo) {
        ThingExecutor.getInstance()
                .excutorCallerRunsPolicy(
                        new Runnable() {
                            @Override
                            public void run() {
                                ChipControllerManager manager = ChipControllerManager.getInstance();
                                if (manager.getOrCreateController(fabricInfo) != null) {
                                    long fabricIndex =
                                            manager.getCompressedFabricId(fabricInfo.fabricId);
                                    addOperationalDeviceWithFabric(nodeInfo, fabricIndex);
                                }
                            }
                        });
    }

    /**
     * fabricIndex here is the compressed fabric id. Both values are printed as 16-digit hex,
     * padding spaces become zeros, and the result is upper-cased. Example: compressed id 0x2A and
     * node id 0x1F give 000000000000002A-000000000000001F.
     */
    public final void addOperationalDeviceWithFabric(DeviceNodeBean nodeInfo, long fabricIndex) {
        String nodeDisc =
                String.format("%16x-%16x", fabricIndex, nodeInfo.nodeId)
                        .replace(" ", "0")
                        .toUpperCase();
        ThingMatterDeviceConnectManager.INSTANCE.addOperationalDevice(nodeDisc, nodeInfo.devId);
    }

    /**
     * Main-fabric path: a compressed fabric id of 0 means the controller is not ready yet, so the
     * node is parked for activateFabric to retry. Otherwise it is added to the connect manager at
     * once.
     */
    public final void connectDeviceNode(DeviceNodeBean nodeInfo) {
        long fabricIndex =
                ChipControllerManager.getInstance().getCompressedFabricId(nodeInfo.fabricId);
        if (fabricIndex == 0) {
            L.w(LOG_TAG, "this fabric not initialed: " + nodeInfo);
            pendingDeviceNodes.put(nodeInfo.devId, nodeInfo);
            return;
        }
        addOperationalDeviceWithFabric(nodeInfo, fabricIndex);
    }

    // region init fabric
    public final void initFabricFromCloud(long fabricId, IThingDataCallback<OpenFabricInfo> callback) {
        String publicKeyBase64 = null;
        try {
            byte[] publicKey = OperationalKeypairDelegate.INSTANCE.getPublicKey();
            if (publicKey == null) {
                L.e(LOG_TAG, "initFabricFormCloud publicKey is empty.");
                callback.onError("3999", "getPublicKey failed.");
                return;
            }
            publicKeyBase64 = Base64.encodeToString(publicKey, Base64.NO_WRAP);
        } catch (KeypairDelegate.KeypairException e) {
            L.e(LOG_TAG, "initFabricFormCloud getPublicKey failed.", e);
            callback.onError("3999", "getPublicKey failed.");
            return;
        }
        cloudRequester.requestFabricInfo(
                fabricId,
                publicKeyBase64,
                new IThingDataCallback<FabricInfo>() {
                    @Override
                    public void onError(String errorCode, String errorMessage) {
                        if (callback != null) {
                            callback.onError(errorCode, errorMessage);
                        }
                    }

                    @Override
                    public void onSuccess(FabricInfo fabricInfo) {
                        // A reply counts only when rcac is non-empty. The record then gets the
                        // owner id, is saved under FABRIC_v2_ plus that id so the next initFabric
                        // can load it, and is activated. A null reply or one without rcac gives
                        // 3015.
                        if (fabricInfo != null && !TextUtils.isEmpty(fabricInfo.rcac)) {
                            fabricInfo.ownerId = fabricId;
                            L.e(LOG_TAG, "Fabric init success.");
                            saveFabricInfo(fabricId, fabricInfo);
                            OpenFabricInfo openFabricInfo = new OpenFabricInfo();
                            openFabricInfo.fabricId = fabricInfo.fabricId;
                            openFabricInfo.nodeId = fabricInfo.nodeId;
                            openFabricInfo.gid = fabricId;
                            activateFabric(fabricInfo, callback, openFabricInfo);
                        } else {
                            L.e(LOG_TAG, "Fabric json is illegal.");
                            if (callback != null) {
                                callback.onError("3015", "fabric cert is empty.");
                            }
                        }
                    }
                });
    }

    /**
     * mainFabricId changes on the calling thread before the controller exists, while the
     * controller work runs on ThingExecutor's single thread. Inside the task, the steps keep their
     * order: setFabric before initController, then engine and controller init, then the callback,
     * then the parked nodes.
     */
    public final void activateFabric(
            FabricInfo fabricInfo,
            IThingDataCallback<OpenFabricInfo> callback,
            OpenFabricInfo openFabricInfo) {
        mainFabricId = fabricInfo.fabricId;
        ThingExecutor.getInstance()
                .executeSingleThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                ChipControllerManager manager = ChipControllerManager.getInstance();
                                manager.setFabric(fabricInfo);
                                manager.initController();
                                DeviceEngineInitializer.getInstance().init();
                                ThingMatterController.INSTANCE.init();
                                if (callback != null) {
                                    callback.onSuccess(openFabricInfo);
                                }
                                if (!pendingDeviceNodes.isEmpty()) {
                                    L.i(
                                            LOG_TAG,
                                            "pendingDeviceNodesMap not empty, start connect");
                                    // connect the nodes that arrived before the fabric was ready;
                                    // each leaves the map as it is taken, so a node parked again
                                    // or meanwhile stays for the next activation
                                    for (DeviceNodeBean pendingNode : new ArrayList<>(pendingDeviceNodes.values())) {
                                        pendingDeviceNodes.remove(pendingNode.devId, pendingNode);
                                        connectDeviceNode(pendingNode);
                                    }
                                    // Runs only when nodes had been parked.
                                    ThingMatterDeviceConnectManager.INSTANCE.resolveAllDevice();
                                }
                            }
                        });
    }
    // endregion

    public static final String LOG_TAG = "thing_matter " + " FabricInfoManager";
    /**
     * Key prefix for fabric records in KeyValueStore, followed by an owner id for the main fabric
     * or a devId for a shared one.
     */
    public static final String FABRIC_KEY_PREFIX = "FABRIC_v2_";
    /**
     * Used both as the reqType of outgoing ACL sync requests and as the filter for incoming MQTT
     * messages.
     */
    public static final String ACL_SYNC_REQ_TYPE = "matterACLSync";
}
