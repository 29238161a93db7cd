/*
 * Manages multi-admin (multiple fabric) operations for one Matter device identified by devId:
 * passcode fetching, opening and revoking commissioning windows, fabric counts and lists, fabric
 * removal, ACL subjects, the Wi-Fi SSID and basic attribute info. Work takes one of two routes.
 * The first is direct CHIP cluster access through ChipClusterHelper or the device controller,
 * allowed only while ThingMatterDeviceConnectManager reports the device as discovered and
 * MatterDeviceCache holds its bean. The second is JSON commands sent through the inherited
 * publishCommandInPipeline and parsed by MatterCommandUtils. Most asynchronous operations store
 * their caller's callback in a dedicated nullable field, and replies read it through a getter,
 * deliver once and clear it. The pipeline version of enhanced commissioning chains its steps
 * strictly in order: read fabric attributes, optionally close the window, fetch a passcode, read
 * the current fabric, then open the window.
 */
package com.calverex.sdk.matter.presenter;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import chip.devicecontroller.ChipClusters;
import chip.devicecontroller.ChipDeviceController;
import chip.devicecontroller.ChipStructs;
import chip.devicecontroller.OpenCommissioningCallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.matter.api.ConnectedDeviceCallback;
import com.calverex.sdk.matter.model.bean.VendorInfo;
import com.calverex.sdk.matter.presenter.pipeline.MatterCommandUtils;
import com.calverex.sdk.matter.presenter.pipeline.bean.MatterFabricAttributeBean;
import com.calverex.sdk.matterlib.ChipControllerManager;
import com.calverex.sdk.matterlib.MatterApiBusiness;
import com.calverex.sdk.matterlib.MatterControllerBinder;
import com.calverex.sdk.matterlib.MatterDeviceCache;
import com.calverex.sdk.matterlib.MatterQrCodeEncoder;
import com.calverex.sdk.matterlib.MatterQrOptionalInfo;
import com.calverex.sdk.matterlib.MatterSetupPayload;
import com.calverex.sdk.matterlib.ThirdMatterActiveRequest;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.network.Business;
import com.calverex.smart.android.network.http.BusinessResponse;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.api.IThingMatterMultipleFabricDevice;
import com.calverex.smart.sdk.api.IThingMultipleFabricCallback;
import com.calverex.smart.sdk.bean.OperationalFabricInfo;
import com.calverex.smart.sdk.bean.ThingMatterAttributeBasicInfo;
import com.calverex.smart.sdk.bean.ThingMatterDeviceBean;
import com.calverex.smart.sdk.enums.DPEventSrcEnum;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import matter.onboardingpayload.DiscoveryCapability;
import matter.onboardingpayload.OptionalQRCodeInfoType;

/**
 * Relies on BaseMatterDevice for devId and for publishCommandInPipeline, which carries every JSON
 * command this class sends and hands back the raw result string. The many callback fields declared
 * below are the only state shared between a request and its later asynchronous replies.
 */
public class ThingMatterMultipleFabricDevice extends BaseMatterDevice implements IThingMatterMultipleFabricDevice {

    /**
     * Command name passed with every publishCommandInPipeline call in this class, so each pipeline
     * request here goes out under the same name.
     */
    public static final String MATTER_COMMAND = "matter_command";
    private static final String TAG = "ThingMatterMultipleFabricDevice";

    /**
     * The id given here keys every later lookup: discovery checks, MatterDeviceCache beans, cloud
     * passcode requests and the QR optional field.
     */
    public ThingMatterMultipleFabricDevice(String devId) {
        super(devId);
    }

    /**
     * Uses the cached passcode path, passing forceRefresh false to the cloud request. The sibling
     * getMultipleFabricPasscodeForceRefresh passes true instead.
     */
    @Override
    public void getMultipleFabricPasscode(IThingDataCallback<MultipleFabricPasscode> callback) {
        getMultipleFabricPasscode(false, callback);
    }

    /**
     * Opens a commissioning window straight through the CHIP controller, using a passcode the
     * caller already holds, and returns the QR and manual codes the device reports. Failures map
     * to these error codes: 3027 not discovered, 3028 no bean or no controller, 3036 connection
     * failure, 3999 the open call was rejected.
     */
    @Override
    public void sendEnhancedCommissioningCommand(IThingMatterMultipleFabricDevice.MultipleFabricPasscode passcode
            , IThingDataCallback<SetupCodePayload> callback) {
        // Stored before any check so that every branch, synchronous or asynchronous, reports
        // through the same field and clears it after one delivery.
        mEnhancedCommissioningDataCallback = callback;
        // Discovery is checked once, at call time. A device that drops off later surfaces as a
        // connection failure instead.
        if (ThingMatterDeviceConnectManager.INSTANCE.isDiscovered(devId)) {
            ThingMatterDeviceBean matterDeviceBean = MatterDeviceCache.getInstance().getMatterDeviceBean(devId);
            // A discovered device with no cached bean has no fabric or node id to connect with, so
            // the call ends here with 3028.
            if (matterDeviceBean == null) {
                if (mEnhancedCommissioningDataCallback != null) {
                    mEnhancedCommissioningDataCallback.onError("3028", "Matter device uninitialized or be removed");
                    mEnhancedCommissioningDataCallback = null;
                }
                return;
            }
            // Held in a local so the connection callback can later pick the controller for the
            // same fabric the device bean belongs to.
            long fabricId = matterDeviceBean.getFabricId();
            // Resolves a native device pointer for this fabric and node. Only onDeviceConnected
            // continues the flow; onConnectionFailure forwards the message under 3036.
            ThingMatterDeviceConnectManager.INSTANCE.getConnectedDevicePointer(fabricId, matterDeviceBean.getNodeId(), new ConnectedDeviceCallback() {
                @Override
                public void onConnectionFailure(long devicePtr, String message) {
                    L.e(TAG, "sendEnhancedCommissioningCommand onConnectionFailure: " + message);
                    if (getEnhancedCommissioningDataCallback() != null) {
                        getEnhancedCommissioningDataCallback().onError("3036", message);
                        clearEnhancedCommissioningDataCallback();
                    }
                }

                @Override
                public void onDeviceConnected(long devicePointer) {
                    // Controllers are looked up per fabric id. A missing controller ends the call
                    // with 3028, even though the connection itself succeeded.
                    ChipDeviceController controller = ChipControllerManager.getInstance().getController(fabricId);
                    if (controller != null) {
                        // Binds the device bean to the controller before the window command is
                        // issued on that controller.
                        MatterControllerBinder.bindController(matterDeviceBean, controller);
                        // The passcode fields map positionally to duration, iteration,
                        // discriminator and setup PIN. Swapping them would still compile, because
                        // several of them share numeric types, but the device would get the wrong
                        // values.
                        controller.openPairingWindowWithPINCallback(devicePointer, passcode.duration, passcode.iteration, passcode.discriminator, passcode.passcode, new OpenCommissioningCallback() {
                            @Override
                            public void onSuccess(long deviceId, String manualPairingCode, String qrCode) {
                                L.i(TAG, "sendEnhancedCommissioningCommand : qrCode=" + qrCode + " manualPairingCode=" + manualPairingCode);
                                if (getEnhancedCommissioningDataCallback() != null) {
                                    // The device reply carries only the two codes. The duration is
                                    // copied from the request, so the caller learns how long the
                                    // window it asked for stays open.
                                    SetupCodePayload setupCodePayload = new SetupCodePayload(qrCode, manualPairingCode);
                                    setupCodePayload.duration = passcode.duration;
                                    getEnhancedCommissioningDataCallback().onSuccess(setupCodePayload);
                                    clearEnhancedCommissioningDataCallback();
                                }
                            }

                            @Override
                            public void onError(int status, long deviceId) {
                                // The native status is logged and embedded in the 3999 message,
                                // because the error callback only accepts string codes.
                                L.e(TAG, "sendEnhancedCommissioningCommand onError: " + status);
                                if (getEnhancedCommissioningDataCallback() != null) {
                                    getEnhancedCommissioningDataCallback().onError("3999", "open pairing window failed: " + status);
                                    clearEnhancedCommissioningDataCallback();
                                }
                            }
                        });
                    } else {
                        if (getEnhancedCommissioningDataCallback() != null) {
                            getEnhancedCommissioningDataCallback().onError("3028", "Matter device controller uninitialized.");
                            clearEnhancedCommissioningDataCallback();
                        }
                    }
                }
            });
        } else {
            // Without discovery no connection is attempted at all, and the caller gets 3027
            // synchronously, before this method returns.
            if (mEnhancedCommissioningDataCallback != null) {
                mEnhancedCommissioningDataCallback.onError("3027", "The device is not connected to the matter network.");
                mEnhancedCommissioningDataCallback = null;
            }
        }
    }

