/*
 * Drives Matter and Thread device activation through one shared instance and reports outcomes to a
 * single IMatterActivatorListener. Thread sub-devices are paired by sending a JSON request to a
 * gateway over LAN, with an MQTT fallback in sendNormalControl. A gateway sub-device activator
 * then runs, and the device whose uuid matches is reported. Third-party Matter devices are
 * activated in the cloud, queried, and announced to their gateways through notifyGatewayBindDevice
 * and sendBindNotification. The activator, status checker, listener and local-connection flag are
 * instance state shared by these flows, and ActivatorStatus.currentStatus is set as they advance.
 */
package com.calverex.sdk.matterlib;

import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.RequiresApi;

import chip.devicecontroller.ChipDeviceController;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.core.PluginManager;
import com.calverex.sdk.matter.api.IMatterActivatorListener;
import com.calverex.sdk.matter.business.DatasetManagerInstance;
import com.calverex.sdk.matter.business.ModuleBusiness;
import com.calverex.sdk.matter.clusters.MatterClustersOperate;
import com.calverex.sdk.matter.control.ThingMatterController;
import com.calverex.sdk.matter.presenter.FabricInfoManager;
import com.calverex.sdk.matter.presenter.ThingMatterDeviceConnectManager;
import com.calverex.sdk.matter.presenter.ThingMatterMultipleFabricDevice;
import com.calverex.sdk.matter.presenter.pipeline.MatterCommandUtils;
import com.calverex.sdk.matter.util.CertifiedUtil;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.common.utils.MainThreadPoster;
import com.calverex.smart.android.hardware.bean.HgwBean;
import com.calverex.smart.home.sdk.api.IThingDeviceActivator;
import com.calverex.smart.home.sdk.builder.ThingGwSubDevActivatorBuilder;
import com.calverex.smart.interior.api.IThingDeviceActivatorPlugin;
import com.calverex.smart.interior.api.IThingDevicePlugin;
import com.calverex.smart.interior.api.IThingHardwarePlugin;
import com.calverex.smart.interior.device.bean.CommunicationEnum;
import com.calverex.smart.interior.device.bean.DeviceRespBean;
import com.calverex.sdk.hardware.enums.FrameTypeEnum;
import com.calverex.smart.interior.hardware.IThingHardwareResultCallback;
import com.calverex.smart.interior.hardware.ThingLocalNormalControlBean;
import com.calverex.smart.interior.hardware.builder.ThingQueryInfoBuilder;
import com.calverex.smart.sdk.api.IResultCallback;
import com.calverex.smart.sdk.api.IThingActivator;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.api.IThingDevActivatorListener;
import com.calverex.smart.sdk.api.IThingSmartActivatorListener;
import com.calverex.smart.sdk.bean.DeviceBean;
import com.calverex.smart.sdk.bean.ThingMatterDeviceBean;
import com.calverex.smart.sdk.bean.ThirdMatterActiveBean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One shared instance comes from the holder class below; the constructor is public as well, so
 * separately created instances keep their own fields.
 */
@RequiresApi
public final class ThingMatterActivatorManager {

    /**
     * Also used by BindDeviceNotificationCallback, so both classes log under one tag.
     */
    public static final String LOG_TAG = "thing_matter ThingMatterActivatorManager";

    /**
     * Replaced by each checkDeviceActiveStatus run, and stopped and destroyed by release.
     */
    public CheckDevActiveStatusImpl statusChecker;
    /**
     * 60 * 1000 = 60000 ms, the time limit handed to each CheckDevActiveStatusImpl.
     */
    public final long timeoutMillis = 60 * 1000L;
    /**
     * Holds the gateway Thread sub-device activator last built by startGwThreadSubDevActivator.
     * Each call stops and replaces it, so the one held here is the only one running.
     */
    public IThingActivator activator;
    /**
     * Every use of this field checks for null, so with no listener set, outcomes are only logged.
     */
    public IMatterActivatorListener listener;
    /**
     * Read by notifyGatewayBindDevice: true sends the bind notification directly, while false
     * first connects to the device and lets BindDeviceNotificationCallback add the gateway nodes.
     */
    public boolean localConnectionEnabled = false;

    public ThingMatterActivatorManager() {
    }

    /**
     * The holder idiom creates the instance on first call, and JVM class initialization makes that
     * creation happen once, even across threads.
     */
    public static ThingMatterActivatorManager getInstance() {
        return InstanceHolder.instance;
    }

    public static final class InstanceHolder {
        public static final ThingMatterActivatorManager instance = new ThingMatterActivatorManager();
    }

    /**
     * Stops and destroys the current activator and status checker and drops the listener; the
     * activator and checker fields keep their references afterwards.
     */
    public void release() {
        if (this.activator != null) {
            this.activator.stop();
            this.activator.onDestroy();
        }
        if (this.statusChecker != null) {
            this.statusChecker.stop();
            this.statusChecker.onDestroy();
        }
        if (this.listener != null) {
            this.listener = null;
        }
    }

