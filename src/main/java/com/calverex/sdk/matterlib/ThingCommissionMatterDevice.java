/*
 * Runs one Matter commissioning, from the discovery result to cloud activation. commissionDevice
 * validates the parameters, builds the device bean and starts the timeout. syncCachedDevices and,
 * for Thread devices, the gateway and condition lookups lead to commissionNetwork, which gives the
 * session a CommissioningCompletionListener. After network commissioning, cloudActiveDevice picks
 * an activation route, and ThingMatterActivatorManager reports back through onActivatorSuccess or
 * onError. Progress is shared through static ActivatorStatus fields and the RecordPairLog and
 * CountdownUtil singletons, and failures go through onPairFailed, which notifies the callback once
 * and then calls release.
 */
package com.calverex.sdk.matterlib;

import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import chip.devicecontroller.ChipClusters;
import chip.devicecontroller.ChipDeviceController;
import chip.devicecontroller.ChipStructs;
import chip.devicecontroller.GetConnectedDeviceCallbackJni;
import chip.devicecontroller.model.AttributeState;
import chip.devicecontroller.model.ChipAttributePath;
import chip.devicecontroller.model.ClusterState;
import chip.devicecontroller.model.EndpointState;
import chip.devicecontroller.model.NodeState;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.matter.activator.SetupPayload;
import com.calverex.sdk.matter.api.IMatterActivatorListener;
import com.calverex.sdk.matter.bean.FabricInfo;
import com.calverex.sdk.matter.business.DatasetManagerInstance;
import com.calverex.sdk.matter.business.ModuleBusiness;
import com.calverex.sdk.matter.clusters.MatterClustersOperate;
import com.calverex.sdk.matter.control.ThingMatterController;
import com.calverex.sdk.matter.discover.ble.BleServiceConnectManager;
import com.calverex.sdk.matter.model.bean.ThreadPairConditions;
import com.calverex.sdk.matter.presenter.FabricInfoManager;
import com.calverex.sdk.matter.presenter.MatterNocChainIssuer;
import com.calverex.sdk.matter.presenter.ThingMatterDeviceConnectManager;
import com.calverex.sdk.matter.presenter.pipeline.MatterCommandUtils;
import com.calverex.sdk.matter.util.CertifiedUtil;
import com.calverex.sdk.matter.util.CountdownUtil;
import com.calverex.sdk.matter.util.RecordPairLog;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.hardware.bean.HgwBean;
import com.calverex.smart.home.sdk.callback.IThingResultCallback;
import com.calverex.smart.interior.device.bean.DeviceRespBean;
import com.calverex.smart.sdk.api.IResultCallback;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.api.MatterActivatorCallback;
import com.calverex.smart.sdk.api.MatterActivatorExtCallback;
import com.calverex.smart.sdk.api.MatterOnlineListener;
import com.calverex.smart.sdk.bean.CommissioningParameters;
import com.calverex.smart.sdk.bean.ConnectResult;
import com.calverex.smart.sdk.bean.DeviceBean;
import com.calverex.smart.sdk.bean.DeviceNodeBean;
import com.calverex.smart.sdk.bean.ThingMatterDeviceBean;
import com.calverex.smart.sdk.bean.ThreadBleActiveBean;
import com.calverex.smart.sdk.bean.ThreadNetworkInfoBean;
import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RequiresApi
public class ThingCommissionMatterDevice implements IMatterActivatorListener, MatterSupportListener {

    public static final String TAG = "thing_matter ThingCommissionMatterDevice";
    /**
     * vid to bind gateway
     */
    public int vendorId;
    /**
     * pid read during commissioning
     */
    public int productId;
    /**
     * Commissioning parameters
     */
    public CommissioningParameters commissioningParams;
    /**
     * SetupPayload
     */
    public SetupPayload setupPayload;
    /**
     * Connect Result
     */
    public ConnectResult connectResult;
    /**
     * Matter Device Bean
     */
    public ThingMatterDeviceBean matterDevice;
    /**
     * Cleared after the first success or failure notification, so the caller hears at most one
     * outcome. Each later use checks it for null or with instanceof.
     */
    public MatterActivatorCallback activatorCallback;
    /**
     * Set by ThreadConditionsCallback for Thread pairings and reset to null in commissionDevice.
     * It carries the cloud devId that onPairFailed uses to undo a cloud activation, and the id
     * used for the gateway bind.
     */
    public ThreadPairConditions threadPairConditions;

    /**
     * With null parameters the object fails at once with 3029 and keeps no parameters. A null
     * callback in that case skips even the failure call. commissionDevice dereferences
     * commissioningParams, so it needs a non-null value.
     */
    public ThingCommissionMatterDevice(CommissioningParameters commissioningParameters,
                                       MatterActivatorCallback activatorCallback) {

        if (commissioningParameters == null) {
            L.e(TAG, "CommissioningParameters is empty!");
            if (activatorCallback != null) {
                this.activatorCallback = activatorCallback;
                onPairFailed("3029", "CommissioningParameters is empty");
            }
            return;
        }
        this.commissioningParams = commissioningParameters;
        this.activatorCallback = activatorCallback;
    }

    @Override
    public void onMatterSupportFinish() {
        L.i(TAG, "onMatterSupportFinish: ");
    }

    @Override
    public void onMatterSupportFail(String code, String errMsg) {
        L.e(TAG, "onMatterSupportFail() called with: code = [" + code + "], msg = [" + errMsg + "]");
        onPairFailed(code, errMsg);
    }

    /**
     * If the countdown already fired, its listener has already failed the pairing, so a late error
     * is dropped. Otherwise the countdown is stopped before failing so it cannot fire afterwards.
     */
    @Override
    public void onError(String errorCode, String errorMsg) {
        L.i("thing_matter_pair ", "activator fail " + errorMsg);
        if (CountdownUtil.INSTANCE.isTimeout()) {
            return;
        }
        CountdownUtil.INSTANCE.stopCountdown();
        onPairFailed(errorCode, errorMsg);
        // The fail log is written after onPairFailed. release does not clear matterDevice, so the
        // log still has the device kind.
        recordPairFailLog(errorCode, errorMsg);
    }