    /**
     * Asks the cloud for a passcode first and only then checks the device. The discovery and cache
     * checks therefore run when the cloud reply arrives, not when the call is made. A successful
     * device path hands over to PasscodeClusterCallback, which receives this instance and the
     * fetched passcode.
     */
    private void getMultipleFabricPasscode(boolean forceRefresh, IThingDataCallback<MultipleFabricPasscode> callback) {
        mPasscodeDataCallback = callback;
        L.i(TAG, "getMultipleFabricPasscode start: forceRefresh： " + forceRefresh);
        // The forceRefresh flag passes straight to the cloud request. The device side of the flow
        // is identical in both modes.
        new ThirdMatterActiveRequest().requestMultipleFabricPasscode(devId, forceRefresh, new IThingDataCallback<MultipleFabricPasscode>() {
            @Override
            public void onError(String code, String error) {
                // Cloud failures are forwarded with the server's own code and message, unlike the
                // fixed codes used for device-side failures.
                L.i(TAG, "getMultipleFabricPasscode onError： " + error);
                if (getPasscodeDataCallback() != null) {
                    getPasscodeDataCallback().onError(code, error);
                    clearPasscodeDataCallback();
                }
            }

            @Override
            public void onSuccess(MultipleFabricPasscode multipleFabricPasscode) {
                if (ThingMatterDeviceConnectManager.INSTANCE.isDiscovered(devId)) {
                    ThingMatterDeviceBean matterDeviceBean = MatterDeviceCache.getInstance().getMatterDeviceBean(devId);
                    if (matterDeviceBean != null) {
                        // The general commissioning cluster is resolved for the bean's fabric and
                        // node, and PasscodeClusterCallback continues from there. That is why the
                        // passcode getter and clearer further down are not private.
                        ChipClusterHelper.INSTANCE.getGeneralCommissioningCluster(matterDeviceBean.getFabricId(), matterDeviceBean.getNodeId(), new PasscodeClusterCallback(ThingMatterMultipleFabricDevice.this, multipleFabricPasscode));
                    } else {
                        if (getPasscodeDataCallback() != null) {
                            getPasscodeDataCallback().onError("3028", "Matter device uninitialized or be removed");
                            clearPasscodeDataCallback();
                        }
                    }
                } else {
                    if (getPasscodeDataCallback() != null) {
                        getPasscodeDataCallback().onError("3027", "The device is not connected to the matter network.");
                        clearPasscodeDataCallback();
                    }
                }
            }
        });
    }

    /**
     * Same flow as getMultipleFabricPasscode, but the cloud request is told to refresh the
     * passcode.
     */
    @Override
    public void getMultipleFabricPasscodeForceRefresh(IThingDataCallback<MultipleFabricPasscode> callback) {
        getMultipleFabricPasscode(true, callback);
    }

    /**
     * Reads the network commissioning cluster in two steps: the feature map first, then the
     * configured network list, whose first entry yields the SSID. Error codes: 3027 not
     * discovered, 3028 no bean or no cluster, 3036 for a feature map other than 1, 3037 for read
     * failures.
     */
    @Override
    public void getWifiDeviceSsid(IThingDataCallback<String> callback) {
        this.mDeviceSsidCallback = callback;
        if (ThingMatterDeviceConnectManager.INSTANCE.isDiscovered(devId)) {
            ThingMatterDeviceBean matterDeviceBean = MatterDeviceCache.getInstance().getMatterDeviceBean(devId);
            if (matterDeviceBean != null) {
                // The cluster arrives asynchronously and may be null, and the null case is
                // reported as 3028 inside onCluster.
                ChipClusterHelper.INSTANCE.getNetworkCommissioningCluster(matterDeviceBean.getFabricId(), matterDeviceBean.getNodeId(), new ChipClusterHelper.ClusterCallback<ChipClusters.NetworkCommissioningCluster>() {
                    @Override
                    public void onCluster(@Nullable ChipClusters.NetworkCommissioningCluster networkCommissioningCluster) {
                        if (networkCommissioningCluster != null) {
                            // 设置读取属性的回调
                            networkCommissioningCluster.readFeatureMapAttribute(new ChipClusters.LongAttributeCallback() {
                                // Only a feature map exactly equal to 1 leads to the network read.
                                // Any other value, including one with additional bits set, ends in
                                // the 3036 branch.
                                @Override
                                public void onSuccess(long featureMap) {
                                    // 检查是否是WiFi网络
                                    if (featureMap == 1) {
                                        // 读取已配置网络列表
                                        networkCommissioningCluster.readNetworksAttribute(new ChipClusters.NetworkCommissioningCluster.NetworksAttributeCallback() {
                                            // Receives the configured networks. The callback is
                                            // invoked only for a non-empty list, so an empty or
                                            // null list produces no callback at all.
                                            @Override
                                            public void onSuccess(@Nullable List<ChipStructs.NetworkCommissioningClusterNetworkInfoStruct> networks) {
                                                L.i(TAG, "getWifiDeviceSsid readNetworksAttribute onSuccess: " + networks);
                                                if (networks != null && !networks.isEmpty()) {
                                                    // Only the first configured network is used. Its
                                                    // networkID bytes are decoded with the platform
                                                    // default charset, which is UTF-8 on Android. For
                                                    // example, the bytes 48 6F 6D 65 give "Home".
                                                    String ssid = new String(networks.get(0).networkID);
                                                    callback.onSuccess(ssid);
                                                }
                                            }

                                            @Override
                                            public void onError(Exception error) {
                                                L.e(TAG, "getWifiDeviceSsid readNetworksAttribute onError: ", error);
                                                if (getDeviceSsidCallback() != null) {
                                                    getDeviceSsidCallback().onError("3037", "read networks attribute failed." + error);
                                                    clearDeviceSsidCallback();
                                                }
                                            }
                                        });
                                    } else {
                                        // Reached when the feature map is not 1. The message reads
                                        // "Connect failed." even though the read itself succeeded.
                                        L.e(TAG, "getWifiDeviceSsid onConnectionFailure");
                                        if (getDeviceSsidCallback() != null) {
                                            getDeviceSsidCallback().onError("3036", "Connect failed.");
                                            clearDeviceSsidCallback();
                                        }
                                    }
                                }

                                @Override
                                public void onError(Exception ex) {
                                    // This failure goes to the method parameter rather than the
                                    // stored field, so the field is left set after this error.
                                    L.e(TAG, "getWifiDeviceSsid readFeatureMapAttribute onError: ", ex);
                                    if (callback != null) {
                                        callback.onError("3037", "read featureMap attribute attribute failed." + ex);
                                    }
                                }
                            });
                        } else {
                            if (getDeviceSsidCallback() != null) {
                                getDeviceSsidCallback().onError("3028", "Matter device uninitialized or be removed");
                                clearDeviceSsidCallback();
                            }
                        }
                    }
                });
            } else {
                // A discovered device without a cached bean cannot be addressed, so the call ends
                // with 3028 before any cluster lookup.
                if (getDeviceSsidCallback() != null) {
                    getDeviceSsidCallback().onError("3028", "Matter device uninitialized or be removed");
                    clearDeviceSsidCallback();
                }
            }
        } else {
            //设备未连接，不允许操作访问，无法读取属性
            if (mDeviceSsidCallback != null) {
                // Reported synchronously and the field is cleared inline, because no asynchronous
                // reply can follow.
                mDeviceSsidCallback.onError("3027", "The device is not connected to the matter network.");
                mDeviceSsidCallback = null;
            }
        }
    }