    /**
     * Builds the gateway request in the shape {reqType, data}, which the MQTT fallback in
     * sendNormalControl relies on when it reads the nested data object. With an empty uuid or
     * gwId, a thread_network_params_req is sent at once. Otherwise requestThreadNetworkParams
     * first checks the gateway and binds the BLE device, and only then is
     * bind_thread_ble_notification sent.
     */
    public void bindThreadDeviceToGw(int vendorId, String gwId, long uniDeviceId,
                                     String matterNodeId, long spaceNodeId, String uuid, long timeout) {
        long localFabricId = ChipControllerManager.getInstance().getFabricId();
        long adminNodeId = ChipControllerManager.getInstance().getAdminNodeId();
        long compressedFabricId = ChipControllerManager.getInstance().getCompressedFabricId(localFabricId);
        // Unpadded base-16 string, e.g. admin node 255 gives "ff".
        String adminNode = Long.toString(adminNodeId, 16);
        L.i(LOG_TAG, "compressedFabricId is :" + compressedFabricId);
        // Long.toHexString treats the value as unsigned, so a negative compressed fabric id gives
        // 16 hex digits.
        final String compressedFabricIdHexStr = Long.toHexString(compressedFabricId);
        // Zero-padded to 16 hex digits, e.g. spaceNodeId 26 gives "000000000000001a".
        String matterNodeIdHex = String.format("%016x", spaceNodeId);
        // Checked after the ids are read and before any request is built; with no device instance
        // the flow ends with 3006.
        if (ModuleBusiness.INSTANCE.getThingDeviceInstance() == null) {
            if (this.listener != null) {
                this.listener.onError("3006", "IThingDeviceListManager is empty");
            }
            return;
        }
        // uuid decides the path later in activateThreadSubDevice: an empty uuid leads to
        // searchThreadSubDevice, while a set uuid with an empty gwId sends this request through
        // sendNormalControl and then waits for that uuid.
        if (TextUtils.isEmpty(uuid) || TextUtils.isEmpty(gwId)) {
            JSONObject data = new JSONObject();
            JSONObject dataJSON = new JSONObject();
            data.put("nodeId", matterNodeIdHex);
            data.put("fabricId", compressedFabricIdHexStr);
            data.put("adminNode", adminNode);
            dataJSON.put("reqType", "thread_network_params_req");
            dataJSON.put("data", data);
            L.i("thing_matter_pair ", "[Thread sub device ] thread_network_params_req data: " + data.toJSONString());
            activateThreadSubDevice(dataJSON, "thread_network_params_req", matterNodeId, timeout, uuid);
        } else {
            JSONObject data = new JSONObject();
            JSONObject dataJSON = new JSONObject();
            data.put("command", "bind_thread_ble_notification");
            data.put("compressedFabricId", compressedFabricIdHexStr);
            data.put("devUUID", uuid);
            data.put("matterNodeId", matterNodeIdHex);
            // Holds the admin node id as a number, unlike the hex node ids beside it.
            data.put("spaceNodeId", adminNodeId);
            data.put("seq", MatterCommandUtils.getSeqString(gwId));
            data.put("vendorId", vendorId);
            dataJSON.put("reqType", "matter_command");
            dataJSON.put("data", data);
            L.i(LOG_TAG, "[Thread sub device ] ---------bindThreadDeviceToGw------- ");
            // Failures reach the listener with the code from requestThreadNetworkParams, e.g. 3016
            // when the gateway query fails.
            requestThreadNetworkParams(uniDeviceId, matterNodeId, matterNodeIdHex, gwId, uuid, new IThingDataCallback<Boolean>() {
                @Override
                public void onError(String errorCode, String errorMsg) {
                    L.e(LOG_TAG, "onError() called with: errorCode = [" + errorCode + "], errorMessage = [" + errorMsg + "]");
                    if (listener != null) {
                        listener.onError(errorCode, errorMsg);
                    }
                }

                @Override
                public void onSuccess(Boolean aBoolean) {
                    L.i("thing_matter_pair ", "[Thread sub device ] matter_command data: " + data.toJSONString());
                    // data and dataJSON are not changed after being built, so the closure sends
                    // the same command that was logged.
                    activateThreadSubDevice(dataJSON, "matter_command", matterNodeId, timeout, uuid);
                }
            });
        }
    }

    /**
     * Fire-and-forget: both callbacks only log, and nothing reaches the listener.
     */
    public void removeDeviceAfterCommissionFail(String devId) {
        IThingDevicePlugin thingDevicePlugin = PluginManager.service(IThingDevicePlugin.class);
        L.i("thing_matter_pair ", "[PAIR_MATTER_ ] removeDeviceAfterCommissionFail devId: " + devId);
        thingDevicePlugin.newDeviceInstance(devId).removeDevice(new IResultCallback() {
            @Override
            public void onError(String errorCode, String errorMsg) {
                L.i("thing_matter_pair ", "[PAIR_MATTER_ ] removeDeviceAfterCommissionFail devId: " + devId);
            }

            @Override
            public void onSuccess() {
                L.e("thing_matter_pair ", "removeDeviceAfterCommissionFail onError: ");
            }
        });
    }

