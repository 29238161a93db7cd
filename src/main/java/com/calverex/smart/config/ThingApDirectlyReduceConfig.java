/*
 * Runs a direct access-point setup flow for one device through a process-wide singleton.
 * startConfig reads localKey from the schema JSON, starts the hardware service and registers for
 * discovery and device callbacks. onFind picks the device and adds it with the key; when
 * onDevUpdate reports it connected, a device-type request is sent, and onDevResponse turns the
 * reply into the success result. Success and error both end in stopConfig, which drops the
 * listener and unregisters the callbacks, so later events no longer reach the caller.
 */
package com.calverex.smart.config;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.core.PluginManager;
import com.calverex.sdk.hardware.ControlCallback;
import com.calverex.sdk.hardware.HardwareDevCallback;
import com.calverex.sdk.hardware.HardwareFindCallback;
import com.calverex.sdk.hardware.HardwareManager;
import com.calverex.sdk.hardware.bean.HResponse;
import com.calverex.sdk.hardware.enums.FrameTypeEnum;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.common.utils.ThingUtil;
import com.calverex.smart.android.device.ThingNetworkApi;
import com.calverex.smart.android.device.ThingNetworkInterface;
import com.calverex.smart.android.device.callback.ApConfigUDPDataCallback;
import com.calverex.smart.android.hardware.bean.HgwBean;
import com.calverex.smart.interior.api.IThingHardwarePlugin;
import com.calverex.smart.interior.hardware.IDeviceHardwareResultListener;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ThingApDirectlyReduceConfig implements IThingAPDirectlyConfig, HardwareDevCallback, HardwareFindCallback {

    private final AtomicInteger mAPConfigStep = new AtomicInteger();

    private static final String TAG = "ThingApDirectlyReduceConfig";

    private static final int AP_CONFIG_STEP_CANCEL_DEVICE = 3;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private volatile static ThingApDirectlyReduceConfig mThingApDirectlyReduceConfig;

    /**
     * Weak, and holding only the application context, so this singleton keeps no Activity alive.
     */
    private WeakReference<Context> mContext;

    private IDeviceHardwareResultListener mResultListener;

    /**
     * Key from the schema; passed to addHgw and used to decode replies from 3.3 devices.
     */
    private String mLocalKey;

    /**
     * gwId chosen in onFind; while it is null, String.equals returns false, so onDevUpdate ignores
     * every update.
     */
    private String mDeviceId;
    private ApConfigUDPDataCallback mApConfigResultCallback;

    /**
     * Checks context, schema, then localKey in that order; on any failure the reason is only
     * logged and the listener is neither stored nor called. A schema of {} parses to an object
     * without localKey and gives the mLocalKey error message.
     */
    @Override
    public void startConfig(Context context, String schema, IDeviceHardwareResultListener listener) {
        String failure = null;
        L.i(TAG, "startConfig, schemaInfo:" + schema);
        if (context == null) {
            failure = "context is null";
        } else if (schema == null) {
            failure = "schema is null";
        } else {
            JSONObject jsonObject = JSON.parseObject(schema);
            mLocalKey = jsonObject == null ? null : jsonObject.getString("localKey");
            if (mLocalKey == null) {
                failure = "schema data's mLocalKey is error";
            } else {
                mResultListener = listener;
                mContext = new WeakReference<>(context.getApplicationContext());
                if (mContext.get() != null) {
                    connectToQueryDeviceInfo();
                    return;
                } else {
                    failure = "context is leak";
                }
            }
        }
        L.i(TAG, failure);
    }

    /**
     * Registers for device and find callbacks even if the context has been collected; only
     * starting the service needs the context.
     */
    private void connectToQueryDeviceInfo() {
        Context context = mContext.get();
        if (context != null) {
            HardwareManager.getInstance().startService(context);
        }

        HardwareManager.getInstance().addDevCallback(this);
        HardwareManager.getInstance().addFindCallback(this);
    }

    public static ThingApDirectlyReduceConfig getInstance() {
        if (mThingApDirectlyReduceConfig == null) {
            synchronized (ThingApDirectlyReduceConfig.class) {
                if (mThingApDirectlyReduceConfig == null) {
                    mThingApDirectlyReduceConfig = new ThingApDirectlyReduceConfig();
                }
            }
        }
        return mThingApDirectlyReduceConfig;
    }


    /**
     * Delivers at most once per run: stopConfig nulls mResultListener, so a later error or success
     * finds it null and is dropped.
     */
    private void onActivatorError(int code, String message) {
        if (mResultListener != null) {
            mResultListener.onError(String.valueOf(code), message);
            stopConfig();
        }
    }

    private void onActivatorSuccess(String result) {
        if (mResultListener != null) {
            mResultListener.onSuccess(result);
            stopConfig();
        }
    }

    /**
     * Handles only replies to the device-type request; a non-zero code is reported as an error
     * with an empty message, otherwise the payload becomes the success string.
     */
    @Override
    public void onDevResponse(HResponse hResponse) {
        L.i(TAG, "response: " + JSON.toJSONString(hResponse));
        if (hResponse.getType() == FrameTypeEnum.LAN_REQUEST_DEVICE_TYPE.getType()) {
            if (hResponse.getCode() != 0) {
                onActivatorError(hResponse.getCode(), "");
                return;
            }

            byte[] data = null;
            //gwVersion > 3.4，报文是原生 raw 数据；而 gwVersion == 3.3 报文需要进行 AES 加/解密
            if (ThingUtil.checkHgwVersion(hResponse.getVersion(), 3.4f)) {
                data = hResponse.getDataBinary();
            } else if (ThingUtil.checkHgwVersion(hResponse.getVersion(), 3.3f)) {
                data = ThingNetworkApi.parseAesData(hResponse.getDataBinary(), mLocalKey);
            }
            onActivatorSuccess(data != null ? new String(data) : "");
        }

    }

    /**
     * Acts only when the device chosen in onFind becomes connected; disconnects are ignored.
     */
    @Override
    public void onDevUpdate(HgwBean hgwBean, boolean connected) {
        if (!hgwBean.getGwId().equals(mDeviceId)) {
            return;
        }
        if (connected) {
            IThingHardwarePlugin service = PluginManager.service(IThingHardwarePlugin.class);
            if (service != null) {
                L.i(TAG, "put gwId -> " + hgwBean.getGwId());
                service.getHardwareInstance().putHgwBean(hgwBean.getGwId(), hgwBean);
            }

            // Sends an empty payload; the reply returns through onDevResponse, while a send
            // failure ends the run through the listener and stopConfig.
            HardwareManager.getInstance().sendLocalControl(mDeviceId, FrameTypeEnum.LAN_REQUEST_DEVICE_TYPE.getType(), new byte[]{}, new ControlCallback() {
                @Override
                public void onError(String errorCode, String error) {
                    L.w(TAG, "local control error " + errorCode + ":" + error);
                    if (mResultListener != null) {
                        mResultListener.onError(errorCode, error);
                        stopConfig();
                    }
                }

                @Override
                public void onSuccess() {
                    L.w(TAG, "local control success");
                }
            });
        }
    }

    /**
     * Returns on a null or empty list; a device is tracked only when its active state is 4,
     * otherwise mDeviceId keeps its earlier value.
     */
    @Override
    public void onFind(List<HgwBean> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        // only the first discovered device is examined
        HgwBean hgwBean = list.get(0);
        L.i(TAG, "onFind: " + hgwBean.toString());
        if (hgwBean.getActive() == 4) {
            mDeviceId = hgwBean.gwId;
            L.i(TAG, "onFind connect hgwBean: " + hgwBean);
            HardwareManager.getInstance().addHgw(hgwBean, mLocalKey, 0L);
        }
    }

    /**
     * The listener is cleared first so callbacks racing with teardown report nothing; then the TLS
     * channel and the UDP listener on port 6667 are closed and both hardware callbacks removed.
     */
    @Override
    public void stopConfig() {
        L.i(TAG, "stopConfig");
        mAPConfigStep.set(AP_CONFIG_STEP_CANCEL_DEVICE);
        mResultListener = null;
        if (mApConfigResultCallback != null) {
            ThingNetworkInterface.getInstance().removeApConfigResultCallback(mApConfigResultCallback);
            mApConfigResultCallback = null;
        }

        ThingNetworkInterface.closeTlsChannel();
        ThingNetworkInterface.shutDownUDPListen(6667);

        HardwareManager.getInstance().removeDevCallback(this);
        HardwareManager.getInstance().removeFindCallback(this);
    }

}