    /**
     * A success arriving after the timeout is ignored, for the same reason as in onError.
     */
    @Override
    public void onActivatorSuccess(DeviceBean deviceBean) {
        L.i("thing_matter_pair ", "---activator success--- " + deviceBean.getDevId());
        if (CountdownUtil.INSTANCE.isTimeout()) {
            return;
        }
        CountdownUtil.INSTANCE.stopCountdown();
        matterDevice.setDevId(deviceBean.getDevId());
        saveActiveDevice(deviceBean, matterDevice);
        if (activatorCallback != null) {
            L.i("thing_matter_pair ", "---commission finish--- " + deviceBean.getDevId());
            activatorCallback.onActivatorSuccess(deviceBean);
        }
        // MatterSupportManager receives the node id as a decimal string; for example, node 4660
        // becomes "4660".
        MatterSupportManager.getInstance().sendCommissioningComplete(String.valueOf(connectResult.nodeId));
        // Clearing the callback before release stops any later onPairFailed from reporting an
        // error after this success.
        activatorCallback = null;
        RecordPairLog.INSTANCE.deviceUuid = deviceBean.getUuid();
        // RecordPairLog's uuid has already been replaced by the cloud uuid, so the success log
        // carries the activated device's uuid.
        recordPairSuccessLog();
        release();
    }

    /**
     * Clears the callback, parameters, countdown and cloud devId, then tears down the controller
     * only when the status is neither empty nor idle. A second call finds the status idle and
     * stops after clearing fields, so the controller close and the resource release run at most
     * once per active status.
     */
    public void release() {
        if (activatorCallback != null) {
            activatorCallback = null;
        }
        if (commissioningParams != null) {
            commissioningParams = null;
        }
        CountdownUtil.INSTANCE.stopCountdown();
        // Clearing the cloud devId here means that, after a success, a late onPairFailed does not
        // remove the newly activated device.
        setCloudNewDeviceDevId(null);
        L.i("thing_matter_pair ", "[release ] current status is: " + ActivatorStatus.currentStatus);
        if (TextUtils.isEmpty(ActivatorStatus.currentStatus)) {
            return;
        }
        if (TextUtils.equals(ActivatorStatus.currentStatus, ActivatorStatus.STATUS_IDLE)) {
            return;
        }
        String lastStatus = ActivatorStatus.currentStatus;
        // The status is reset before the controller is fetched, so even when the controller is
        // null the next call returns early.
        ActivatorStatus.currentStatus = ActivatorStatus.STATUS_IDLE;
        ChipDeviceController controller = ChipControllerManager.getInstance().getController();
        if (controller == null) {
            L.e(TAG, "ChipDeviceController is empty");
        } else {
            controller.close();
            BleServiceConnectManager.INSTANCE.releaseConnectResource();
            MatterSupportManager.getInstance().removeListener(this);
            // Only a release from STATUS_CLOUD_ACTIVATING also releases
            // ThingMatterActivatorManager. activateDevice moves the status to
            // STATUS_THIRD_ACTIVATING, so releases after that point skip it.
            if (TextUtils.equals(lastStatus, ActivatorStatus.STATUS_CLOUD_ACTIVATING)) {
                ThingMatterActivatorManager.getInstance().release();
            }
        }
    }

    /**
     * Starts the run after construction. The connect result, setup payload and node id checks each
     * fail with 3029 before the countdown is started and before matterDevice is built.
     */
    public void commissionDevice() {
        ConnectResult discoveryResult = commissioningParams.getConnectResult();
        if (discoveryResult == null) {
            L.w("thing_matter_pair ", "The discoveryResult is empty");
            onPairFailed("3029", "discoveryResult is empty");
            return;
        }
        connectResult = discoveryResult;
        L.i(TAG, "commissionDevice: gwId : " + connectResult.gwId + ", param.gwId ："
                + commissioningParams.getGwId());
        SetupPayload setupPayload = commissioningParams.getSetupPayload();
        if (setupPayload == null) {
            L.w(TAG, "The SetupPayload is empty");
            onPairFailed("3029", "SetupPayload is empty");
            return;
        } else {
            this.setupPayload = setupPayload;
        }

        // Cleared so that conditions from an earlier run on this object cannot carry a cloud devId
        // into onPairFailed or the gateway bind.
        threadPairConditions = null;

        String uuid = connectResult.uuid;
        long nodeId = connectResult.nodeId;
        L.i("thing_matter_pair ", "[commissionDevice] matter device node id is: " + nodeId);
        if (nodeId == 0) {
            L.e(TAG, "invalid nodeId");
            onPairFailed("3029", "invalid nodeId");
            return;
        }

        matterDevice = new ThingMatterDeviceBean();
        matterDevice.setMatterDevUuid(uuid);
        matterDevice.setNodeId(nodeId);
        matterDevice.setThingProductId(connectResult.thingProductId);
        // Access type is 0 for isThingMatter results and 1 otherwise. commissionNetwork,
        // cloudActiveDevice and activateByAccessType branch on it.
        matterDevice.setAccessType(connectResult.isThingMatter ? 0 : 1);

        FabricInfo fabricInfo = ChipControllerManager.getInstance().getFabricInfo();
        if (fabricInfo != null) {
            matterDevice.setFabricId(fabricInfo.fabricId);
        }
        matterDevice.setDeviceTypeEnum(connectResult.typeEnum);
        // 记录本次连接的nodeId
        ChipControllerManager.getInstance().setCommissioningNodeId(nodeId);

        // 埋点记录
        RecordPairLog recordPairLog = RecordPairLog.INSTANCE;
        recordPairLog.token = commissioningParams.getToken();
        recordPairLog.deviceUuid = uuid;
        recordPairLog.updateStatType(connectResult.isThingMatter);
        // Pair step 1. Steps 2, 3 and 4 are set later in commissionNetwork, onSendNOC and
        // cloudActiveDevice.
        ActivatorStatus.pairStep = "1";
        recordPairLog.configStatStart();

        // The countdown is a shared singleton. When it runs out, the listener fails the pairing
        // with 3008, and onError and onActivatorSuccess then see isTimeout and ignore late
        // results.
        CountdownUtil.INSTANCE.startCountdown(commissioningParams.getTimeOut());
        CountdownUtil.INSTANCE.setCountdownListener(new CountdownUtil.CountdownListener() {
            @Override
            public void onCountdownFinish() {
                onPairFailed("3008", "Activator out of time");
            }
        });

        String gwId = commissioningParams.getGwId();
        // The parameter gwId only fills an empty discovered gwId; a gwId already in the discovery
        // result is kept.
        if (TextUtils.isEmpty(connectResult.gwId) && !TextUtils.isEmpty(gwId)) {
            connectResult.gwId = commissioningParams.getGwId();
        }

        syncCachedDevices();

        MatterNocChainIssuer.INSTANCE.setCommissioner(this);
        // A device that carries CASE authenticated tags gets them in its NOC.
        if (connectResult.containTCAS) {
            MatterNocChainIssuer.INSTANCE.shouldUseCat();
        } else {
            MatterNocChainIssuer.INSTANCE.shouldNotUseCat();
        }
        // Registered for support events. release removes this listener only on the path where a
        // controller exists.
        MatterSupportManager.getInstance().addListener(this);
    }