    @Override
    public void recordPublishDpEvent(DPEventSrcEnum dpEventSrcEnum, String dps) {

    }

    @Override
    public void queryAttributeBasicInfo(IThingDataCallback<ThingMatterAttributeBasicInfo> callback) {
        // The basic-info attribute list is grouped with a batch size of 5 and read batch by batch.
        // For example, 12 attributes in groups of at most five give 5, 5 and 2, which is three
        // pipeline commands. currentIndex must be reset before the first publish, because the
        // pipeline stops when it reaches the batch count. The attributes of an earlier run are dropped.
        this.mQueryBaseAttributes = callback;
        // Builds the batches from the basic-info attribute list supplied by MatterCommandUtils, so
        // changing the batch size changes only how many pipeline round trips the query takes.
        List<JSONArray> batchList = MatterCommandUtils.INSTANCE.groupJSONArray(MatterCommandUtils.INSTANCE.getBasicInfoData(), 5);
        currentIndex = 0;
        attributesJsonArray.clear();
        publishNextCommandInPipeline(batchList);
    }

    /**
     * Pipeline-based enhanced commissioning. It first reads fabric-related attributes and reports
     * the SSID for multi-mode devices. It then checks fabric capacity, optionally closes the
     * window, and continues in generateQrCode and openCommissioningWindow, which deliver the final
     * payload to the same stored callback.
     */
    @Override
    public void sendEnhancedCommissioningCommand(boolean isForceRefresh, IThingMultipleFabricCallback callback) {
        this.mMultipleFabricCallback = callback;
        // Stored in a field because the cloud passcode request happens several asynchronous steps
        // later. It reads the flag through getForceRefresh, so a newer call made in between
        // changes the value that an earlier flow uses.
        this.mForceRefresh = isForceRefresh;
        IThingDataCallback<String> dataCallback = new IThingDataCallback<String>() {
            @Override
            public void onError(String code, String error) {
                L.w(TAG, "sendEnhancedCommissioningCommand read attribute fail " + error);
                if (getMultipleFabricCallback() != null) {
                    getMultipleFabricCallback().onError("3037", error);
                    clearMultipleFabricCallback();
                }
            }

            @Override
            public void onSuccess(String result) {
                // An empty result ends the flow quietly: the stored callback is neither called nor
                // cleared.
                if (TextUtils.isEmpty(result)) {
                    L.w(TAG, "sendEnhancedCommissioningCommand result is empty");
                    return;
                }
                L.w(TAG, "publishCommand result: " + result);
                // Parsing yields null when the result carries no usable attributes, and in that
                // case no callback follows either.
                MatterFabricAttributeBean matterFabricAttributeBean = MatterCommandUtils.INSTANCE.parseAttributesCommand(result, devId);
                if (matterFabricAttributeBean != null) {
                    // For multi-mode devices the SSID is reported through onNetworkInfo without
                    // clearing the callback, so the same callback still receives the final success
                    // or error later.
                    if (matterFabricAttributeBean.isMultiModeDev()) {
                        //返回当前匹配的ssid
                        if (getMultipleFabricCallback() != null) {
                            getMultipleFabricCallback().onNetworkInfo(matterFabricAttributeBean.getSsidName());
                        }
                    }
                    // Capacity check: with 5 supported fabrics and 3 in use, 5 > 3 and the flow
                    // continues. With 5 and 5 the device is full and the caller gets 3059.
                    if (matterFabricAttributeBean.getSupportedFabrics() > matterFabricAttributeBean.getSupportedFabricsUsed()) {
                        //可用的fabric数量大于总配网数量
                        if (!matterFabricAttributeBean.isWindowStatus()) {
                            //如果不是开窗口状态,发送关闭配网窗口
                            publishCommandInPipeline(MATTER_COMMAND, MatterCommandUtils.INSTANCE.closePairWindowCommand(), new IThingDataCallback<String>() {
                                @Override
                                public void onError(String code, String error) {
                                    L.e(TAG, "revoke_commissioning errpr " + code + " , " + error);
                                    if (getMultipleFabricCallback() != null) {
                                        getMultipleFabricCallback().onError("3058", error);
                                        clearMultipleFabricCallback();
                                    }
                                }

                                @Override
                                public void onSuccess(String result) {
                                    L.i(TAG, "revoke_commissioning success " + result);
                                    //生成二维码
                                    callGenerateQrCode(ThingMatterMultipleFabricDevice.this, getForceRefresh());
                                }
                            });
                        } else {
                            // When the window-status flag is set, the close step is skipped and QR
                            // generation starts directly, with the same force-refresh value.
                            callGenerateQrCode(ThingMatterMultipleFabricDevice.this, getForceRefresh());
                        }
                    } else {
                        //可用的Fabric已经超出了数量
                        L.w(TAG, "No fabric quantity available");
                        // No capacity is left, so nothing is sent to the device and the callback
                        // is cleared with 3059.
                        if (getMultipleFabricCallback() != null) {
                            getMultipleFabricCallback().onError("3059", "No fabric quantity available");
                            clearMultipleFabricCallback();
                        }
                    }
                }
            }
        };
        // First step of the chain. Every later step is started from inside this callback's success
        // path.
        publishCommandInPipeline(MATTER_COMMAND, MatterCommandUtils.INSTANCE.getEnhancedData(), dataCallback);


    }

