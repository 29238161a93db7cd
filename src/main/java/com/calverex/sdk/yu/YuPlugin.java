/*
 * Connects the device SDK to a Yu channel (an IYuChannel, built on demand as DefaultYuChannel)
 * over MQTT. init runs only in the app's main process and hooks login and logout, the MQTT
 * connection status and a global device listener. Device events for Yu devices that arrive over
 * the local link are forwarded to the channel as dp reports and online or offline changes.
 * getMqttChannel creates the channel while Yu is enabled. It is dropped on an MQTT connect error
 * or on logout, and it is resubscribed on connect success, on return to the foreground and on sync
 * calls. Mesh changes register listeners that subscribe the channel to the mesh and its matched
 * devices.
 */
package com.calverex.sdk.yu;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.calverex.sdk.core.AbstractComponentService;
import com.calverex.sdk.core.PluginManager;
import com.calverex.sdk.device.DefaultYuChannel;
import com.calverex.sdk.device.MeshDeviceCache;
import com.calverex.sdk.device.YuDeviceManager;
import com.calverex.sdk.device.YuStateRequest;
import com.calverex.sdk.yu.api.IYuChannel;
import com.calverex.sdk.yu.api.IYuNodeQueryListener;
import com.calverex.sdk.yu.api.IYuPlugin;
import com.calverex.sdk.yu.bean.SpaceInfo;
import com.calverex.smart.android.base.ThingSmartSdk;
import com.calverex.smart.android.base.event.NetWorkStatusEvent;
import com.calverex.smart.android.base.event.NetWorkStatusEventModel;
import com.calverex.smart.android.base.utils.ProcessUtils;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.device.event.ForeGroundStatusEvent;
import com.calverex.smart.android.device.event.ForeGroundStatusModel;
import com.calverex.smart.android.network.Business;
import com.calverex.smart.android.network.http.BusinessResponse;
import com.calverex.smart.android.user.api.IBaseUser;
import com.calverex.smart.components.annotation.ThingComponentsService;
import com.calverex.smart.home.sdk.DeviceEventCenter;
import com.calverex.smart.interior.api.IThingBlePlugin;
import com.calverex.smart.interior.api.IThingDevicePlugin;
import com.calverex.smart.interior.api.IThingMqttPlugin;
import com.calverex.smart.interior.api.IThingUserListenerPlugin;
import com.calverex.smart.interior.callback.ILoginSuccessListener;
import com.calverex.smart.interior.device.bean.DeviceRespBean;
import com.calverex.smart.interior.mqtt.IMqttServerStatusCallback;
import com.calverex.smart.sdk.ThingBaseSdk;
import com.calverex.smart.sdk.api.IDevExtendListener;
import com.calverex.smart.sdk.api.IDevListener;
import com.calverex.smart.sdk.api.IResultCallback;
import com.calverex.smart.sdk.bean.SigMeshBean;

import java.util.Map;
import java.util.Set;

@Keep
@ThingComponentsService(IYuPlugin.class)
public class YuPlugin extends AbstractComponentService implements IYuPlugin, ForeGroundStatusEvent, NetWorkStatusEvent {
    private final String TAG = "Yu_J_Plugin";
    /**
     * Created lazily by getMqttChannel and set back to null by releaseMqttOnly, so code that
     * touches it directly checks it for null first.
     */
    private IYuChannel mqtt;
    /**
     * Starts at construction time, so a foreground event within the first 30 seconds after the
     * plugin is created does not trigger a resync.
     */
    private volatile long lastResetTimestamp = SystemClock.elapsedRealtime();
    /**
     * Registered with the MQTT server by registerMqttConnectCallback, which runs from init, after
     * login and from both mesh setup paths.
     */
    private final IMqttServerStatusCallback mqttServerStatusCallback = new IMqttServerStatusCallback() {
        @Override
        public void onConnectError(String code, String error) {
            L.w(TAG, "mqtt connect error: " + code + "," + error);
            // The channel is dropped with the link, so a later connect success builds a fresh one
            // and subscribes it.
            releaseMqttOnly();
        }

        @Override
        public void onConnectSuccess() {
            L.i(TAG, "mqtt onConnectSuccess");
            // getMqttChannel returns null when Yu is disabled, and the call on it then throws. The
            // empty catch absorbs that and any channel failure, so nothing propagates into the
            // MQTT callback.
            try {
                getMqttChannel().subscribeAndSync();
            } catch (Exception e) {
            }
        }
    };
    /**
     * After a login the MQTT connect callback is registered again, so the new session's connection
     * drives the channel.
     */
    private final ILoginSuccessListener loginSuccessCallback = new ILoginSuccessListener() {
        @Override
        public void loginSuccess() {
            L.d(TAG, "login success callback");
            registerMqttConnectCallback();
        }
    };
    /**
     * Built once in init and reused by later init calls.
     */
    private IDevListener devListener;