    /**
     * Activates the device in the cloud with the pairing data, then marks it controllable,
     * registers it with FabricInfoManager, tells its gateways, and queries the new device so it
     * can be reported. The request uses the node id of matterDevice; the matterNodeId argument is
     * only used to release the node when activation fails.
     */
    public void activateThirdMatterDevice(
            long uniDeviceId,
            final int source,
            final MatterClustersOperate.DeviceInfo pairingParam,
            int vendorId,
            String deviceToken,
            String deviceUUID,
            int pid,
            ThingMatterDeviceBean matterDevice,
            long matterNodeId,
            String subDeviceThirdProductId) {
        L.i("thing_matter_pair ", "third matter device active start");
        ThirdMatterActiveRequest thirdMatterRequest = new ThirdMatterActiveRequest();
        thirdMatterRequest.activeThirdMatterDevice(
                uniDeviceId,
                source,
                pairingParam.activeData,
                pairingParam.activeExtra,
                vendorId,
                matterDevice.getThingProductId(),
                deviceUUID,
                deviceToken,
                pid,
                matterDevice.getNodeId(),
                "",
                new IThingDataCallback<ThirdMatterActiveBean>() {
                    @Override
                    public void onSuccess(ThirdMatterActiveBean thirdMatterActiveBean) {
                        CertifiedUtil.addLog(
                                LOG_TAG,
                                "thirdDevice 激活 success");
                        String devId = thirdMatterActiveBean.devId;
                        CertifiedUtil.printLog();
                        L.i(LOG_TAG, "third matter device active success " + devId);
                        // devId and control are set before FabricInfoManager gets the bean, so it
                        // registers the device with its cloud id.
                        matterDevice.setDevId(devId);
                        matterDevice.setControl(true);
                        FabricInfoManager.getInstance().addAndConnectDevice(matterDevice);
                        // Runs before the query and returns no result, so a gateway notification
                        // that is skipped or fails does not change the outcome reported below.
                        notifyGatewayBindDevice(matterDevice, pairingParam.powerSourceFeature, vendorId, subDeviceThirdProductId, source);
                        IThingDevicePlugin thingDeviceInstance = PluginManager.service(IThingDevicePlugin.class);
                        // Set before the query; a query error leaves it at STATUS_ACTIVATING.
                        ActivatorStatus.currentStatus = ActivatorStatus.STATUS_ACTIVATING;
                        L.i("thing_matter_pair ", "[PAIR_MATTER_ ] current activator status is: " + ActivatorStatus.currentStatus);
                        thingDeviceInstance.getThingSmartDeviceInstance().queryDev(uniDeviceId, devId, new IThingDataCallback<DeviceBean>() {
                            @Override
                            public void onSuccess(DeviceBean deviceBean) {
                                L.i("thing_matter_pair ", "[PAIR_MATTER_ ] third matter device query device success: " + devId);
                                ActivatorStatus.currentStatus = ActivatorStatus.STATUS_SUCCESS;
                                if (listener != null) {
                                    listener.onActivatorSuccess(deviceBean);
                                }
                            }

                            @Override
                            public void onError(String errorCode, String errorMsg) {
                                // The service error code is replaced by 3016, and the error is
                                // reported only when a listener is set.
                                if (listener != null) {
                                    L.i("thing_matter_pair ", "third matter device query device onError: " + devId);
                                    listener.onError("3016", "Device query failed");
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(String errorCode, String errorMsg) {
                        // The node is released whether or not a listener is still set.
                        MatterClustersOperate.releaseDevice(matterNodeId);
                        if (listener != null) {
                            L.e(LOG_TAG, "third matter device active fail errorCode:" + errorCode + ",msg:" + errorMsg);
                            listener.onError("3017", "Device active failed");
                        }
                    }
                });
    }

    /**
     * Queries the device, then tries a BLE connection for 15 * 1000 = 15000 ms. The listener gets
     * onActivatorSuccess whatever the BLE result is, while a failed query is reported as 3016.
     */
    public void queryThreadDeviceDetail(long homeId, String devId) {
        IThingDevicePlugin thingDevicePlugin = PluginManager.service(IThingDevicePlugin.class);
        thingDevicePlugin.getThingSmartDeviceInstance().queryDev(homeId, devId, new IThingDataCallback<DeviceBean>() {
            @Override
            public void onSuccess(DeviceBean deviceBean) {
                L.i("thing_matter_pair ", "[PAIR_MATTER_ ] threadBleDeviceActiveDetail " + devId);
                MatterSupportManager.getInstance().connectBle(devId, 15 * 1000L, new BleCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean aBoolean) {
                        L.i("thing_matter_pair ", "onResult: ble status : " + aBoolean);
                        if (listener != null) {
                            listener.onActivatorSuccess(deviceBean);
                        }
                    }
                });
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                if (listener != null) {
                    L.e("thing_matter_pair ", "threadBleDeviceActiveDetail device onError: " + devId);
                    listener.onError("3016", "Device query failed");
                }
            }
        });
    }

    /**
     * Confirms the gateway exists with a device query, then asks the cloud to bind the BLE device
     * to it. The bind result passes to callback unchanged; a failed gateway query becomes 3016 and
     * the bind is not attempted.
     */
    public final void requestThreadNetworkParams(long uniDeviceId, String matterNodeId, String matterNodeIdHex, String gwId,
                                                 String devUUID, IThingDataCallback<Boolean> callback) {
        IThingDevicePlugin thingDevicePlugin = PluginManager.service(IThingDevicePlugin.class);
        thingDevicePlugin.getThingSmartDeviceInstance().queryDev(uniDeviceId, gwId, new IThingDataCallback<DeviceBean>() {
            @Override
            public void onSuccess(DeviceBean deviceBean) {
                L.i("thing_matter_pair ", "[PAIR_MATTER_ ] threadBleDeviceActiveDetail " + gwId);
                ThirdMatterActiveRequest request = new ThirdMatterActiveRequest();
                request.bindThreadBleDevice(gwId, devUUID, matterNodeIdHex, matterNodeId, new IThingDataCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        callback.onSuccess(aBoolean);
                    }

                    @Override
                    public void onError(String errorCode, String errorMsg) {
                        callback.onError(errorCode, errorMsg);
                    }
                });
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                L.e("thing_matter_pair ", "threadBleDeviceActiveDetail device onError: " + gwId);
                callback.onError("3016", "Device query failed");
            }
        });
    }


    /**
     * Builds one payload and publishes it to each listed gateway that is Matter-online or
     * local-online. Offline gateways are skipped with a log line only.
     */
    public static void sendBindNotification(
            Pair<String, Integer> ipAndPort,
            String compressedFabricIdHex,
            long requireMTTV2PowerSources,
            long matterNodeId,
            Set<String> gatewayDeviceIds,
            int source,
            int protocolType) {
        JSONObject data = new JSONObject();
        data.put("command", "thing_bind_notification");
        data.put("compressedFabricId", compressedFabricIdHex);
        // Converted to hex by ByteUtils here, unlike the compressed fabric id, which callers
        // already pass as hex.
        data.put("matterNodeId", ByteUtils.longToHexString(matterNodeId));
        data.put("powerSourceFeature", requireMTTV2PowerSources);
        data.put("protocolType", protocolType);
        data.put("ip", ipAndPort.first);
        data.put("port", ipAndPort.second);
        data.put("source", source);
        // 1 only for a single gateway, e.g. {gwA} gives 1 and {gwA, gwB} gives 0; the count covers
        // the whole set, online or not.
        data.put("only_you", gatewayDeviceIds.size() == 1 ? 1 : 0);
        // Both LAN and MQTT modules are offered to publishCommand; the list is built once and
        // shared by every gateway.
        List<DeviceRespBean.CommunicationModuleT> communicationModuleTList = new ArrayList<>();
        DeviceRespBean.CommunicationModuleT lanModule = new DeviceRespBean.CommunicationModuleT();
        lanModule.setType(CommunicationEnum.LAN.getType());
        communicationModuleTList.add(lanModule);
        DeviceRespBean.CommunicationModuleT mqttModule = new DeviceRespBean.CommunicationModuleT();
        mqttModule.setType(CommunicationEnum.MQTT.getType());
        communicationModuleTList.add(mqttModule);
        for (String gatewayDeviceId : gatewayDeviceIds) {
            L.d(LOG_TAG, "sendBindNotification data: " + data + " gatewayDeviceId: " + gatewayDeviceId);
            ModuleBusiness moduleBusiness = ModuleBusiness.INSTANCE;
            // A gateway counts as reachable if either check passes.
            boolean isLocalOnline = moduleBusiness.isMatterOnline(gatewayDeviceId) || moduleBusiness.isLocalOnline(gatewayDeviceId);
            if (isLocalOnline) {
                L.i(LOG_TAG, gatewayDeviceId + " is online, can send command.");
                ThingMatterMultipleFabricDevice device = new ThingMatterMultipleFabricDevice(gatewayDeviceId);
                // Publish results are only logged; no caller learns whether any gateway received
                // the command.
                device.publishCommand("matter_command", data, communicationModuleTList, new IThingDataCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        L.i(LOG_TAG, "sendBindNotification onSuccess: " + result);
                    }

                    @Override
                    public void onError(String errorCode, String errorMsg) {
                        L.w(LOG_TAG, "sendBindNotification onError code: " + errorCode + " error: " + errorMsg);
                    }
                });
            } else {
                L.i(LOG_TAG, gatewayDeviceId + " is not local online or matter online");
            }
        }
    }

    /**
     * Looks up the gateway's cached device record and fails with 3019 if there is none. An empty
     * uuid hands over to searchThreadSubDevice, which learns the uuid from the gateway. Otherwise
     * the request goes through sendNormalControl and, once it is accepted, a sub-device activator
     * runs and only the device with this uuid is reported.
     */
    public final void activateThreadSubDevice(JSONObject data, String reqType,
                                              String gwId,
                                              long timeout, String uuid) {
        ModuleBusiness moduleBusiness = ModuleBusiness.INSTANCE;
        DeviceRespBean deviceRespBean = moduleBusiness.getDeviceRespBean(gwId);
        if (deviceRespBean != null) {
            if (TextUtils.isEmpty(uuid)) {
                L.i(LOG_TAG, "[Thread sub device ] uuid is empty , activator device.");
                searchThreadSubDevice(gwId, timeout, data, deviceRespBean);
            } else { // Send the request to the gateway, then wait for the sub-device.
                // Uses the LAN extended-stream frame type; sendNormalControl falls back to MQTT if
                // the LAN send fails.
                sendNormalControl(deviceRespBean, reqType, data, FrameTypeEnum.FRM_LAN_EXT_STREAM.getType(), new IResultCallback() {
                    @Override
                    public void onError(String errorCode, String errorMessage) {
                        L.i(LOG_TAG, "[Thread sub device ] thread_network_params_req error " + errorMessage);
                        if (listener != null) {
                            listener.onError(errorCode, errorMessage);
                        }
                    }

                    @Override
                    public void onSuccess() {
                        L.i(LOG_TAG, "[Thread sub device ]  success start loop reqType: " + reqType);
                        // Set only after the gateway has accepted the request.
                        ActivatorStatus.currentStatus = ActivatorStatus.STATUS_ACTIVATING;
                        L.i(LOG_TAG, "[PAIR_MATTER_ ] current activator status is: " + ActivatorStatus.currentStatus);
                        startGwThreadSubDevActivator(gwId, timeout, new IThingSmartActivatorListener() {
                            @Override
                            public void onError(String errorCode, String errorMsg) {
                                L.e("thing_matter_pair ", "[Thread sub device ] activator fail： " + errorMsg);
                                if (listener != null) {
                                    listener.onError(errorCode, errorMsg);
                                }
                            }

                            @Override
                            public void onStep(String step, Object data) {
                                L.i("thing_matter_pair ", "[Thread sub device ] activator onStep： " + step);
                            }

                            // The wrapper in startGwThreadSubDevActivator shuts the activator down
                            // after forwarding a device, and a device with another uuid is not
                            // reported.
                            @Override
                            public void onActiveSuccess(DeviceBean devResp) {
                                L.i("thing_matter_pair ", "[PAIR_MATTER_ ] activatorThreadDevice success "
                                        + devResp.getDevId() + " uuid：" + uuid + " device uuid：" + devResp.getUuid());
                                if (TextUtils.equals(uuid, devResp.getUuid())) { // Only report the device whose uuid matches.
                                    ActivatorStatus.currentStatus = ActivatorStatus.STATUS_SUCCESS;
                                    if (listener != null) {
                                        listener.onActivatorSuccess(devResp);
                                    }
                                }
                            }
                        });
                    }
                });
            }
        } else {
            if (listener != null)
                listener.onError("3019", "Gateway does not exist or LAN is not online");
        }
    }

    /**
     * Finds the sub-device when its uuid is not known in advance. An activator starts collecting
     * reported sub-devices, then the gateway is queried with data and answers with the uuid. That
     * uuid is matched against the devices already collected or, if none has arrived yet, against
     * those reported by a new activator.
     */
    public final void searchThreadSubDevice(String gwId, long timeout, JSONObject data, DeviceRespBean deviceRespBean) {
        // Filled by the activator callback and read when the gateway reply arrives.
        List<DeviceBean> subDeviceList = new ArrayList<>();
        ModuleBusiness moduleBusiness = ModuleBusiness.INSTANCE;
        HgwBean hgwBean = moduleBusiness.getCacheHgwBeanByDevId(gwId);
        if (hgwBean == null) {
            if (listener != null) {
                L.w("thing_matter_pair ", "Gateway does not exist or LAN is not online");
                listener.onError("3019", "Gateway does not exist or LAN is not online");
            }
            return;
        }

        // Started before the query so that a sub-device reported while the query is in flight is
        // still collected.
        startGwThreadSubDevActivator(gwId, timeout, new IThingSmartActivatorListener() {
            @Override
            public void onError(String errorCode, String errorMsg) {
                if (listener != null) {
                    L.e("thing_matter_pair ", "[Thread sub device ] found device fail： " + errorMsg);
                    listener.onError(errorCode, errorMsg);
                }
            }

            @Override
            public void onStep(String step, Object data) {
                L.i("thing_matter_pair ", "[Thread sub device ] found device onStep： " + step);
            }

            @Override
            public void onActiveSuccess(DeviceBean devResp) {
                L.i("thing_matter_pair ", "[PAIR_MATTER_ ] Thread subDevice found success " + devResp.getDevId());
                subDeviceList.add(devResp);
            }
        });

        // The gateway's version from the cached record is sent as lpv, together with the gateway's
        // local key.
        String version = hgwBean.getVersion();
        PluginManager.service(IThingHardwarePlugin.class)
                .getHardwareBusinessInstance()
                .getFrameTypeQueryManager()
                .newHardwareQueryInstance(new ThingQueryInfoBuilder().setMatter(true)
                        .setDeviceId(gwId)
                        .setData(data)
                        .setLocalKey(deviceRespBean.getLocalKey())
                        .setLpv(version)
                        .setFrameType(FrameTypeEnum.FRM_LAN_EXT_STREAM.getType())
                        .setResultCallback(new IThingHardwareResultCallback() {
                            @Override
                            public void onError(String errorCode, String errorMessage) {
                                L.i("thing_matter_pair ", "[Thread sub device ] thread_network_params_req error " + errorMessage);
                                // Any query error is reported as 3006, with the message kept.
                                if (listener != null)
                                    listener.onError("3006", errorMessage);
                            }

                            @Override
                            public void onSuccess(boolean isSuccess, byte[] data) {
                                L.i("thing_matter_pair ", "getDeviceLocalFirmwareInfo success ");
                                // An empty or missing reply ends here without notifying the
                                // listener.
                                if (data == null || data.length == 0) return;
                                String dataString = new String(data);
                                L.i(LOG_TAG, "registerDevResponseListener data :" + dataString);
                                com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(dataString);
                                // A reply with no uuid key gives null, which TextUtils.equals
                                // matches only against a device whose uuid is also null.
                                String uuid = jsonObject.getString("uuid");
                                if (subDeviceList.isEmpty()) { // The uuid arrived before the sub-device was reported.
                                    L.i(LOG_TAG, "The uuid has arrived and has not listened to the addition of sub-device");
                                    // A second activator is started in place of the first, which it
                                    // stops; matching is then done on each device it reports.
                                    startGwThreadSubDevActivator(gwId, timeout, new IThingSmartActivatorListener() {
                                        @Override
                                        public void onError(String errorCode, String errorMsg) {
                                            if (listener != null) {
                                                L.e("thing_matter_pair ", "[Thread sub device ] found device fail： " + errorMsg);
                                                listener.onError(errorCode, errorMsg);
                                            }
                                        }

                                        @Override
                                        public void onStep(String step, Object data) {
                                            L.i("thing_matter_pair ", "[Thread sub device ] found device onStep： " + step);
                                        }

                                        @Override
                                        public void onActiveSuccess(DeviceBean devResp) {
                                            L.i("thing_matter_pair ", "[PAIR_MATTER_ ] Thread subDevice found success "
                                                    + devResp.getDevId() + " device uuid：" + devResp.getUuid());
                                            if (TextUtils.equals(uuid, devResp.getUuid())) { // Only report the device whose uuid matches.
                                                ActivatorStatus.currentStatus = ActivatorStatus.STATUS_SUCCESS;
                                                if (listener != null) {
                                                    listener.onActivatorSuccess(devResp);
                                                }
                                            }
                                        }
                                    });
                                } else { //GW responses uuid when sub device has already been found.
                                    L.i("thing_matter_pair ", " listened to the addition of sub-device");
                                    // Every collected device with the matching uuid is reported,
                                    // so two matching entries give two onActivatorSuccess calls.
                                    for (DeviceBean devResp : subDeviceList) {
                                        L.i("thing_matter_pair ", "[PAIR_MATTER_ ] Thread activator success "
                                                + devResp.getDevId() + " dev uuid: " + devResp.getUuid() + " uuid: " + uuid);
                                        if (TextUtils.equals(uuid, devResp.getUuid())) { // Only report the device whose uuid matches.
                                            ActivatorStatus.currentStatus = ActivatorStatus.STATUS_SUCCESS;
                                            if (listener != null) {
                                                listener.onActivatorSuccess(devResp);
                                            }
                                        }
                                    }
                                }
                            }
                        }))
                .query();
    }

    /**
     * Replaces the listener for all later results; null silences them.
     */
    public void setListener(IMatterActivatorListener listener) {
        this.listener = listener;
    }


    /**
     * Sends the request to the gateway over LAN and, if that fails, publishes the inner data
     * object over MQTT instead. callback gets onSuccess from either path. It gets 3054 when the
     * gateway has no local hardware record or the MQTT publish fails. With no hardware plugin, or
     * with bit 0 of proAbility clear, it returns without calling callback.
     */
    public static void sendNormalControl(DeviceRespBean deviceRespBean, String reqType, JSONObject data, int type, IResultCallback callback) {
        IThingHardwarePlugin hardwarePlugin = PluginManager.service(IThingHardwarePlugin.class);
        if (hardwarePlugin != null) {
            // Looks up the gateway's local record by devId; without one the gateway cannot be
            // reached locally.
            HgwBean hgwBean = hardwarePlugin.getHardwareInstance().getDevId(deviceRespBean.getDevId());
            if (hgwBean == null) {
                L.e("thing_matter ThingMatterActivatorManager", "hgwbean == null");
                if (callback != null) {
                    callback.onError("3054", "device is not local online");
                }
                return;
            }
            // Bit 0 of proAbility must be set: e.g. 0x07 & 0x01 = 1 continues, while 0x06 & 0x01 =
            // 0 returns.
            if ((hgwBean.proAbility & 0x01) == 0) return;

            ThingLocalNormalControlBean normalControlBean = new ThingLocalNormalControlBean();
            normalControlBean.setDevId(deviceRespBean.getDevId())
                    .setData(data)
                    .setLpv(hgwBean.getVersion())
                    .setLocalKey(deviceRespBean.getLocalKey())
                    .setFrameTypeEnum(type);

            hardwarePlugin.getHardwareInstance().normalControl(normalControlBean, new IResultCallback() {
                @Override
                public void onError(String code, String error) {
                    // Only MQTT is offered, so the LAN path that failed is not tried again.
                    List<DeviceRespBean.CommunicationModuleT> communicationModuleTList = new ArrayList<>();
                    DeviceRespBean.CommunicationModuleT mqttModule = new DeviceRespBean.CommunicationModuleT();
                    mqttModule.setType(CommunicationEnum.MQTT.getType());
                    communicationModuleTList.add(mqttModule);

                    // payload is the nested "data" object itself, so these puts also change the
                    // caller's JSON. A request without a command becomes a thread_dataset one; gwId
                    // is set to the gateway devId, and so is seq when the request has none.
                    com.alibaba.fastjson.JSONObject payload = data.getJSONObject("data");
                    payload.putIfAbsent("command", "thread_dataset");
                    payload.put("gwId", deviceRespBean.getDevId());
                    payload.putIfAbsent("seq", deviceRespBean.getDevId());
                    ThingMatterMultipleFabricDevice device = new ThingMatterMultipleFabricDevice(deviceRespBean.getDevId());
                    // reqType is kept, but payload is the inner data object, not the {reqType,
                    // data} wrapper sent over LAN.
                    device.publishCommand(reqType, payload, communicationModuleTList, new IThingDataCallback<String>() {
                        @Override
                        public void onSuccess(String data) {
                            L.i(LOG_TAG, "[MQTT] send notification onSuccess : " + data);
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        }

                        @Override
                        public void onError(String code, String error) {
                            L.w(LOG_TAG, "[MQTT] send notification onError code: " + code + " error: " + error);
                            if (callback != null) {
                                // The publish code is replaced by 3054 and # is appended to the
                                // message, e.g. "timeout" becomes "timeout#".
                                callback.onError("3054", error + "#");
                            }
                        }
                    });
                }

                @Override
                public void onSuccess() {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }
            });
        }

    }

    /**
     * Tells gateways about a newly activated device so they can bind it. It ends with a log line
     * only if there is no main controller, no gateway id, or no known device address. With
     * localConnectionEnabled the notification is sent directly; otherwise the device is connected
     * first, and BindDeviceNotificationCallback adds the gateway nodes before sending it.
     */
    public final void notifyGatewayBindDevice(
            ThingMatterDeviceBean deviceBean, Long requireMTTV2PowerSources,
            int vendorId, String sourceGwId, int protocolType) {
        ChipControllerManager controllerManager = ChipControllerManager.getInstance();
        ChipDeviceController mainDeviceController = controllerManager.getMainDeviceController();
        if (mainDeviceController == null) {
            L.d(LOG_TAG, "notifyGatewayBindDevice mainDeviceController is null");
            return;
        }

        Set<String> gatewayDeviceIds;
        // A null or empty sourceGwId targets every gateway recorded for the device's fabric; a set
        // one targets only that gateway.
        if (TextUtils.isEmpty(sourceGwId)) {
            gatewayDeviceIds = DatasetManagerInstance.INSTANCE.getGatewayDeviceIds(deviceBean.getFabricId());
        } else {
            L.i(LOG_TAG, "notifyGatewayBindDevice gwId: " + sourceGwId);
            gatewayDeviceIds = new HashSet<>();
            gatewayDeviceIds.add(sourceGwId);
        }

        if (gatewayDeviceIds.isEmpty()) {
            L.i(LOG_TAG, "notifyGatewayBindDevice gatewayDeviceIds is empty");
            return;
        }
        L.i(LOG_TAG, "notifyGatewayBindDevice devId: " + deviceBean.getDevId() + " gatewayDeviceIds: " + gatewayDeviceIds);

        // Taken from the main controller, not from the device bean's fabric.
        String compressedFabricIdHex = ByteUtils.longToHexString(mainDeviceController.getCompressedFabricId());
        L.i(LOG_TAG, "notifyGatewayBindDevice compressedFabricId: " + compressedFabricIdHex);

        long matterNodeId = deviceBean.getNodeId();
        long fabricId = deviceBean.getFabricId();
        ThingMatterController controllerInstance = ThingMatterController.INSTANCE;
        // Looked up by fabric and node; null means the device's address is not known.
        Pair<String, Integer> ipAndPort = controllerInstance.getIpAndPort(fabricId, matterNodeId);
        if (ipAndPort == null) {
            L.w(LOG_TAG, "notifyGatewayBindDevice ipAndPort is null");
            return;
        }
        // The direct path sends without the addGatewayNodes step that
        // BindDeviceNotificationCallback performs first.
        if (localConnectionEnabled) {
            sendBindNotification(ipAndPort, compressedFabricIdHex, requireMTTV2PowerSources, matterNodeId, gatewayDeviceIds, vendorId, protocolType);
        } else {
            ThingMatterDeviceConnectManager.INSTANCE.getConnectedDevicePointer(
                    fabricId,
                    matterNodeId,
                    new BindDeviceNotificationCallback(
                            this,
                            gatewayDeviceIds,
                            ipAndPort,
                            compressedFabricIdHex,
                            requireMTTV2PowerSources,
                            matterNodeId,
                            vendorId,
                            protocolType));
        }
    }

    /**
     * Runs on the main thread and starts a new CheckDevActiveStatusImpl with the token and the
     * 60000 ms limit, storing it in statusChecker. The callbacks act on whatever statusChecker
     * holds when they fire: an error stops it, success stops and destroys it, and both pass the
     * result to the listener.
     */
    public void checkDeviceActiveStatus(String token) {
        MainThreadPoster.INSTANCE.post(new Runnable() {
            @Override
            public void run() {
                L.i("thing_matter_pair ", "start checkDeviceActiveStatus");
                IThingDevActivatorListener activeListener = new IThingDevActivatorListener() {
                    @Override
                    public void onError(String errorCode, String errorMsg) {
                        L.i("thing_matter_pair ", "checkDeviceActiveStatus fail:" + errorMsg);
                        statusChecker.stop();
                        if (listener != null) {
                            listener.onError(errorCode, errorMsg);
                        }
                    }

                    @Override
                    public void onActiveSuccess(DeviceBean devResp) {
                        CertifiedUtil.addLog(LOG_TAG, "cloud active success.");
                        CertifiedUtil.printLog();
                        L.i("thing_matter_pair ", "checkDeviceActiveStatus success: " + devResp.getDevId());
                        CertifiedUtil.addLog(LOG_TAG, "cloud active success");
                        CertifiedUtil.printLog();
                        statusChecker.stop();
                        statusChecker.onDestroy();
                        if (listener != null) {
                            listener.onActivatorSuccess(devResp);
                        }
                    }
                };
                statusChecker = new CheckDevActiveStatusImpl(token, timeoutMillis, activeListener);
                statusChecker.start();
            }
        });
    }


    /**
     * Only read by later notifyGatewayBindDevice calls; a call that has already read the flag
     * keeps its chosen path.
     */
    public void setLocalConnectionEnabled(boolean localConnectionEnabled) {
        this.localConnectionEnabled = localConnectionEnabled;
    }

    /**
     * Replaces any running gateway sub-device activator with a new one for devId and timeout. The
     * listener parameter hides the field of the same name, so results go to the caller's listener,
     * not the manager's. With no activator service the caller gets 3006 and the current activator
     * keeps running.
     */
    public final void startGwThreadSubDevActivator(String devId, long timeout, IThingSmartActivatorListener listener) {
        IThingDeviceActivator activator = this.getActivator();
        if (activator == null) {
            listener.onError("3006", "IThingDeviceActivator is empty");
            return;
        }
        // The one started before is stopped, so only the activator held here runs.
        if (this.activator != null) {
            this.activator.stop();
            this.activator.onDestroy();
        }
        // Each event is forwarded to the caller's listener; onActiveSuccess forwards the device
        // first and then shuts the activator down.
        this.activator = activator.newGwThreadSubDevActivator(new ThingGwSubDevActivatorBuilder().setDevId(devId)
                .setTimeOut(timeout)
                .setListener(new IThingSmartActivatorListener() {
                    @Override
                    public void onActiveSuccess(DeviceBean devResp) {
                        listener.onActiveSuccess(devResp);
                        // Read from the field at callback time, so if a later call has replaced
                        // the activator, the newer one is stopped.
                        IThingActivator currentActivator = ThingMatterActivatorManager.this.activator;
                        if (currentActivator != null) {
                            currentActivator.stop();
                            ThingMatterActivatorManager.this.activator.onDestroy();
                        }
                    }

                    @Override
                    public void onError(String errorCode, String errorMsg) {
                        listener.onError(errorCode, errorMsg);
                    }

                    @Override
                    public void onStep(String step, Object data) {
                        listener.onStep(step, data);
                    }
                }));
        this.activator.start();
    }


    /**
     * Null when no IThingDeviceActivatorPlugin is registered; startGwThreadSubDevActivator reports
     * that as 3006.
     */
    public final IThingDeviceActivator getActivator() {
        IThingDeviceActivatorPlugin activatorPlugin = PluginManager.service(IThingDeviceActivatorPlugin.class);
        return activatorPlugin == null ? null : activatorPlugin.getActivatorInstance();
    }


}