    /**
     * Second stage of the pipeline flow. It fetches a passcode from the cloud and reads the fabric
     * info through the pipeline. It then stamps the device's product and vendor IDs onto the
     * passcode and opens the window against the current operational fabric. Failures map to 3057
     * for the cloud request and 3037 for the fabric read or a missing current fabric.
     */
    private void generateQrCode(boolean isForceRefresh) {
        L.i(TAG, "getMultipleFabricPasscode start: forceRefresh： false");
        // The cloud request receives the force-refresh value captured by
        // sendEnhancedCommissioningCommand. The log line above it always prints false, whatever
        // value is passed.
        new ThirdMatterActiveRequest().requestMultipleFabricPasscode(devId, isForceRefresh, new IThingDataCallback<MultipleFabricPasscode>() {
            @Override
            public void onError(String code, String error) {
                L.e(TAG, "getMultipleFabricPasscode onError： " + error);
                if (getMultipleFabricCallback() != null) {
                    // A cloud failure is remapped to 3057 and the server's message is kept, so
                    // callers can tell it apart from device-side errors.
                    getMultipleFabricCallback().onError("3057", error);
                    clearMultipleFabricCallback();
                }
            }

            @Override
            public void onSuccess(MultipleFabricPasscode passcode) {
                //发送读取 Fabric 信息
                publishCommandInPipeline(MATTER_COMMAND, MatterCommandUtils.INSTANCE.readFabricInfo(false), new IThingDataCallback<String>() {
                    // Failure to read the fabric list ends the flow with 3037 before any window
                    // command is sent.
                    @Override
                    public void onError(String code, String error) {
                        L.e(TAG, "read fabrics list fail " + code + " , " + error);
                        if (getMultipleFabricCallback() != null) {
                            getMultipleFabricCallback().onError("3037", "read fabrics list fail : " + error);
                            clearMultipleFabricCallback();
                        }
                    }

                    @Override
                    public void onSuccess(String result) {
                        L.i(TAG, "read_fabric list");
                        if (TextUtils.isEmpty(result)) {
                            L.w(TAG, "readFabricInfo result is empty");
                            return;
                        }
                        L.w(TAG, "read_fabric result: " + result);
                        // The same parser serves every pipeline reply in this class. Which fields
                        // of the bean are filled depends on the command that produced the result.
                        MatterFabricAttributeBean matterFabricAttributeBean = MatterCommandUtils.INSTANCE.parseAttributesCommand(result, devId);
                        // A reply that carries no attributes is treated as a failed read, and the
                        // caller gets 3037 instead of a silent stop.
                        if (matterFabricAttributeBean == null) {
                            if (getMultipleFabricCallback() != null) {
                                getMultipleFabricCallback().onError("3037", "read fabrics list fail : no attributes");
                                clearMultipleFabricCallback();
                            }
                            return;
                        }
                        // Copies the device's current product and vendor IDs into the fetched
                        // passcode. openCommissioningWindow needs them both for the window command
                        // and for any setup payload it has to build locally.
                        passcode.pid = matterFabricAttributeBean.getCurrentProductId();
                        passcode.vendorId = matterFabricAttributeBean.getCurrentDevVendorId();
                        // The current operational fabric supplies the vendorId and fabricIndex for
                        // the window command. Without it the flow cannot address a fabric and
                        // fails with 3037.
                        OperationalFabricInfo current = matterFabricAttributeBean.getOperationalFabricInfo();
                        if (current != null) {
                            int vendorId = current.vendorId;
                            int fabricIndex = current.fabricIndex;
                            callOpenCommissioningWindow(ThingMatterMultipleFabricDevice.this, passcode, vendorId, fabricIndex);
                        } else {
                            if (getMultipleFabricCallback() != null) {
                                getMultipleFabricCallback().onError("3037", "read current home fabrics list fail . ");
                                clearMultipleFabricCallback();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Collects attribute entries from every batch of queryAttributeBasicInfo. It is cleared at the
     * start of each query and read once by processResult.
     */
    private JSONArray attributesJsonArray = new JSONArray();
    /**
     * Caller of the basic-info query. processResult delivers to it once and sets it to null.
     */
    private IThingDataCallback<ThingMatterAttributeBasicInfo> mQueryBaseAttributes;
    /**
     * Index of the next batch to publish. It must be 0 when a query starts, and it advances by one
     * per published batch.
     */
    private int currentIndex = 0;

    /**
     * Sends the batches one at a time; each reply, success or failure, triggers the next call.
     * With three batches the index runs 0, 1 and 2 for the three sends, and at 3 the guard fails
     * and processResult runs.
     */
    private void publishNextCommandInPipeline(List<JSONArray> batchList) {
        // Also covers an empty batch list: with size 0 the result is processed at once, from an
        // empty attribute array.
        if (currentIndex >= batchList.size()) {
            processResult();
            return;
        }

        JSONArray commandJsonArray = batchList.get(currentIndex);
        // Advanced before publishing so the recursive call made from the reply picks up the
        // following batch, not the same one again.
        currentIndex++;
        publishCommandInPipeline(MATTER_COMMAND, MatterCommandUtils.INSTANCE.createReadCommand(commandJsonArray), new IThingDataCallback<String>() {
            @Override
            public void onError(String code, String error) {
                // A failed batch is skipped rather than retried. Its attributes are simply missing
                // from the final result, and the next batch is still sent.
                publishNextCommandInPipeline(batchList);
            }

            @Override
            public void onSuccess(String result) {
                // The finally block keeps the pipeline moving even when the reply lacks data or
                // attributes. The next batch is published first, then the parse exception
                // continues out of onSuccess.
                try {
                    L.w(TAG, "base_attributes result: " + result);
                    JSONObject jsonObject = JSON.parseObject(result);
                    jsonObject = jsonObject.getJSONObject("data");
                    L.w(TAG, "base_attributes: " + jsonObject);
                    JSONArray jsonArray = jsonObject.getJSONArray("attributes");
                    // Appends this batch's entries in arrival order. Because batches are sent one
                    // after another, the combined array follows batch order.
                    attributesJsonArray.addAll(jsonArray);
                } finally {
                    publishNextCommandInPipeline(batchList);
                }
            }
        });
    }

    /**
     * Turns the accumulated entries into the basic-info bean. A null result from
     * warpBaseAttributes, for example when every batch failed, is reported as 3037.
     */
    private void processResult() {
        ThingMatterAttributeBasicInfo attributeBasicInfo = MatterCommandUtils.INSTANCE.warpBaseAttributes(attributesJsonArray);
        if (mQueryBaseAttributes != null) {
            if (attributeBasicInfo == null) {
                L.w(TAG, "The read basic info fail.");
                mQueryBaseAttributes.onError("3037", "The read basic info fail.");
            } else {
                L.d(TAG, "attributeBasicInfo: " + attributeBasicInfo.toString());
                mQueryBaseAttributes.onSuccess(attributeBasicInfo);
            }
            // Cleared after either outcome so that a late or repeated call of processResult cannot
            // notify the same caller twice.
            mQueryBaseAttributes = null;
        }
    }


    /**
     * One nullable slot per operation type, each holding that operation's latest caller. A reply
     * delivers to whatever callback is stored when it arrives, and clearing the slot after
     * delivery makes each stored callback fire at most once.
     */
    @Nullable
    private IThingDataCallback<MultipleFabricPasscode> mPasscodeDataCallback;
    @Nullable
    private IThingDataCallback<Integer> mReadCommissionedFabricsDataCallback;
    @Nullable
    private IThingDataCallback<Integer> mReadSupportedFabricsDataCallback;
    @Nullable
    private IThingDataCallback<Void> mRevokeCommissioningDataCallback;
    @Nullable
    private IThingDataCallback<SetupCodePayload> mEnhancedCommissioningDataCallback;
    @Nullable
    private IThingDataCallback<Integer> mRemoveFabricDataCallback;
    @Nullable
    private IThingDataCallback<String> mDeviceSsidCallback;
    @Nullable
    private IThingMultipleFabricCallback mMultipleFabricCallback;
    @Nullable
    private IThingDataCallback<List<OperationalFabricInfo>> mReadFabricsDataCallback;
    @Nullable
    private IThingDataCallback<List<Long>> mReadACLDataCallback;
    /**
     * Force-refresh choice of the latest pipeline enhanced-commissioning call. It is read later
     * through getForceRefresh when generateQrCode runs.
     */
    private boolean mForceRefresh;

    /**
     * Reads the access control cluster's ACL attribute and flattens the subjects of all entries
     * into one list of node-style ids. Error codes: 3027 not discovered, 3028 no bean, 3036 no
     * cluster, 3037 read error.
     */
    @Override
    public void readAccessControlSubjects(IThingDataCallback<List<Long>> callback) {
        this.mReadACLDataCallback = callback;
        if (ThingMatterDeviceConnectManager.INSTANCE.isDiscovered(devId)) {
            ThingMatterDeviceBean matterDeviceBean = MatterDeviceCache.getInstance().getMatterDeviceBean(devId);
            if (matterDeviceBean != null) {
                ChipClusterHelper.INSTANCE.getAccessControlCluster(matterDeviceBean.getFabricId(), matterDeviceBean.getNodeId(), new ChipClusterHelper.ClusterCallback<ChipClusters.AccessControlCluster>() {
                    @Override
                    public void onCluster(@Nullable ChipClusters.AccessControlCluster accessControlCluster) {
                        if (accessControlCluster != null) {
                            // A one-shot read, not a subscription. The subscription hook below
                            // only defers to the interface default.
                            accessControlCluster.readAclAttribute(new ChipClusters.AccessControlCluster.AclAttributeCallback() {
                                @Override
                                public void onSubscriptionEstablished(long subscriptionId) {
                                    // Calls the interface's default implementation, so the
                                    // established-subscription event gets no handling of its own
                                    // here.
                                    ChipClusters.AccessControlCluster.AclAttributeCallback.super.onSubscriptionEstablished(subscriptionId);
                                }

                                @Override
                                public void onSuccess(List<ChipStructs.AccessControlClusterAccessControlEntryStruct> list) {
                                    L.i(TAG, "readAccessControlSubjects : " + list);
                                    if (getReadACLDataCallback() != null) {
                                        // Builds a fresh list on each delivery. For two entries
                                        // with subjects [5] and [7, 9], the result is [5, 7, 9].
                                        // Entries whose subject list is null contribute nothing,
                                        // and a null or empty ACL yields an empty list, which is
                                        // still delivered as a success.
                                        List<Long> subjects = new ArrayList<>();
                                        if (list != null && !list.isEmpty()) {
                                            for (ChipStructs.AccessControlClusterAccessControlEntryStruct struct : list) {
                                                ArrayList<Long> entrySubjects = struct.subjects;
                                                if (entrySubjects != null) {
                                                    for (Object subject : entrySubjects) {
                                                        // Values of any other runtime type are skipped. Long
                                                        // and Integer are both widened to long through a
                                                        // string round trip, so an Integer 42 becomes the
                                                        // long 42.
                                                        if (subject instanceof Long || subject instanceof Integer) {
                                                            String valueStr = String.valueOf(subject);
                                                            long value = Long.parseLong(valueStr);
                                                            subjects.add(value);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        getReadACLDataCallback().onSuccess(subjects);
                                        clearReadACLDataCallback();
                                    }
                                    L.i(TAG, "readAccessControlSubjects : " + list);
                                    if (getReadACLDataCallback() != null) {
                                        List<Long> subjects = new ArrayList<>();
                                        if (list != null && !list.isEmpty()) {
                                            for (ChipStructs.AccessControlClusterAccessControlEntryStruct struct : list) {
                                                ArrayList<Long> entrySubjects = struct.subjects;
                                                if (entrySubjects != null) {
                                                    for (Object subject : entrySubjects) {
                                                        if (subject instanceof Long || subject instanceof Integer) {
                                                            String valueStr = String.valueOf(subject);
                                                            long value = Long.parseLong(valueStr);
                                                            subjects.add(value);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (getReadACLDataCallback() != null) {
                                            getReadACLDataCallback().onSuccess(subjects);
                                            clearReadACLDataCallback();
                                        }
                                    }
                                }

                                @Override
                                public void onError(Exception e) {
                                    L.e(TAG, "readAccessControlSubjects onError: ", e);
                                    if (getReadACLDataCallback() != null) {
                                        // The exception text becomes the error message under 3037.
                                        getReadACLDataCallback().onError("3037", e.toString());
                                        clearReadACLDataCallback();
                                    }
                                }
                            });
                        } else {
                            // A null cluster is reported as a connection failure, 3036. The other
                            // cluster-based methods report the same case as 3028 or 3036 depending
                            // on the method.
                            L.e(TAG, "readAccessControlSubjects onConnectionFailure");
                            if (getReadACLDataCallback() != null) {
                                getReadACLDataCallback().onError("3036", "Connect failed.");
                                clearReadACLDataCallback();
                            }
                        }
                    }
                });
            } else {
                if (mReadACLDataCallback != null) {
                    mReadACLDataCallback.onError("3028", "Matter device uninitialized or be removed");
                    mReadACLDataCallback = null;
                }
            }
        } else {
            if (mReadACLDataCallback != null) {
                mReadACLDataCallback.onError("3027", "The device is not connected to the matter network.");
                mReadACLDataCallback = null;
            }
        }

    }

    /**
     * Reads the count of fabrics the device is commissioned into from the operational credentials
     * cluster. The count is forwarded as is; the success path applies no range checks.
     */
    @Override
    public void readCommissionedFabrics(IThingDataCallback<Integer> callback) {
        this.mReadCommissionedFabricsDataCallback = callback;
        //已配网的fabric数量
        if (ThingMatterDeviceConnectManager.INSTANCE.isDiscovered(devId)) {
            ThingMatterDeviceBean matterDeviceBean = MatterDeviceCache.getInstance().getMatterDeviceBean(devId);
            if (matterDeviceBean != null) {
                ChipClusterHelper.INSTANCE.getOperationalCredentialsCluster(matterDeviceBean.getFabricId(), matterDeviceBean.getNodeId(), new ChipClusterHelper.ClusterCallback<ChipClusters.OperationalCredentialsCluster>() {
                    @Override
                    public void onCluster(@Nullable ChipClusters.OperationalCredentialsCluster operationalCredentialsCluster) {
                        if (operationalCredentialsCluster != null) {
                            // A single read, not a subscription, so the number is a snapshot taken
                            // at the time of the reply.
                            operationalCredentialsCluster.readCommissionedFabricsAttribute(new ChipClusters.IntegerAttributeCallback() {
                                @Override
                                public void onSuccess(int commissionedFabrics) {
                                    L.i(TAG, "readCommissionedFabrics: " + commissionedFabrics);
                                    if (getReadCommissionedFabricsDataCallback() != null) {
                                        getReadCommissionedFabricsDataCallback().onSuccess(commissionedFabrics);
                                        clearReadCommissionedFabricsDataCallback();
                                    }
                                }

                                @Override
                                public void onError(Exception ex) {
                                    L.e(TAG, "readCommissionedFabrics onError: ", ex);
                                    if (getReadCommissionedFabricsDataCallback() != null) {
                                        getReadCommissionedFabricsDataCallback().onError("3037", ex.toString());
                                        clearReadCommissionedFabricsDataCallback();
                                    }
                                }
                            });
                        } else {
                            // Reached when no cluster instance could be obtained for this fabric
                            // and node.
                            L.e(TAG, "readCommissionedFabrics onConnectionFailure");
                            if (getReadCommissionedFabricsDataCallback() != null) {
                                getReadCommissionedFabricsDataCallback().onError("3036", "Connect failed.");
                                clearReadCommissionedFabricsDataCallback();
                            }
                        }
                    }
                });
            } else {
                if (mReadCommissionedFabricsDataCallback != null) {
                    mReadCommissionedFabricsDataCallback.onError("3028", "Matter device uninitialized or be removed");
                    mReadCommissionedFabricsDataCallback = null;
                }
            }
        } else {
            //设备未连接，不允许操作访问，无法读取属性
            if (mReadCommissionedFabricsDataCallback != null) {
                mReadCommissionedFabricsDataCallback.onError("3027", "The device is not connected to the matter network.");
                mReadCommissionedFabricsDataCallback = null;
            }
        }
    }

    /**
     * Reads how many fabrics the device can hold. Together with readCommissionedFabrics it gives
     * the remaining capacity, the same comparison the pipeline enhanced-commissioning flow makes
     * on its own parsed attributes.
     */
    @Override
    public void readSupportedFabrics(IThingDataCallback<Integer> callback) {
        this.mReadSupportedFabricsDataCallback = callback;
        //设备支持配网的fabrics数量
        if (ThingMatterDeviceConnectManager.INSTANCE.isDiscovered(devId)) {
            ThingMatterDeviceBean matterDeviceBean = MatterDeviceCache.getInstance().getMatterDeviceBean(devId);
            if (matterDeviceBean != null) {
                ChipClusterHelper.INSTANCE.getOperationalCredentialsCluster(matterDeviceBean.getFabricId(), matterDeviceBean.getNodeId(), new ChipClusterHelper.ClusterCallback<ChipClusters.OperationalCredentialsCluster>() {
                    @Override
                    public void onCluster(@Nullable ChipClusters.OperationalCredentialsCluster operationalCredentialsCluster) {
                        if (operationalCredentialsCluster != null) {
                            // Error handling matches readCommissionedFabrics: 3037 for a failed
                            // read, 3036 for a missing cluster, 3028 for a missing bean and 3027
                            // when the device is not discovered.
                            operationalCredentialsCluster.readSupportedFabricsAttribute(new ChipClusters.IntegerAttributeCallback() {
                                @Override
                                public void onSuccess(int supportedFabrics) {
                                    L.i(TAG, "readSupportedFabrics: " + supportedFabrics);
                                    if (getReadSupportedFabricsDataCallback() != null) {
                                        getReadSupportedFabricsDataCallback().onSuccess(supportedFabrics);
                                        clearReadSupportedFabricsDataCallback();
                                    }
                                }

                                @Override
                                public void onError(Exception ex) {
                                    L.e(TAG, "readSupportedFabrics onError: ", ex);
                                    if (getReadSupportedFabricsDataCallback() != null) {
                                        getReadSupportedFabricsDataCallback().onError("3037", ex.toString());
                                        clearReadSupportedFabricsDataCallback();
                                    }
                                }
                            });
                        } else {
                            L.e(TAG, "readSupportedFabrics onConnectionFailure");
                            if (getReadSupportedFabricsDataCallback() != null) {
                                getReadSupportedFabricsDataCallback().onError("3036", "Connect failed.");
                                clearReadSupportedFabricsDataCallback();
                            }
                        }
                    }
                });
            } else {
                if (mReadSupportedFabricsDataCallback != null) {
                    mReadSupportedFabricsDataCallback.onError("3028", "Matter device uninitialized or be removed");
                    mReadSupportedFabricsDataCallback = null;
                }
            }
        } else {
            //设备未连接，不允许操作访问，无法读取属性
            if (mReadSupportedFabricsDataCallback != null) {
                mReadSupportedFabricsDataCallback.onError("3027", "The device is not connected to the matter network.");
                mReadSupportedFabricsDataCallback = null;
            }
        }
    }

    /**
     * Unlike the cluster-based reads, this does not check discovery. It sends the fabric-info
     * command through the pipeline, then asks the cloud for vendor names and relabels the fabrics
     * before returning them.
     */
    @Override
    public void readFabrics(IThingDataCallback<List<OperationalFabricInfo>> callback) {
        this.mReadFabricsDataCallback = callback;
        //已经配网的Fabrics信息
        publishCommandInPipeline(MATTER_COMMAND, MatterCommandUtils.INSTANCE.readFabricInfo(false), new IThingDataCallback<String>() {
            @Override
            public void onError(String code, String error) {
                L.e(TAG, "read fabrics list fail " + code + " , " + error);
                if (getReadFabricsDataCallback() != null) {
                    getReadFabricsDataCallback().onError("3037", "read fabrics list fail : " + error);
                    clearReadFabricsDataCallback();
                }
            }

            @Override
            public void onSuccess(String result) {
                L.i(TAG, "read_fabric list");
                // An empty reply ends the request quietly: the stored callback is neither called
                // nor cleared.
                if (TextUtils.isEmpty(result)) {
                    return;
                }
                MatterFabricAttributeBean matterFabricAttributeBean = MatterCommandUtils.INSTANCE.parseAttributesCommand(result, devId);
                if (matterFabricAttributeBean == null) {
                    if (getReadFabricsDataCallback() != null) {
                        getReadFabricsDataCallback().onError("3037", "read fabrics list fail : no attributes");
                        clearReadFabricsDataCallback();
                    }
                    return;
                }
                // These OperationalFabricInfo objects are the ones returned to the caller, so the
                // label changes below are made on them in place.
                List<OperationalFabricInfo> infos = matterFabricAttributeBean.getFabricInfoList();
                // Collects one id per fabric, so duplicates are kept: three fabrics from two
                // vendors send three ids.
                ArrayList<Integer> vendorIds = new ArrayList<>();
                for (OperationalFabricInfo info : infos) {
                    vendorIds.add(info.vendorId);
                }
                // Any cloud failure fails the whole request with 3037. The fabric list is not
                // returned without labels.
                new MatterApiBusiness().getVendorInfo(vendorIds, new Business.ResultListener<ArrayList<VendorInfo>>() {
                    @Override
                    public void onFailure(BusinessResponse businessResponse, ArrayList<VendorInfo> vendorInfos, String apiName) {
                        L.e(TAG, "vendorInfoGet failed " + businessResponse.getErrorCode() + " , " + businessResponse.getErrorMsg());
                        if (getReadFabricsDataCallback() != null) {
                            getReadFabricsDataCallback().onError("3037", "vendor info get failed: " + businessResponse.getErrorMsg());
                            clearReadFabricsDataCallback();
                        }
                    }

                    @Override
                    public void onSuccess(BusinessResponse businessResponse, ArrayList<VendorInfo> vendorInfos, String apiName) {
                        L.i(TAG, "vendorInfoGet success: " + vendorInfos);
                        for (OperationalFabricInfo info : infos) {
                            //厂商ID为0x125D的fabric保留原有label
                            if (info.vendorId.intValue() == ChipControllerManager.VENDOR_ID) continue;
                            for (VendorInfo vendor : vendorInfos) {
                                // Every matching vendor overwrites the label, so if two entries
                                // share a vendor ID the later one in the list wins. A fabric with
                                // no match keeps its original label.
                                if (info.vendorId.intValue() == vendor.vendorId) {
                                    info.label = vendor.name;
                                }
                            }
                        }
                        if (getReadFabricsDataCallback() != null) {
                            getReadFabricsDataCallback().onSuccess(infos);
                            clearReadFabricsDataCallback();
                        }
                    }
                });
            }
        });
    }


    /**
     * Reads the device's current fabric index first and refuses to remove that one. Any other
     * index is removed through a pipeline command. All failures, including the refusal, use code
     * 3056.
     */
    @Override
    public void removeFabric(Integer fabricIndex, IThingDataCallback<Integer> callback) {
        this.mRemoveFabricDataCallback = callback;
        //移除指定的fabricIndex
        publishCommandInPipeline(MATTER_COMMAND, MatterCommandUtils.INSTANCE.readCurrentFabricIndex(), new IThingDataCallback<String>() {
            @Override
            public void onError(String code, String error) {
                L.e(TAG, "read current fabric index " + code + " , " + error);
                if (getRemoveFabricDataCallback() != null) {
                    getRemoveFabricDataCallback().onError("3056", "read current fabric index: " + error);
                    clearRemoveFabricDataCallback();
                }
            }

            @Override
            public void onSuccess(String result) {
                L.i(TAG, "remove_fabric read dev fabricIndex: " + result);
                // Here the parser is expected to fill the current fabric index.
                MatterFabricAttributeBean matterFabricAttributeBean = MatterCommandUtils.INSTANCE.parseAttributesCommand(result, devId);
                // With a current index of 1, a request for 2 sends the remove command, while a
                // request for 1 takes the refusal branch. Objects.equals also treats two null
                // values as equal.
                if (!Objects.equals(matterFabricAttributeBean.getCurrentFabricIndex(), fabricIndex)) {
                    publishCommandInPipeline(MATTER_COMMAND, MatterCommandUtils.INSTANCE.removeFabricIndex(fabricIndex), new IThingDataCallback<String>() {
                        @Override
                        public void onError(String code, String error) {
                            L.e(TAG, "remove_fabric " + code + " , " + error);
                            if (getRemoveFabricDataCallback() != null) {
                                getRemoveFabricDataCallback().onError("3056", "remove_fabric: " + error);
                                clearRemoveFabricDataCallback();
                            }
                        }

                        @Override
                        public void onSuccess(String result) {
                            L.i(TAG, "remove_fabric");
                            if (getRemoveFabricDataCallback() != null) {
                                // Success always reports 0 rather than the removed index.
                                getRemoveFabricDataCallback().onSuccess(0);
                                clearRemoveFabricDataCallback();
                            }
                        }
                    });
                } else {
                    //当前选中的是主家庭，不允许移除
                    L.e(TAG, "It is not allowed to remove the fabric of the current family");
                    // The device's current fabric index is never removed through this method; such
                    // a request is refused with 3056.
                    if (getRemoveFabricDataCallback() != null) {
                        getRemoveFabricDataCallback().onError("3056", "not allowed to remove the fabric of the current family");
                        clearRemoveFabricDataCallback();
                    }
                }
            }
        });
    }

    /**
     * Closes an open commissioning window through the administrator commissioning cluster. It
     * reads the window status first and sends the revoke command only when a window is open.
     */
    @Override
    public void revokeCommissioningCommand(IThingDataCallback<Void> callback) {
        this.mRevokeCommissioningDataCallback = callback;
        if (ThingMatterDeviceConnectManager.INSTANCE.isDiscovered(devId)) {
            ThingMatterDeviceBean matterDeviceBean = MatterDeviceCache.getInstance().getMatterDeviceBean(devId);
            if (matterDeviceBean != null) {
                ChipClusterHelper.INSTANCE.getAdministratorCommissioningCluster(matterDeviceBean.getFabricId(), matterDeviceBean.getNodeId(), new ChipClusterHelper.ClusterCallback<ChipClusters.AdministratorCommissioningCluster>() {
                    @Override
                    public void onCluster(@Nullable ChipClusters.AdministratorCommissioningCluster administratorCommissioningCluster) {
                        if (administratorCommissioningCluster != null) {
                            // The status read decides the branch: 0 counts as already closed and
                            // yields success without sending a command, and any other value
                            // triggers the revoke.
                            administratorCommissioningCluster.readWindowStatusAttribute(new ChipClusters.IntegerAttributeCallback() {
                                @Override
                                public void onSuccess(int status) {
                                    L.i(TAG, "revokeCommissioningCommand readWindowStatusAttribute: status=" + status);
                                    // The revoke command is sent with 10000 as its second
                                    // argument, the timed-request timeout in milliseconds that the
                                    // CHIP cluster API takes for this command.
                                    if (status != 0) {
                                        //配网窗口已打开，执行`revoke commissioning`
                                        administratorCommissioningCluster.revokeCommissioning(new ChipClusters.DefaultClusterCallback() {
                                            @Override
                                            public void onSuccess() {
                                                L.i(TAG, "revokeCommissioningCommand onSuccess");
                                                if (getRevokeCommissioningDataCallback() != null) {
                                                    getRevokeCommissioningDataCallback().onSuccess(null);
                                                    clearRevokeCommissioningDataCallback();
                                                }
                                            }

                                            @Override
                                            public void onError(Exception error) {
                                                L.e(TAG, "revokeCommissioningCommand onError: ", error);
                                                if (getRevokeCommissioningDataCallback() != null) {
                                                    // Only the revoke itself maps to 3038. A failed
                                                    // status read before it reports 3037 instead.
                                                    getRevokeCommissioningDataCallback().onError("3038", "revokeCommissioning: " + error);
                                                    clearRevokeCommissioningDataCallback();
                                                }
                                            }
                                        }, 10000);
                                    } else {
                                        if (getRevokeCommissioningDataCallback() != null) {
                                            getRevokeCommissioningDataCallback().onSuccess(null);
                                            clearRevokeCommissioningDataCallback();
                                        }
                                    }
                                }

                                @Override
                                public void onError(Exception error) {
                                    L.e(TAG, "revokeCommissioningCommand readWindowStatusAttribute onError: ", error);
                                    if (getRevokeCommissioningDataCallback() != null) {
                                        getRevokeCommissioningDataCallback().onError("3037", "readWindowStatusAttribute: " + error);
                                        clearRevokeCommissioningDataCallback();
                                    }
                                }
                            });
                        } else {
                            L.e(TAG, "revokeCommissioningCommand onConnectionFailure");
                            if (getRevokeCommissioningDataCallback() != null) {
                                getRevokeCommissioningDataCallback().onError("3036", "Connect failed.");
                                clearRevokeCommissioningDataCallback();
                            }
                        }
                    }
                });
            } else {
                if (mRevokeCommissioningDataCallback != null) {
                    mRevokeCommissioningDataCallback.onError("3028", "Matter device uninitialized or be removed");
                    mRevokeCommissioningDataCallback = null;
                }
            }
        } else {
            if (mRevokeCommissioningDataCallback != null) {
                mRevokeCommissioningDataCallback.onError("3027", "The device is not connected to the matter network.");
                mRevokeCommissioningDataCallback = null;
            }
        }

    }

    /**
     * Builds a Matter onboarding QR string locally from the passcode without contacting the
     * device. The payload advertises on-network discovery only and carries this device's id as a
     * string optional field.
     */
    @Override
    public String generateQrCodeStr(IThingMatterMultipleFabricDevice.MultipleFabricPasscode passcode) {
        try {
            MatterSetupPayload payload = new MatterSetupPayload();
            // The vendor ID, product ID and version all come from the passcode. In the pipeline
            // flow, generateQrCode fills pid and vendorId from the device's attributes.
            payload.setVendorId(passcode.vendorId);
            payload.setProductId(passcode.pid);
            payload.setVersion(passcode.version);
            payload.setCommissioningFlow(0);
            HashSet<DiscoveryCapability> capabilities = new HashSet<>();
            // A single capability, so scanners are directed to look for the device on the IP
            // network only.
            capabilities.add(DiscoveryCapability.ON_NETWORK);
            payload.setDiscoveryCapabilities(capabilities);
            payload.setSetupPinCode(passcode.passcode);
            payload.setDiscriminator(passcode.discriminator);

            MatterQrOptionalInfo optionalQRCodeInfo = new MatterQrOptionalInfo();
            // The device id travels in the QR code as an optional string entry under tag 233, next
            // to the standard fields.
            optionalQRCodeInfo.setTag(233);
            optionalQRCodeInfo.setStringValue(devId);
            optionalQRCodeInfo.setType(OptionalQRCodeInfoType.TYPE_STRING);
            payload.addOptionalInfo(optionalQRCodeInfo);

            MatterQrCodeEncoder generator = new MatterQrCodeEncoder();
            // Any exception from building or encoding falls through to the empty-string return, so
            // callers must treat "" as a failure.
            return generator.encodePayload(payload);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The getters and clearers that follow are the only way asynchronous replies touch the
     * callback fields. Each delivery checks the getter for null, calls it, then clears the field.
     */
    @Nullable
    private IThingDataCallback<Integer> getRemoveFabricDataCallback() {
        return mRemoveFabricDataCallback;
    }

    private void clearRemoveFabricDataCallback() {
        mRemoveFabricDataCallback = null;
    }

    @Nullable
    private IThingDataCallback<Void> getRevokeCommissioningDataCallback() {
        return mRevokeCommissioningDataCallback;
    }

    private void clearRevokeCommissioningDataCallback() {
        mRevokeCommissioningDataCallback = null;
    }

    @Nullable
    private IThingDataCallback<Integer> getReadSupportedFabricsDataCallback() {
        return mReadSupportedFabricsDataCallback;
    }

    private void clearReadSupportedFabricsDataCallback() {
        mReadSupportedFabricsDataCallback = null;
    }

    @Nullable
    private IThingDataCallback<Integer> getReadCommissionedFabricsDataCallback() {
        return mReadCommissionedFabricsDataCallback;
    }

    private void clearReadCommissionedFabricsDataCallback() {
        mReadCommissionedFabricsDataCallback = null;
    }

    @Nullable
    private IThingDataCallback<List<OperationalFabricInfo>> getReadFabricsDataCallback() {
        return mReadFabricsDataCallback;
    }

    private void clearReadFabricsDataCallback() {
        mReadFabricsDataCallback = null;
    }

    /**
     * Package-private, unlike the other accessors, so other classes in this package can complete
     * or cancel the passcode request.
     */
    void clearPasscodeDataCallback() {
        mPasscodeDataCallback = null;
    }

    @Nullable
    IThingDataCallback<MultipleFabricPasscode> getPasscodeDataCallback() {
        return mPasscodeDataCallback;
    }


    @Nullable
    private IThingDataCallback<SetupCodePayload> getEnhancedCommissioningDataCallback() {
        return mEnhancedCommissioningDataCallback;
    }

    private void clearEnhancedCommissioningDataCallback() {
        this.mEnhancedCommissioningDataCallback = null;
    }

    /**
     * Indirection used from anonymous callbacks, which pass ThingMatterMultipleFabricDevice.this
     * in explicitly to reach the private generateQrCode.
     */
    private void callGenerateQrCode(ThingMatterMultipleFabricDevice thingMatterMultipleFabricDevice, boolean forceRefresh) {
        thingMatterMultipleFabricDevice.generateQrCode(forceRefresh);
    }

    /**
     * Same indirection for openCommissioningWindow, forwarding the passcode together with the
     * current fabric's vendorId and fabricIndex.
     */
    private void callOpenCommissioningWindow(ThingMatterMultipleFabricDevice thingMatterMultipleFabricDevice, MultipleFabricPasscode passcode, int vendorId, int fabricIndex) {
        thingMatterMultipleFabricDevice.openCommissioningWindow(passcode, vendorId, fabricIndex);
    }

    /**
     * Last stage of the pipeline flow: it sends the open-window command and turns the reply into a
     * SetupCodePayload. A pipeline error maps to 3051.
     */
    private void openCommissioningWindow(MultipleFabricPasscode passcode, int vendorId, int fabricIndex) {
        // The command is built from devId, the stamped passcode and the current fabric's vendorId
        // and fabricIndex.
        publishCommandInPipeline(MATTER_COMMAND, MatterCommandUtils.INSTANCE.getOpenParingWindowCommand(devId, passcode, vendorId, fabricIndex), new IThingDataCallback<String>() {
            @Override
            public void onError(String code, String error) {
                L.e(TAG, "open_commissioning_window " + code + " , " + error);
                if (getMultipleFabricCallback() != null) {
                    getMultipleFabricCallback().onError("3051", error);
                    clearMultipleFabricCallback();
                }
            }

            @Override
            public void onSuccess(String result) {
                SetupCodePayload setupCodePayload = null;
                L.w(TAG, "openCommissioningWindow result: " + result);
                // The reply has to be JSON with a data object. If that object is missing, getting
                // the payload throws, and no callback is delivered.
                JSONObject object = JSON.parseObject(result);
                object = object.getJSONObject("data");
                // Without a payload key in the reply, the payload is built locally from the
                // passcode, which carries the device's product and vendor IDs set in
                // generateQrCode.
                if (!object.containsKey("payload")) {
                    //手动拼装payload
                    if (passcode != null) {
                        setupCodePayload = MatterCommandUtils.INSTANCE.generateSetupCodePayload(passcode);
                    }
                } else {
                    // A payload present in the reply is deserialized directly and used in
                    // preference to a locally built one.
                    setupCodePayload = object.getObject("payload", SetupCodePayload.class);
                }
                // Either way, the duration is taken from the request passcode, so callers get the
                // window length they asked for.
                if (setupCodePayload != null) {
                    //设置此次的生效时长
                    setupCodePayload.duration = passcode.duration;
                }
                // Success is delivered even when no payload could be produced, in which case the
                // caller receives null.
                if (getMultipleFabricCallback() != null) {
                    getMultipleFabricCallback().onSuccess(setupCodePayload);
                    clearMultipleFabricCallback();
                }
            }
        });
    }

    @Nullable
    private IThingDataCallback<String> getDeviceSsidCallback() {
        return mDeviceSsidCallback;
    }

    private void clearDeviceSsidCallback() {
        mDeviceSsidCallback = null;
    }

    @Nullable
    private IThingMultipleFabricCallback getMultipleFabricCallback() {
        return mMultipleFabricCallback;
    }

    private void clearMultipleFabricCallback() {
        mMultipleFabricCallback = null;
    }

    /**
     * Read by the asynchronous pipeline callbacks, so they get the flag of the most recent
     * sendEnhancedCommissioningCommand call.
     */
    private boolean getForceRefresh() {
        return mForceRefresh;
    }

    @Nullable
    private IThingDataCallback<List<Long>> getReadACLDataCallback() {
        return mReadACLDataCallback;
    }

    private void clearReadACLDataCallback() {
        mReadACLDataCallback = null;
    }

    /**
     * Subscribes to the commissioned-fabrics count of the given node and only logs each report and
     * error. The commissionedFabricIndex argument is not used in the body.
     */
    private void registerCommissionedFabricListener(long fabricId, long nodeId, long commissionedFabricIndex) {
        ChipClusterHelper.INSTANCE.getOperationalCredentialsCluster(fabricId, nodeId, new ChipClusterHelper.ClusterCallback<ChipClusters.OperationalCredentialsCluster>() {
            @Override
            public void onCluster(@Nullable ChipClusters.OperationalCredentialsCluster operationalCredentialsCluster) {
                if (operationalCredentialsCluster != null) {
                    // The subscription is set up with 1 and 300 as its minimum and maximum
                    // reporting intervals in seconds, so the device reports changes no more often
                    // than every second and at least every five minutes.
                    operationalCredentialsCluster.subscribeCommissionedFabricsAttribute(new ChipClusters.IntegerAttributeCallback() {
                        @Override
                        public void onSuccess(int i) {
                            L.i(TAG, "Commissioned fabric count: " + i);
                        }

                        @Override
                        public void onError(Exception e) {
                            L.i(TAG, "Commissioned fabric onError: ", e);
                        }
                    }, 1, 300);
                }
            }
        });
    }
}