    /**
     * refresh the fabric nodes of matter devices missing from the cache before commissioning
     */
    public final void syncCachedDevices() {
        // Only mDNS-found Thread devices trigger the refresh. For example, a BLE-found Thread
        // device or any Wi-Fi device goes straight to commissionAfterConditions.
        HashSet<String> devListForSync = new HashSet<>();

        if (connectResult.discoveryType == ConnectResult.DiscoveryType.MDNS
                && connectResult.typeEnum == MatterDeviceTypeEnum.THREAD) {
            List<DeviceRespBean> deviceList = ModuleBusiness.INSTANCE.getDeviceRespBeanList();
            if (deviceList != null) {
                for (DeviceRespBean device : deviceList) {
                    String devId = device.getDevId();
                    // A Matter device is queued only if it has a devId and no cached
                    // ThingMatterDeviceBean. The set drops repeated ids.
                    if (device.isMatter() && !TextUtils.isEmpty(devId)) {
                        ThingMatterDeviceBean matterDeviceBean =
                                MatterDeviceCache.getInstance().getMatterDeviceBean(devId);
                        if (matterDeviceBean == null) {
                            devListForSync.add(devId);
                        }
                    }
                }
            }
        }
        L.i("thing_matter_pair ", "[compatWithCacheSync] refresh devList : " + devListForSync);

        if (!devListForSync.isEmpty()) {
            FabricInfoManager.getInstance()
                    .fetchFabricNodes(devListForSync, new IThingDataCallback<ArrayList<DeviceNodeBean>>() {
                        // Both outcomes continue commissioning, so a failed refresh does not stop
                        // the pairing.
                        @Override
                        public void onSuccess(ArrayList<DeviceNodeBean> result) {
                            commissionAfterConditions();
                        }

                        @Override
                        public void onError(String errorCode, String error) {
                            commissionAfterConditions();
                        }
                    });
            // Returning here makes commissionAfterConditions run once, from the callback, and not
            // a second time below.
            return;
        }

        commissionAfterConditions();
    }

    /**
     * Non-Thread devices commission at once with no dataset. Thread devices first gather gateway
     * and BLE conditions.
     */
    public final void commissionAfterConditions() {
        if (connectResult.typeEnum != MatterDeviceTypeEnum.THREAD) {
            commissionNetwork(null);
        } else {
            fetchConditionsAndCommission();
        }
    }

    /**
     * before network commissioning, gather all necessary information
     */
    public final void fetchConditionsAndCommission() {
        // resolveGatewayId runs first so that fetchThreadPairConditions copies any gateway it
        // found.
        resolveGatewayId();
        fetchThreadPairConditions(new ThreadConditionsCallback(this));
    }

    /**
     * from cache check gw is local online
     */
    public final void resolveGatewayId() {

        String gwId = connectResult.gwId;

        // Nothing is resolved when a gateway is already known or the device is not Thread.
        if (!TextUtils.isEmpty(gwId) || connectResult.typeEnum != MatterDeviceTypeEnum.THREAD) {
            return;
        }

        List<DeviceRespBean> deviceList = ModuleBusiness.INSTANCE.getDeviceRespBeanList();
        if (deviceList == null || deviceList.size() <= 0) {
            return;
        }

        for (DeviceRespBean device : deviceList) {
            if (!device.isMatter()) {
                continue;
            }
            String devId = device.getDevId();
            if (TextUtils.isEmpty(devId)) {
                continue;
            }
            ModuleBusiness moduleBusiness = ModuleBusiness.INSTANCE;
            HgwBean hgwBean = moduleBusiness.getCacheHgwBeanByDevId(devId);
            if (hgwBean == null) {
                continue;
            }

            // Only gateways whose cached proAbility has bit 0 set are considered; for example,
            // proAbility 3 qualifies and 2 does not.
            if ((hgwBean.proAbility & 1) > 0) {
                boolean isLocalOnline = moduleBusiness.isLocalOnline(devId);
                L.i("thing_matter_pair ", "[-share ] gateway is local online: " + isLocalOnline);
                ThingMatterDeviceBean matterDeviceBean =
                        MatterDeviceCache.getInstance().getMatterDeviceBean(devId);
                if (matterDeviceBean == null) {
                    L.e("thing_matter_pair ", "gateway matterDevBean is null  ");
                    continue;
                }
                long deviceFabricId = matterDeviceBean.getFabricId();
                long currentFabricId = ChipControllerManager.getInstance().getFabricId();
                // The first gateway on the current fabric that is also local online is chosen, and
                // later candidates are not checked.
                if (deviceFabricId == currentFabricId && isLocalOnline) {
                    connectResult.gwId = devId;
                    break;
                }
            }
        }
    }

    /**
     * fetch all conditions required to perform network commissioning
     *
     * @param callback ThreadPairConditions callback
     */
    public final void fetchThreadPairConditions(IThingResultCallback<ThreadPairConditions> callback) {

        ThreadPairConditions pairConditions = new ThreadPairConditions();
        pairConditions.gwId = connectResult.gwId;
        // isFoundByBle decides which route fills the BLE flags. BLE discovery reads them from the
        // advertised feature flags, and other discovery reads the Thread role from the device.
        pairConditions.isFoundByBle = connectResult.discoveryType == ConnectResult.DiscoveryType.BLE;
        // This copies thingActive as it stands before network commissioning.
        // checkVidForOldDeviceCompat never changes it for Thread devices.
        pairConditions.isThingCloudActivated = connectResult.thingActive;
        pairConditions.sameSpaceDeviceDevId = findSameSpaceDevId(connectResult.uuid);
        if (connectResult.discoveryType == ConnectResult.DiscoveryType.BLE) {
            // isBleActivated can only be true when isThreadBle is, because flag 7 is checked only
            // on top of it.
            pairConditions.isThreadBle = connectResult.typeEnum == MatterDeviceTypeEnum.THREAD
                    && connectResult.featureInfo.isFlagValueEnable(3);
            pairConditions.isBleActivated = pairConditions.isThreadBle
                    && connectResult.featureInfo.isFlagValueEnable(7);

            // Without a gateway there is no dataset to fetch, so the conditions are reported with
            // networkInfoBean left null.
            if (TextUtils.isEmpty(pairConditions.gwId)) {
                callback.onSuccess(pairConditions);
                return;
            }

            fetchThreadNetworkInfo(pairConditions, callback);
        } else {
            // check ble status by reading it from the device
            MatterClustersOperate.readThreadRole(connectResult.nodeId, new BleCallback<Integer>() {
                @Override
                public void onResult(Integer bleRole) {
                    // Role 1 or 2 marks the device Thread-BLE, and only role 2 marks it activated.
                    // For example, role 1 gives isThreadBle true and isBleActivated false.
                    pairConditions.isThreadBle = bleRole == 1 || bleRole == 2;
                    pairConditions.isBleActivated = bleRole == 2;
                    if (TextUtils.isEmpty(pairConditions.gwId)) {
                        callback.onSuccess(pairConditions);
                        return;
                    }
                    fetchThreadNetworkInfo(pairConditions, callback);
                }
            });
        }
    }