    @Override
    public void init() {
        L.i(TAG, "init func");
        Context app = ThingBaseSdk.getApplication();
        // Without an application context there is no process to check, so all setup is skipped
        // until init is called again.
        if (app == null) {
            L.i(TAG, "app not ready");
            return;
        }
        String processName = ProcessUtils.getProcessName(app);
        // Only the main process, whose name equals the package name, sets up listeners; other
        // processes of the app return here, and a null process name counts as a mismatch.
        if (processName == null || !TextUtils.equals(processName, app.getPackageName())) {
            L.i(TAG, "process not match " + processName + "," + app.getPackageName());
            return;
        }
        IThingUserListenerPlugin userListenerPlugin = PluginManager.service(IThingUserListenerPlugin.class);
        if (userListenerPlugin != null) {
            // Logout tears down the channel and clears the cached session id through release.
            userListenerPlugin.registerLogoutListener(() -> {
                L.d(TAG, "logout callback");
                release();
            });
            userListenerPlugin.registerLoginSuccessListener(loginSuccessCallback);
        }

        // Registered here as well as on login, which covers a user who is already logged in when
        // init runs.
        registerMqttConnectCallback();

        if (devListener == null) {
            devListener = new IDevExtendListener() {

                // a source of 1 means the event came over the local link
                @Override
                public void onDpUpdate(String devId, String dps, @Nullable Map<String, Long> dpsTime, int source) {
                    // Dps reach the channel only when the device is a Yu device, the event came
                    // over the local link, a channel exists and the device is BLE local online;
                    // every other case returns or only logs the reason.
                    if (TextUtils.isEmpty(devId)) return;
                    if (!YuDeviceManager.INSTANCE.isYuDevice(devId)) return;
                    String log;
                    if (source != DeviceEventCenter.SOURCE_LOCAL) {
                        log = "from = " + source + ", not from local, do not report the dps.";
                    } else {
                        if (mqtt == null) {
                            log = "mqtt is null, do not report the dps.";
                        } else {
                            // Example: a local-source update for a Yu device that is not BLE local
                            // online returns below without reporting and without writing the log
                            // line.
                            if (YuDeviceManager.INSTANCE.isYuDevice(devId) && isDirectOnline(devId)) {
                                com.google.android.material.internal.a_2.p("report dps over yu channel:", devId,
                                        " dps:", dps, TAG);
                                mqtt.reportDps(devId, dps, dpsTime);
                            }
                            return;
                        }
                    }
                    L.d(TAG, log);
                }

                @Override
                public void onStatusChanged(String devId, boolean online, int source) {
                    if (TextUtils.isEmpty(devId)) return;
                    if (!YuDeviceManager.INSTANCE.isYuDevice(devId)) return;
                    com.google.android.material.internal.a_2.r(new StringBuilder().append("onStatusChanged: ").append(devId)
                            .append(" ").append(online).append(" "), source, TAG);
                    // For non-local events, or any event with no channel: with no channel nothing
                    // happens. If the device is not BLE local online, it is dropped from the
                    // channel's local set. If the channel already counts it as local online,
                    // nothing changes. Otherwise control falls through and the device is announced
                    // as local.
                    if (mqtt == null || source != DeviceEventCenter.SOURCE_LOCAL) {
                        if (mqtt == null) return;
                        if (!isDirectOnline(devId)) {
                            mqtt.removeLocal(devId);
                            return;
                        } else if (mqtt.isLocalOnline(devId)) {
                            return;
                        }
                    } else if (!online) {
                        mqtt.onlineStatusChanged(devId, false, null);
                        return;
                    }
                    // Reached for a local online event, or for a non-local event on a device that
                    // is BLE online but not yet local in the channel. The device leaves the Yu
                    // side, is added locally, then is reported online with its cached dps as JSON,
                    // which may be null.
                    mqtt.offlineYuAndAddLocalDevice(devId);
                    mqtt.onlineStatusChanged(devId, true, getDps(devId));
                }

                @Override
                public void onAdded(String devId) {
                    if (TextUtils.isEmpty(devId)) return;
                    // The mesh cache records every added device, Yu or not; only Yu devices are
                    // subscribed, and only when a channel already exists.
                    MeshDeviceCache.INSTANCE.addDevice(devId);
                    if (YuDeviceManager.INSTANCE.isYuDevice(devId)) {
                        if (mqtt != null) {
                            mqtt.subscribe(devId);
                        }
                    }
                }

                @Override
                public void onRemoved(String devId) {
                    if (TextUtils.isEmpty(devId)) return;
                    // A removed Yu device is reported to the channel as offline rather than
                    // unsubscribed.
                    MeshDeviceCache.INSTANCE.removeDevice(devId);
                    if (YuDeviceManager.INSTANCE.isYuDevice(devId)) {
                        if (mqtt != null) {
                            mqtt.onlineStatusChanged(devId, false, null);
                        }
                    }
                }
            };
        }

        // The same listener instance is registered each time init gets past the process checks
        // above.
        PluginManager.service(IThingDevicePlugin.class).getEventCenter().registerGlobalDevListener(devListener);

        // Subscribes this object to the SDK event bus for the foreground and network events
        // handled by the two onEvent methods.
        ThingSmartSdk.getEventBus().register(this);
        L.i(TAG, "init success");
    }

