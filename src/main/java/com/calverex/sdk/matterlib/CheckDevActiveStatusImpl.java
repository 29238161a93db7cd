/*
 * Waits for a device to come online after activation with a token, then reports it to the given
 * listener. start() asks the activator plugin for a token-based checker, switches on Matter
 * activation, starts the checker's search and arms a timeout message on the main looper. The
 * checker calls back into this object: onDevOnline looks up the full device record and reports
 * success, onFindErrorList reports the errors it received, and the timeout reports an error.
 * stop() cancels both the pending timeout and the search, and onDestroy also destroys the checker.
 */
package com.calverex.sdk.matterlib;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.calverex.sdk.core.PluginManager;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.config.bean.ConfigErrorRespBean;
import com.calverex.smart.android.mvp.presenter.BasePresenter;
import com.calverex.smart.interior.api.IThingDeviceActivatorPlugin;
import com.calverex.smart.interior.api.IThingDevicePlugin;
import com.calverex.smart.interior.config.ICheckDevAcitveStatusByToken;
import com.calverex.smart.interior.config.ICheckDevActiveStatusByTokenListener;
import com.calverex.smart.interior.device.bean.GwDevResp;
import com.calverex.smart.sdk.ThingBaseSdk;
import com.calverex.smart.sdk.api.IThingActivator;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.api.IThingDevActivatorListener;
import com.calverex.smart.sdk.bean.DeviceBean;

import java.util.List;

public class CheckDevActiveStatusImpl extends BasePresenter implements IThingActivator, ICheckDevActiveStatusByTokenListener {
    /**
     * The only message code this handler acts on; stop() and onDestroy remove exactly this code.
     */
    public static final int MSG_TIMEOUT = 1;

    public static final String TAG = "CheckDevActiveStatusImpl";
    public long timeoutMillis;
    public String token;
    public IThingDevActivatorListener listener;

    public IThingDevicePlugin devicePlugin = PluginManager.service(IThingDevicePlugin.class);
    public ICheckDevAcitveStatusByToken checkDevStatus;

    /**
     * Bound to the main looper, so the timeout runs on the main thread; it stops the search before
     * reporting, so the checker is halted by the time the listener hears of the failure.
     */
    public Handler timeoutHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_TIMEOUT) {
                stop();
                if (listener != null) {
                    listener.onError("3006", "time out");
                }
            }
            return false;
        }
    });


    /**
     * Only stores its arguments; nothing runs until start(). timeoutMillis goes straight to
     * sendEmptyMessageDelayed, so a zero or negative value fires the timeout on the next pass of
     * the main loop.
     */
    public CheckDevActiveStatusImpl(String token, long timeoutMillis, IThingDevActivatorListener listener) {
        this.token = token;
        this.timeoutMillis = timeoutMillis;
        this.listener = listener;
    }

    /**
     * Removes the pending timeout so it cannot fire after teardown; checkDevStatus is still null
     * if beginSearch never got a plugin, which is why it is null-checked.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timeoutHandler != null) {
            timeoutHandler.removeMessages(MSG_TIMEOUT);
        }
        if (checkDevStatus != null) {
            checkDevStatus.onDestroy();
        }
    }

    /**
     * Looks the device up by its gateway id and reports the resulting DeviceBean. stop() runs as
     * soon as the query has been sent, not when it completes, so the timeout no longer covers the
     * lookup. If the device plugin is missing, the listener gets no callback at all.
     */
    @Override
    public void onDevOnline(GwDevResp bean) {
        L.d(TAG, "onDevOnline, id: " + bean.getGwId());
        IThingDevicePlugin plugin = PluginManager.service(IThingDevicePlugin.class);
        if (plugin != null) {
            plugin.getThingSmartDeviceInstance()
                    .queryDev(bean.getGwId(), new IThingDataCallback<DeviceBean>() {
                        @Override
                        public void onSuccess(DeviceBean result) {
                            if (listener != null) {
                                listener.onActiveSuccess(result);
                            }
                        }

                        @Override
                        public void onError(String errorCode, String error) {
                            // The first failure is only logged and the identical query is sent
                            // once more; only a second failure reaches the listener, as code 3013
                            // carrying the second error code.
                            L.w(TAG, String.format("Matter device query fail_1,errorCode: %s error: %s", errorCode, error));
                            //重试
                            plugin.getThingSmartDeviceInstance()
                                    .queryDev(bean.getGwId(), new IThingDataCallback<DeviceBean>() {
                                        @Override
                                        public void onSuccess(DeviceBean result) {
                                            if (listener != null) {
                                                listener.onActiveSuccess(result);
                                            }
                                        }

                                        @Override
                                        public void onError(String errorCode, String error) {
                                            L.w(TAG, String.format("Matter device query fail_2,errorCode: %s error: %s", errorCode, error));
                                            if (listener != null) {
                                                listener.onError("3013", "query device detail fail, msg: " + errorCode);
                                            }
                                        }
                                    });
                        }
                    });
        }
        stop();
    }

    /**
     * Lists of found devices are not acted on; success reaches the listener only through
     * onDevOnline.
     */
    @Override
    public void onFind(List<GwDevResp> list) {

    }

    /**
     * A null or empty list reports nothing. A non-empty list is sent as a JSON array under the
     * same code 3006 as the timeout. The search and the timeout are left running.
     */
    @Override
    public void onFindErrorList(List<ConfigErrorRespBean> list) {
        L.w(TAG, "onFindErrorList");
        if (listener != null && list != null && list.size() > 0) {
            listener.onError("3006", JSON.toJSONString(list));
        }
    }

    @Override
    public void start() {
        beginSearch();
    }

    @Override
    public void stop() {
        timeoutHandler.removeMessages(MSG_TIMEOUT);
        if (checkDevStatus != null) {
            checkDevStatus.stopSearch();
        }
    }

    /**
     * With a null or empty token this returns before arming the timeout, so the listener is never
     * called. Without the activator plugin, nothing starts either.
     */
    public final void beginSearch() {
        L.d(TAG, "begin search token is: " + token);
        if (TextUtils.isEmpty(token)) {
            return;
        }
        IThingDeviceActivatorPlugin plugin = PluginManager.service(IThingDeviceActivatorPlugin.class);
        if (plugin != null) {
            checkDevStatus = plugin.newCheckDevAcitveStatusByToken(ThingBaseSdk.getApplication(), token, this);
            // Matter activation is switched on before the search starts, so it is already set for
            // the first result.
            checkDevStatus.activeMatterDev(true);
            checkDevStatus.startSearch();
            // The timeout is counted from this point, after the search has started; for example,
            // 60000 ms means an error 60 s after start() if no result stops it first.
            timeoutHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, timeoutMillis);
        }
    }


}