    /**
     * fetch thread dataset info
     *
     * @param pairConditions ThreadPairConditions
     * @param callback       fetch result callback
     */
    public final void fetchThreadNetworkInfo(ThreadPairConditions pairConditions,
                                             IThingResultCallback<ThreadPairConditions> callback) {
        // isGwSupportThread comes from isCloudBind of the gateway's network info. A failed query
        // passes its error on and leaves both fields unset.
        queryDatasetAndCommission(connectResult.gwId, new IThingDataCallback<ThreadNetworkInfoBean>() {
            @Override
            public void onSuccess(ThreadNetworkInfoBean threadNetworkInfo) {
                pairConditions.isGwSupportThread = threadNetworkInfo.isCloudBind();
                pairConditions.networkInfoBean = threadNetworkInfo;
                callback.onSuccess(pairConditions);
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    /**
     * Only BLE-found devices need the gateway's dataset, and both missing-gateway checks fail with
     * 3054. mDNS-found devices commission with a null dataset.
     */
    public final void handleThreadConditions(ThreadPairConditions pairConditions) {
        String dataSet = null;
        if (pairConditions.isFoundByBle) {
            if (TextUtils.isEmpty(pairConditions.gwId)) {
                cleanupAndFail("3054", "gwId is empty");
                return;
            }
            if (pairConditions.networkInfoBean == null) {
                cleanupAndFail("3054", "gwId is empty");
                return;
            }
            dataSet = pairConditions.networkInfoBean.getDataSet();
        }
        commissionNetwork(dataSet);
    }

    /**
     * Cancels pairing on the node before the common fail path. Without a connect result, only the
     * failure is reported.
     */
    public final void cleanupAndFail(String code, String msg) {
        if (connectResult != null) {
            MatterClustersOperate.cancelPairing(connectResult.nodeId, null);
        }
        onPairFailed(code, msg);
    }

    /**
     * Finds the device with this uuid that is already bound in the current space
     *
     * @param uuid connect result uuid
     * @return devId of that device, or null
     */
    public final String findSameSpaceDevId(String uuid) {
        DeviceRespBean devBean = ModuleBusiness.INSTANCE.getDeviceRespBeanByUuid(uuid);
        if (devBean == null) {
            return null;
        }
        String ownerId = devBean.getOwnerId();
        // The owner id is compared as a string with the target space id; for example, spaceId 42
        // matches only ownerId "42".
        String targetSpaceId = String.valueOf(commissioningParams.getSpaceId());
        if (TextUtils.equals(targetSpaceId, ownerId)) {
            return devBean.getDevId();
        }
        return null;
    }

    /**
     * Sets pair step 2 and, before starting, registers this object with the activator manager and
     * a fresh CompletionListener on the shared session, so this run's results reach this object.
     * mDNS-found devices commission over the network with the setup payload. Others are
     * commissioned by type, and types other than THREAD or WIFI start nothing.
     */
    public final void commissionNetwork(String dataSet) {
        ActivatorStatus.currentStatus = ActivatorStatus.STATUS_PAIRING;
        ActivatorStatus.pairStep = "2";
        if (activatorCallback instanceof MatterActivatorExtCallback) {
            ((MatterActivatorExtCallback) activatorCallback).onCommissioningStatusUpdate(2);
        }
        L.i("thing_matter_pair ", "[PAIR_MATTER_ ] current status is: " + ActivatorStatus.STATUS_PAIRING);
        MatterCommissionSession session = MatterCommissionSession.getInstance();
        ThingMatterActivatorManager.getInstance().setListener(this);
        session.setCompletionListener(new CommissioningCompletionListener(this));
        long nodeId = matterDevice.getNodeId();
        if (connectResult.discoveryType == ConnectResult.DiscoveryType.MDNS) {
            session.commissionOnNetwork(nodeId, connectResult.ipAddress, connectResult.port,
                    setupPayload.discriminator.value, setupPayload.setupPinCode);
        } else {
            switch (connectResult.typeEnum) {
                case THREAD:
                    session.commissionThread(dataSet, nodeId);
                    break;
                case WIFI:
                    // accessType is 1 exactly when isThingMatter is false, so this branch is the
                    // plain Wi-Fi path for devices that are not isThingMatter.
                    if (matterDevice.getAccessType() == 1 && !connectResult.isThingMatter) {
                        session.commissionWifi(commissioningParams.getSsid(),
                                commissioningParams.getPassword(), nodeId);
                    } else {
                        L.i("thing_matter_pair ", "start write wifi token to device");
                        String token = commissioningParams.getToken();
                        // Despite its name, longIP holds the pointer of the device being
                        // commissioned, which writeActiveToken takes instead of the node id.
                        long longIP = ChipControllerManager.getInstance()
                                .getController()
                                .getDeviceBeingCommissionedPointer(nodeId);
                        // The token JSON carries the node id in lower-case hex without leading
                        // zeros; for example, nodeId 255 gives {"t":"<token>","n":"ff"}.
                        String value = "{\"t\":\"" + token + "\",\"n\":\""
                                + Long.toHexString(nodeId)
                                + "\"}";
                        L.i("thing_matter_pair ", "write active token attribute for node: "
                                + Long.toHexString(nodeId));
                        int result = ThingMatterController.INSTANCE.writeActiveToken(longIP, value);
                        // Wi-Fi credentials are sent only after the token write returns 0. Any
                        // other result fails with 10001.
                        if (result == 0) {
                            L.i("thing_matter_pair ", "writeActiveToken onSuccess ");
                            session.commissionWifi(commissioningParams.getSsid(),
                                    commissioningParams.getPassword(), nodeId);
                        } else {
                            L.w("thing_matter_pair ", "writeActiveToken error: " + result);
                            onPairFailed("10001", "write token error");
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only mDNS-found, non-Thread, isThingMatter devices without TCAS are checked; all others get
     * an empty message at once. Each path below ends in one callback call: an empty string after a
     * successful read, or a descriptive message on failure.
     */
    public final void checkVidForOldDeviceCompat(long nodeId,
                                                 BleCallback<String> callback) {
        if (connectResult.discoveryType != ConnectResult.DiscoveryType.MDNS
                || connectResult.typeEnum == MatterDeviceTypeEnum.THREAD
                || (!connectResult.isThingMatter || connectResult.containTCAS)) {
            callback.onResult("");
            return;
        }

        ChipDeviceController controller = ChipControllerManager.getInstance().getController();
        if (controller == null) {
            callback.onResult("getMainDeviceController is null");
            return;
        }
        L.i(TAG, "checkVidForOldDeviceCompat: readFabricsAttribute");
        controller.getConnectedDevicePointer(nodeId, new GetConnectedDeviceCallbackJni.GetConnectedDeviceCallback() {
            @Override
            public void onDeviceConnected(long nodeId) {
                ArrayList<ChipAttributePath> attributesPath = new ArrayList<>();
                try {
                    // The attribute path comes from readFabricInfoAttr. If it is missing or cannot
                    // be parsed, the exception is only printed and the read goes ahead with an
                    // empty path list.
                    Map<String, Object> attr = MatterCommandUtils.INSTANCE.readFabricInfoAttr();
                    int endpointId = Integer.parseInt(String.valueOf(attr.get("endpointId")));
                    long clusterId = Long.parseLong(String.valueOf(attr.get("clusterId")));
                    long attrId = Long.parseLong(String.valueOf(attr.get("attributeId")));
                    attributesPath.add(ChipAttributePath.newInstance(endpointId, clusterId, attrId));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                MatterClustersOperate.readAttributes(nodeId,
                        attributesPath, false,
                        new IThingDataCallback<NodeState>() {
                            @Override
                            public void onSuccess(NodeState result) {
                                L.d(TAG, "readFabricsAttribute onSuccess: result :" + result);
                                List<Integer> vendorIdList = null;
                                try {
                                    // A null state or endpoint map leaves vendorIdList null, which
                                    // becomes an empty list below and gives a count of 0.
                                    if (result != null && result.getEndpointStates() != null) {
                                        Map<Integer, EndpointState> endpointStateMap = result.getEndpointStates();
                                        for (Integer endpointId : endpointStateMap.keySet()) {
                                            Map<Long, ClusterState> clusterStateMap =
                                                    endpointStateMap.get(endpointId).getClusterStates();
                                            for (Long clusterId : clusterStateMap.keySet()) {
                                                Map<Long, AttributeState> attributeStateMap =
                                                        clusterStateMap.get(clusterId).getAttributeStates();
                                                for (Long attrId : attributeStateMap.keySet()) {
                                                    AttributeState attributeState = attributeStateMap.get(attrId);
                                                    // vendorIdList is reassigned for each attribute
                                                    // visited, so only the last attribute's list is
                                                    // counted.
                                                    vendorIdList = extractVendorIds(attributeState.getValue());
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    L.e(TAG, "readFabricsAttribute exception: " + e.getMessage());
                                }
                                if (vendorIdList == null) {
                                    vendorIdList = new ArrayList<>();
                                }
                                int count = 0;
                                for (Integer vendor : vendorIdList) {
                                    if (vendor == ChipControllerManager.VENDOR_ID) {
                                        count++;
                                    }
                                }
                                L.i(TAG, "readFabricsAttribute vendorId count: "
                                        + count);
                                // Two or more fabrics with this controller's VENDOR_ID set
                                // thingActive. For example, vendor ids [VENDOR_ID, VENDOR_ID,
                                // another] give count 2, and cloudActiveDevice then sends an mDNS
                                // device straight to activateDevice.
                                if (count >= 2) {
                                    connectResult.thingActive = true;
                                }
                                // A successful read always reports an empty message, whether or
                                // not thingActive changed.
                                callback.onResult("");
                            }

                            @Override
                            public void onError(String errorCode, String errorMessage) {
                                String result = "readFabricsAttribute onConnectionFailure"
                                        + "() called with: errorCode = [" + errorCode
                                        + "], error = [" + errorMessage + "]";
                                callback.onResult(result);
                            }
                        }
                );
            }

            @Override
            public void onConnectionFailure(long nodeId, Exception error) {
                String result = "readFabricsAttribute onConnectionFailure(" +
                        ") called with: nodeId = [" + nodeId + "], error = [" + error + "]";
                callback.onResult(result);
            }
        });
    }

    /**
     * Returns an empty list for anything that is not an ArrayList and skips list items that are
     * not fabric descriptor structs, so the result is never null.
     */
    public final List<Integer> extractVendorIds(Object value) {
        ArrayList<Integer> vendorList = new ArrayList<>();
        if (value instanceof ArrayList) {
            for (Object obj : (ArrayList<?>) value) {
                if (obj instanceof ChipStructs.OperationalCredentialsClusterFabricDescriptorStruct) {
                    ChipStructs.OperationalCredentialsClusterFabricDescriptorStruct fabricInfo
                            = (ChipStructs.OperationalCredentialsClusterFabricDescriptorStruct) obj;
                    vendorList.add(fabricInfo.vendorID);
                }
            }
        }
        return vendorList;
    }

    /**
     * Local connection stays disabled from here until the ACL write succeeds; on failure it stays
     * disabled and pairing fails with 3010. The subject list holds the gateway's node id when the
     * gateway is cached and is otherwise empty.
     */
    public final void checkAclForDevice(long nodeId, String gwId) {
        ThingMatterActivatorManager.getInstance().setLocalConnectionEnabled(false);
        ThingMatterDeviceBean matterDeviceBean =
                MatterDeviceCache.getInstance().getMatterDeviceBean(gwId);
        ArrayList<Long> subjectList = new ArrayList<>();
        if (matterDeviceBean != null) {
            subjectList.add(matterDeviceBean.getNodeId());
        }
        MatterClustersOperate.setAclEntries(nodeId, subjectList, new ChipClusters
                .DefaultClusterCallback() {
            @Override
            public void onSuccess() {
                ThingMatterActivatorManager.getInstance().setLocalConnectionEnabled(true);
                L.i("thing_matter_pair ", "Access control ACL success");
            }

            @Override
            public void onError(Exception error) {
                L.i("thing_matter_pair ", "Access control ACL error：" + error.getMessage());
                recordPairFailLog("3010", error.getMessage());
                onPairFailed("3010", error.getMessage());
            }
        });
    }

    /**
     * Sets pair step 4 and picks the activation route in this order. Access type 1, or an mDNS
     * device already thingActive, goes to activateDevice. A Thread device binds through its
     * gateway when gwId is set and otherwise uses activateDevice. A Wi-Fi device not found by mDNS
     * has its activation status checked. All other devices have the token written over Matter.
     */
    public final void cloudActiveDevice(long nodeId) {
        ActivatorStatus.currentStatus = ActivatorStatus.STATUS_CLOUD_ACTIVATING;
        ActivatorStatus.pairStep = "4";
        if (activatorCallback instanceof MatterActivatorExtCallback) {
            ((MatterActivatorExtCallback) activatorCallback).onCommissioningStatusUpdate(4);
        }
        L.i("thing_matter_pair ", "[PAIR_MATTER_ ] current status is: " + ActivatorStatus.STATUS_CLOUD_ACTIVATING);
        // deviceTypeCode is 2 only for mDNS discovery with a type other than ON_NETWORK. For
        // example, mDNS with THREAD gives 2, BLE with WIFI gives 1, and mDNS with ON_NETWORK gives
        // 1.
        int deviceTypeCode = connectResult.discoveryType == ConnectResult.DiscoveryType.MDNS
                && connectResult.typeEnum != MatterDeviceTypeEnum.ON_NETWORK
                ? 2 : 1;
        String gwId = connectResult.gwId;

        L.i(TAG, "cloudActiveDevice discoveryType:" + connectResult.discoveryType
                + " , thingActive: " + connectResult.thingActive
                + ",vid:" + vendorId
                + ",tcas: " + connectResult.containTCAS
                + ",access:" + matterDevice.getAccessType()
                + ",type:" + matterDevice.getDeviceTypeEnum()
                + ",thirdPid:" + matterDevice.getThingProductId()
                + ", gwId :" + gwId);
        if (matterDevice.getAccessType() == 1
                || (connectResult.discoveryType == ConnectResult.DiscoveryType.MDNS && connectResult.thingActive)) {
            activateDevice(connectResult.typeEnum, deviceTypeCode, gwId);
            return;
        } else if (matterDevice.getDeviceTypeEnum() == MatterDeviceTypeEnum.THREAD) {
            L.i("thing_matter_pair ", "Thread device onCommissioningComplete");
            if (!TextUtils.isEmpty(gwId)) {
                activateThreadDevice(gwId,
                        commissioningParams.getSpaceId(),
                        nodeId,
                        connectResult.uuid);
                return;
            }
            activateDevice(connectResult.typeEnum, deviceTypeCode, gwId);
            return;
        } else if (matterDevice.getDeviceTypeEnum() == MatterDeviceTypeEnum.WIFI
                && connectResult.discoveryType != ConnectResult.DiscoveryType.MDNS) {
            String token = commissioningParams.getToken();
            // Reaching here means access type 0, and for such Wi-Fi devices commissionNetwork
            // already wrote the active token, so only the activation status is checked.
            ThingMatterActivatorManager.getInstance().checkDeviceActiveStatus(token);
            return;
        }
        // The remaining cases are access type 0 devices not covered above, for example an mDNS
        // Wi-Fi device that is not thingActive. TokenWriteCallback continues after the write.
        L.i("thing_matter_pair ", "start write token to device");
        String token = commissioningParams.getToken();
        MatterClustersOperate.writeToken(token, nodeId, new TokenWriteCallback(token, this));
    }

    // after complete wifi or thread network config, activator device on cloud
    public final void activateDevice(MatterDeviceTypeEnum typeEnum,
                                     int deviceTypeCode,
                                     String gwId) {
        // vendorId and productId come from onReadCommissioningInfo. Everything activation needs is
        // captured now into a ConnectedDeviceCallbackImpl, which carries it through the connection
        // and endpoint-read callbacks.
        CertifiedUtil.recordStep(TAG, "thirdDevice activation start");
        ActivatorStatus.currentStatus = ActivatorStatus.STATUS_THIRD_ACTIVATING;
        L.i(TAG, "[PAIR_MATTER_ ] current status is: " + ActivatorStatus.STATUS_THIRD_ACTIVATING);
        String vendorIdStr = Integer.toString(vendorId);
        String productIdStr = Integer.toString(productId);
        long spaceId = commissioningParams.getSpaceId();
        int discriminator = setupPayload.discriminator.value;
        long deviceFabricId = matterDevice.getFabricId();
        long deviceNodeId = matterDevice.getNodeId();
        // 获取连接指针
        ThingMatterDeviceConnectManager.INSTANCE
                .getConnectedDevicePointer(deviceFabricId, deviceNodeId,
                        new ConnectedDeviceCallbackImpl(this, typeEnum, vendorIdStr, productIdStr,
                                spaceId, deviceTypeCode, discriminator, gwId));
    }

    /**
     * This does nothing without thread conditions, so pairings that never set threadPairConditions
     * never record a cloud devId.
     */
    public void setCloudNewDeviceDevId(String devId) {
        if (threadPairConditions != null) {
            threadPairConditions.cloudNewDeviceDevId = devId;
        }
    }

    /**
     * activate the thread ble device on the cloud, then send the ble auth keys to it
     *
     * @param homeId   space id of the device owner
     * @param callback result callback
     */
    public final void startThreadBleCommissioning(long homeId, IResultCallback callback) {
        L.i(TAG, "startCommissioningForBleActive: ");
        ThirdMatterActiveRequest request = new ThirdMatterActiveRequest();
        request.activateThreadBle(connectResult.uuid, connectResult.thingProductId, String.valueOf(homeId),
                new IThingDataCallback<ThreadBleActiveBean>() {
                    @Override
                    public void onSuccess(ThreadBleActiveBean bean) {
                        // Recording the new devId first means that, if the BLE auth step below
                        // fails, onPairFailed clears ACL entries and removes this cloud device.
                        setCloudNewDeviceDevId(bean.devId);
                        L.i(TAG, "startThreadBleCommissioning: cloud active success");
                        // The fabric's compressed id, as 16 zero-padded hex digits. For example,
                        // 0x1234 gives "0000000000001234".
                        String fabricEvidence = String.format("%016x",
                                ChipControllerManager.getInstance().getCompressedFabricId(
                                        ChipControllerManager.getInstance().getFabricId()));
                        MatterClustersOperate.sendBleAuth(connectResult.nodeId,
                                bean.localKey, bean.secKey, fabricEvidence,
                                new IThingResultCallback<Boolean>() {
                                    @Override
                                    public void onError(String errorCode, String errorMessage) {
                                        L.e(TAG, "sendBleAuthToDevice onError() called with: "
                                                + "errorCode = [" + errorCode + "],"
                                                + " errorMessage = [" + errorMessage + "]");
                                        // Both failure paths report 5001, with the original code
                                        // and message joined as "code : message".
                                        callback.onError("5001", errorCode + " : " + errorMessage);
                                    }

                                    @Override
                                    public void onSuccess(Boolean unused) {
                                        callback.onSuccess();
                                    }
                                });
                    }

                    @Override
                    public void onError(String errorCode, String error) {
                        L.e(TAG, "onError() called with: errorCode = [" + errorCode + "], errorMessage = [" + error + "]");
                        callback.onError("5001", errorCode + " : " + error);
                    }
                });
    }

    /**
     * Notifies the callback at most once and undoes a cloud activation recorded through
     * setCloudNewDeviceDevId. It then reports the code to MatterSupportManager and always ends
     * with release.
     */
    public void onPairFailed(String code, String msg) {
        if (activatorCallback != null) {
            activatorCallback.onError(code, msg);
            activatorCallback = null;
        }

        String devId = getCloudNewDeviceDevId();
        if (!TextUtils.isEmpty(devId)) {
            if (connectResult != null) {
                // ACL entries on the node are cleared before the cloud device is removed. The
                // devId is then reset so that a repeated failure does not remove it again.
                MatterClustersOperate.clearAclEntries(connectResult.nodeId, null);
            }
            ThingMatterActivatorManager.getInstance().removeDeviceAfterCommissionFail(devId);
            setCloudNewDeviceDevId(null);
        }

        MatterSupportManager.getInstance().sendCommissioningError(code);

        release();
    }

    public final String getCloudNewDeviceDevId() {
        return threadPairConditions != null ? threadPairConditions.cloudNewDeviceDevId : null;
    }

    /**
     * deviceOwnId receives the space id from cloudActiveDevice. Binding goes ahead at once when
     * the gateway is in the Matter device cache. Otherwise the gateway's fabric nodes are fetched
     * first: any non-empty result leads to the bind, and an empty result fails with 3018.
     */
    public final void activateThreadDevice(String gatewayId, long deviceOwnId, long nodeId, String uuid) {

        L.i("thing_matter_pair ", "start thread matter device active. gwId is: " + gatewayId);

        ThingMatterDeviceBean gatewayDevice =
                MatterDeviceCache.getInstance().getMatterDeviceBean(gatewayId);
        if (gatewayDevice != null) {
            L.i("thing_matter_pair ", "get device parent id success node id is: "
                    + gatewayDevice.getNodeId());
            // Call the api provided by the cloud, through the gateway authorization
            ThingMatterActivatorManager.getInstance().bindThreadDeviceToGw(vendorId,
                    getDeviceIdForBindGw(), deviceOwnId, gatewayId,
                    nodeId, uuid, commissioningParams.getTimeOut());
        } else {
            HashSet<String> devIds = new HashSet<>();
            devIds.add(gatewayId);
            FabricInfoManager.getInstance().fetchFabricNodes(devIds,
                    new IThingDataCallback<ArrayList<DeviceNodeBean>>() {
                        @Override
                        public void onError(String errorCode, String errorMessage) {
                            L.i("thing_matter_pair ", "get device parent id fail " + errorMessage);
                            recordPairFailLog(errorCode, errorMessage);
                            onPairFailed(errorCode, errorMessage);
                        }

                        @Override
                        public void onSuccess(ArrayList<DeviceNodeBean> result) {
                            if (result.size() == 0) {
                                L.i("thing_matter_pair ", "get gateway device node id fail ");
                                onPairFailed("3018", "fetch gateway nodeId failed");
                            } else {
                                ThingMatterActivatorManager.getInstance().bindThreadDeviceToGw(vendorId,
                                        getDeviceIdForBindGw(), deviceOwnId, gatewayId,
                                        nodeId, uuid, commissioningParams.getTimeOut());
                            }
                        }
                    });
        }
    }

    /**
     * Access type 1 reads the given endpoint and continues in EndpointReadCallback. Other devices
     * are activated through ThingMatterActivatorManager, first fetching the product id from the
     * cloud when the bean has none. A missing or failed product id lookup removes the device node
     * and fails with 3062.
     */
    public final void activateByAccessType(MatterClustersOperate.EndpointInfo endpointInfo,
                                           MatterDeviceTypeEnum deviceType,
                                           long nodeId,
                                           String uuid,
                                           String productId,
                                           long spaceId,
                                           int activationType,
                                           int discriminator,
                                           String gwId,
                                           long endpointId,
                                           long clusterId) {

        // The device type is converted once and used both as the endpoint read's type code and as
        // the cloud device type.
        int esCloudDeviceType = MatterClustersOperate.toDeviceTypeCode(deviceType);
        if (matterDevice.getAccessType() == 1) {
            MatterClustersOperate.readEndpoint(
                    endpointId, clusterId, nodeId,
                    esCloudDeviceType,
                    new EndpointReadCallback(this, endpointInfo, uuid, productId,
                            nodeId, spaceId, esCloudDeviceType, activationType, discriminator, gwId)
            );
        } else {
            if (TextUtils.isEmpty(matterDevice.getThingProductId())) {
                new ThirdMatterActiveRequest().fetchThirdProductId(matterDevice.getMatterDevUuid(),
                        new IThingDataCallback<String>() {
                            @Override
                            public void onSuccess(String result) {
                                L.i("thing_matter_pair ", "getThingThirdProductInfo thirdPid: " + result);
                                if (TextUtils.isEmpty(result)) {
                                    MatterClustersOperate.removeDeviceNode(nodeId);
                                    ThingCommissionMatterDevice.this.onPairFailed("3062",
                                            "getThingThirdProductInfo thirdPid is null ");
                                    return;
                                }
                                // The fetched product id is stored on matterDevice before
                                // activateThirdMatterDevice receives that bean.
                                matterDevice.setThingProductId(result);
                                ThingMatterActivatorManager.getInstance()
                                        .activateThirdMatterDevice(spaceId,
                                                esCloudDeviceType,
                                                endpointInfo,
                                                activationType,
                                                productId,
                                                uuid,
                                                discriminator,
                                                matterDevice,
                                                nodeId,
                                                gwId);
                            }
                            @Override
                            public void onError(String errorCode, String error) {
                                L.e("thing_matter_pair ", "getThingThirdProductInfo error: " + errorCode + " " + error);
                                MatterClustersOperate.removeDeviceNode(nodeId);
                                onPairFailed("3062", errorCode);
                            }
                        });
            } else {
                ThingMatterActivatorManager.getInstance()
                        .activateThirdMatterDevice(spaceId,
                                esCloudDeviceType,
                                endpointInfo,
                                activationType,
                                productId,
                                uuid,
                                discriminator,
                                matterDevice,
                                nodeId,
                                gwId);
            }
        }
    }

    /**
     * An empty gwId fails the whole pairing directly and never calls the callback; callers in this
     * class pass only a non-empty gwId. Every other failure reaches the callback with 3054, and
     * the message differs for each check.
     */
    public final void queryDatasetAndCommission(String gwId,
                                                IThingDataCallback<ThreadNetworkInfoBean> callback) {
        L.i(TAG, "queryDatasetAndCommissioningThreadDevice: gwId : " + gwId);
        if (TextUtils.isEmpty(gwId)) {
            onPairFailed("3054", "gwId is empty");
            return;
        }
        DatasetManagerInstance datasetManager = DatasetManagerInstance.INSTANCE;
        datasetManager.queryDataset(gwId, new IThingDataCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // The response must wrap the network info in a data object. A missing data object,
                // a bean that fails to parse or an empty dataSet each end in an error.
                JSONObject jsonObject = JSON.parseObject(result);
                JSONObject data = jsonObject.getJSONObject("data");
                if (data == null) {
                    L.e(TAG, "【queryDataset】 data is empty");
                    callback.onError("3054", "The dataSet does not exist1");
                    return;
                }
                ThreadNetworkInfoBean threadNetworkInfo = JSON.parseObject(data.toJSONString(), ThreadNetworkInfoBean.class);
                if (threadNetworkInfo == null) {
                    L.e(TAG, "【queryDataset】 dataSet is empty");
                    callback.onError("3054", "The dataSet does not exist2");
                    return;
                }
                L.d(TAG, " threadNetworkInfo received, devId is： " + gwId);
                if (TextUtils.isEmpty(threadNetworkInfo.getDataSet())) {
                    L.e(TAG, " dataSet is empty");
                    callback.onError("3054", "The dataSet does not exist3");
                } else {
                    callback.onSuccess(threadNetworkInfo);
                }
            }
            @Override
            public void onError(String errorCode, String error) {
                L.e("thing_matter_pair ", "gateway dataSet does not exist:" + gwId);
                callback.onError("3054", "The dataSet does not exist");
            }
        });
    }

    public final String getDeviceIdForBindGw() {
        return threadPairConditions != null ? threadPairConditions.getDeviceIdForBindGw() : null;
    }


    /**
     * Low-power products are disconnected and only have their fabric nodes requested. Other
     * products are filled into FabricInfoManager and get node-ready and ACL handling once online.
     * Gateways also have their dataset saved, whatever their power class.
     */
    public final void saveActiveDevice(DeviceBean deviceBean, ThingMatterDeviceBean matterDevice) {
        long nodeId = matterDevice.getNodeId();
        String productId = deviceBean.getProductId();
        String devId = deviceBean.getDevId();
        ModuleBusiness moduleBusiness = ModuleBusiness.INSTANCE;
        if (moduleBusiness.isLowPower(productId)) {
            L.i("thing_matter_pair ", "low power device, do not save active device info");
            ThingMatterDeviceConnectManager.INSTANCE.disconnect(devId);
            FabricInfoManager.getInstance().requestFabricNodes(devId);
        } else {
            L.i("thing_matter_pair ", "save active device info, and write fabric name and acl");
            FabricInfoManager.getInstance().fillAndConnectDevice(deviceBean, matterDevice);
            writeFabricNameAndAcl(deviceBean, nodeId);
        }

        // 如果是网关设备，缓存网关的 dataset 信息
        if (moduleBusiness.isThingGateway(deviceBean)) {
            DatasetManagerInstance.INSTANCE.saveDataset(devId);
        }
    }

    /**
     * write fabric name and ACL once the device is online
     *
     * @param deviceBean active deviceBean
     * @param nodeId     device nodeID
     */
    public static void writeFabricNameAndAcl(DeviceBean deviceBean, long nodeId) {
        L.d(TAG, "writeFabricNameAndACL");
        ThingMatterDeviceConnectManager matterDeviceConnectManager = ThingMatterDeviceConnectManager.INSTANCE;
        if (matterDeviceConnectManager.isOnline(deviceBean.devId)) {
            MatterCommissionSession.getInstance().notifyNodeReady(nodeId);
            if (deviceBean.isTripartiteMatter()) {
                FabricInfoManager.getInstance().writeAccessControlList(deviceBean.devId, null);
            }
        } else {
            matterDeviceConnectManager.registerMatterOnlineListener(new MatterOnlineListener() {
                @Override
                public void onChange(String devId, boolean isOnline) {
                    // Other devices coming online are ignored, and the listener stays registered
                    // until this devId reports online.
                    if (isOnline && TextUtils.equals(devId, deviceBean.devId)) {
                        MatterCommissionSession.getInstance().notifyNodeReady(nodeId);
                        if (deviceBean.isTripartiteMatter()) {
                            FabricInfoManager.getInstance().writeAccessControlList(deviceBean.devId, null);
                        }
                        ThingMatterDeviceConnectManager.INSTANCE.unregisterMatterOnlineListener(this);
                    }
                }
            });
        }
    }

    /**
     * Both log methods do nothing before commissionDevice has built matterDevice, for example
     * after the constructor failed or the discovery result was rejected.
     */
    public final void recordPairSuccessLog() {
        if (matterDevice == null) {
            return;
        }
        RecordPairLog recordPairLog = RecordPairLog.INSTANCE;
        recordPairLog.deviceKind = matterDevice.getDeviceTypeEnum().name();
        recordPairLog.isThingDevice = matterDevice.isThingMatter();
        recordPairLog.recordPairSuccessLog();
    }

    public final void recordPairFailLog(String code, String msg) {
        if (matterDevice == null) {
            return;
        }
        RecordPairLog recordPairLog = RecordPairLog.INSTANCE;
        recordPairLog.deviceKind = matterDevice.getDeviceTypeEnum().name();
        recordPairLog.isThingDevice = matterDevice.isThingMatter();
        recordPairLog.recordPairFailLog(code, msg);
    }
}