    @Override
    public void onEvent(NetWorkStatusEventModel netWorkStatusEventModel) {
        // Network changes are only logged; the channel reacts to the MQTT connect callbacks
        // instead.
        if (L.getLogStatus()) {
            L.d(TAG, "OnNetChange: " + netWorkStatusEventModel.isAvailable());
        }
    }

    @Override
    public void saveYuDeviceState(String devId, int dp, IResultCallback cb) {
        com.google.android.material.internal.a_2.y("saveYuDeviceState: ", devId, TAG);
        // Only devices the manager marks as user intent devices may save a state; others fail at
        // once with CAN_NOT_SAVE_STATE and no request is sent.
        if (!YuDeviceManager.INSTANCE.isUserIntentDevice(devId)) {
            L.i(TAG, "saveYuDeviceState: not user intent device.");
            if (cb != null) {
                cb.onError("CAN_NOT_SAVE_STATE", "this product can't set Yu state.");
            }
            return;
        }
        // The state is stored through the request first. Only on success is the caller notified,
        // and then the same dp is pushed over the Yu channel if Yu is enabled.
        new YuStateRequest().sendState(devId, dp, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Boolean result, String apiName) {
                if (cb != null) {
                    cb.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Boolean result, String apiName) {
                if (cb != null) {
                    cb.onSuccess();
                }
                IYuChannel mqttChannel = getMqttChannel();
                if (mqttChannel != null) {
                    mqttChannel.sendYuState(devId, dp);
                }
            }
        });
    }

    @Override
    public void setEnabledPid(String pids) {
        kotlin.text.a_2.m("setEnabledPid: ", pids, TAG);
        // The pid string is passed to YuDeviceManager as is.
        YuDeviceManager.INSTANCE.setEnabledPid(pids);
    }

    @Override
    public void onEvent(ForeGroundStatusModel foreGroundStatusModel) {
        if (L.getLogStatus()) {
            L.d(TAG, "OnForeGroundChange: " + foreGroundStatusModel.isForeground());
        }
        if (foreGroundStatusModel.isForeground()) {
            // Returning to the foreground resubscribes and syncs at most once per 30000 ms of
            // elapsed realtime, a clock that keeps counting during sleep. For example, an event
            // 20000 ms after the last reset is skipped and leaves the timestamp unchanged.
            if (SystemClock.elapsedRealtime() - lastResetTimestamp < 30000L) {
                L.d(TAG, "last reset time lower than 10 seconds.");
                return;
            }
            // The timestamp moves even if getMqttChannel then returns null, so the 30 second
            // window still applies.
            lastResetTimestamp = SystemClock.elapsedRealtime();
            IYuChannel mqttChannel = getMqttChannel();
            if (mqttChannel != null) {
                mqttChannel.subscribeAndSync();
            }
        }
    }

    @Override
    public void init(Application application) {
        // The application argument is ignored; init reads the application from ThingBaseSdk.
        init();
    }

    @Override
    public void dependencies() {

    }


    @Override
    public boolean isReady() {
        // Reports ready whether or not init completed its setup.
        return true;
    }

    /**
     * Session id passed to DefaultYuChannel; cleared by release.
     */
    private String clientId;

    /**
     * The sid is cached once non-null, until release. If IBaseUser is unavailable, the value stays
     * null and is looked up again on the next call.
     */
    private String getClientId() {
        if (clientId == null) {
            IBaseUser userInstance = PluginManager.service(IBaseUser.class);
            if (userInstance != null) {
                clientId = userInstance.getSid();
            }
        }
        return clientId;
    }

    public static IThingDevicePlugin getDevicePlugin() {
        return PluginManager.service(IThingDevicePlugin.class);
    }

    /**
     * Direct means BLE local online only. This test gates dp reports and the local status handling
     * in the device listener.
     */
    public static boolean isDirectOnline(String devId) {
        return isBleOnline(devId);
    }

    /**
     * Returns the device's cached dps as a JSON string, or null when the device or its dps are
     * missing from the list cache.
     */
    public static String getDps(String devId) {
        DeviceRespBean devRespBean = getDevicePlugin().getDevListCacheManager().getDevRespBean(devId);
        if (devRespBean != null) {
            Map<String, Object> dps = devRespBean.getDps();
            if (dps != null) {
                return JSON.toJSONString(dps);
            }
        }
        return null;
    }

    /**
     * Does nothing when Yu is disabled. Otherwise the mesh bean and the mesh-to-devices mapping go
     * into MeshDeviceCache. The mesh id is then added to the caller's set, so one subscribe covers
     * the mesh itself with its devices; the set passed in is modified.
     */
    private void initYuChannel(SigMeshBean sigMeshBean, Set<String> meshIds) {
        IYuChannel mqttChannel = getMqttChannel();
        if (mqttChannel != null) {
            MeshDeviceCache.INSTANCE.putMeshBean(sigMeshBean.getMeshId(), sigMeshBean);
            MeshDeviceCache.INSTANCE.putMeshIds(meshIds, sigMeshBean.getMeshId());
            meshIds.add(sigMeshBean.getMeshId());
            mqttChannel.subscribe(sigMeshBean.getMeshId(), meshIds);
        }
    }

    public static boolean isBleOnline(String devId) {
        IThingBlePlugin iThingBlePlugin = PluginManager.service(IThingBlePlugin.class);
        // False when the BLE plugin is not available.
        return iThingBlePlugin != null && iThingBlePlugin.getThingBleManager().isBleLocalOnline(devId);
    }

    /**
     * Called from init, after login and from both mesh setup paths, each time with the same
     * callback object.
     */
    private void registerMqttConnectCallback() {
        IThingMqttPlugin mqttPlugin = PluginManager.service(IThingMqttPlugin.class);
        if (mqttPlugin != null) {
            mqttPlugin.getMqttServerInstance().registerMqttCallback(mqttServerStatusCallback);
        }
    }

    /**
     * Synchronized with release, so a connect-error drop and a logout cannot both release the same
     * channel. The clientId stays cached, so a rebuilt channel reuses the session id.
     */
    private synchronized void releaseMqttOnly() {
        L.i(TAG, "to release mqtt ");
        if (mqtt != null) {
            mqtt.release();
            mqtt = null;
        }
    }

    @Override
    public void changeMesh() {
        L.i(TAG, "changeMesh");
    }

    @Override
    public void enableBusiness() {
        YuDeviceManager.INSTANCE.setBusinessEnabled(true);
    }

    @Override
    public IYuChannel getMqttChannel() {
        // While Yu is disabled this returns null but leaves any existing channel in place.
        if (!YuDeviceManager.INSTANCE.isYuEnabled()) {
            L.i(TAG, "no yu product, do not start yu channel.");
            return null;
        }
        if (mqtt == null) {
            // The session id may be null here if the user service was unavailable.
            mqtt = new DefaultYuChannel(getClientId());
        }
        return mqtt;
    }

    @Override
    public void globalEnable(boolean enable) {
        YuDeviceManager.INSTANCE.setGlobalEnabled(enable);
    }

    @Override
    public void initYuChannelForBusiness(SpaceInfo spaceInfo) {
        // Needs a space with at least one device; otherwise nothing is enabled or registered.
        if (spaceInfo == null || spaceInfo.getDevIds().isEmpty()) {
            L.i(TAG, "initChannel: no mesh or devIds");
            return;
        }
        // Business mode and the global switch are turned on before the mesh listener is added.
        // onMeshChanged(SigMeshBean) returns early whenever YuDeviceManager reports the business
        // flag.
        enableBusiness();
        globalEnable(true);
        registerMqttConnectCallback();

        // Each call adds another listener; when the manager reports matched devices, the channel
        // is subscribed using the space's mesh bean.
        YuDeviceManager.INSTANCE.addMeshChangeListener(new YuDeviceManager.OnMeshChangeListener() {
            @Override
            public void onMeshChanged(@NonNull Set<String> matchedDeviceSet) {
                if (matchedDeviceSet.isEmpty()) {
                    L.i(TAG, "onMeshChanged: no support device");
                    return;
                }
                L.i(TAG, "onMeshChanged: support " + matchedDeviceSet);
                initYuChannel(spaceInfo.getMeshBean(), matchedDeviceSet);
            }
        });
    }

    @Override
    public boolean isYuOnline(String devId) {
        // The field is read into a local once, so a concurrent release that nulls it cannot slip
        // in between the null check and the call.
        IYuChannel mqtt = this.mqtt;
        return mqtt != null && mqtt.isYuOnline(devId);
    }

    @Override
    public void onMeshChanged(SigMeshBean sigMeshBean) {
        // In business mode, channel setup is left to initYuChannelForBusiness.
        if (YuDeviceManager.INSTANCE.isBusinessFlag()) {
            L.i(TAG, "business flag is true, do not init channel.");
            return;
        }
        // A null mesh bean registers nothing.
        if (sigMeshBean != null) {
            registerMqttConnectCallback();
            YuDeviceManager.INSTANCE.addMeshChangeListener(new YuDeviceManager.OnMeshChangeListener() {
                @Override
                public void onMeshChanged(@NonNull Set<String> matchedDeviceSet) {
                    if (matchedDeviceSet.isEmpty()) {
                        L.i(TAG, "onMeshChanged: no support device");
                        return;
                    }
                    L.i(TAG, "onMeshChanged: support " + matchedDeviceSet);
                    initYuChannel(sigMeshBean, matchedDeviceSet);
                }
            });
        }
    }

    @Override
    public void queryOtherNodes(String devId, IYuNodeQueryListener iYuNodeQueryListener) {
        L.i(TAG, "queryOtherNodes");
        // With Yu disabled, the listener is never called.
        IYuChannel mqttChannel = getMqttChannel();
        if (mqttChannel != null) {
            mqttChannel.queryOtherNodes(devId, iYuNodeQueryListener);
        }
    }

    @Override
    public synchronized void release() {
        L.i(TAG, "to stop ");
        releaseMqttOnly();
        // The next user's channel takes that user's session id.
        clientId = null;
    }

    @Override
    public void syncYu() {
        L.i(TAG, "syncYu");
        // The same resubscribe-and-sync as on connect success and on return to the foreground, but
        // without the 30 second limit.
        IYuChannel mqttChannel = getMqttChannel();
        if (mqttChannel != null) {
            mqttChannel.subscribeAndSync();
        }
    }

    @Override
    public void syncYuDevice(String devId) {
        L.i(TAG, "syncDevice: " + devId);
        IYuChannel mqttChannel = getMqttChannel();
        if (mqttChannel != null) {
            // A device not yet subscribed is subscribed before its sync is requested.
            if (!mqttChannel.isSubscribed(devId)) {
                mqttChannel.subscribe(devId);
            }
            mqttChannel.sync(devId);
        }
    }
}
