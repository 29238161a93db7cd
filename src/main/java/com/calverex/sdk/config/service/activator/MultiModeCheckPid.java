/*
 * Checks whether the product id a device reports after activation matches the product info fetched
 * for it earlier, and reports the result as a log-plugin event. getProductInfo requests product
 * info for an activator bean and, on success, caches a package under the bean's converted mac,
 * converted address and uuid. checkPid later finds that package for a DeviceBean, by uuid and then
 * by mac, and passes both to checkPidStat for comparison. Both steps act only while isNeedRequest
 * holds. getProductInfoWithCallback sends the same request without caching and hands the result to
 * the caller.
 */
package com.calverex.sdk.config.service.activator;

import util.TextUtils2;

import android.text.TextUtils;

import com.google.android.material.internal.a_2;
import com.calverex.sdk.core.PluginManager;
import com.calverex.sdk.hardware.ConfigProductBusiness;
import com.calverex.smart.android.ble.api.ScanDeviceBean;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.device.utils.ThingBleUtil;
import com.calverex.smart.android.network.Business;
import com.calverex.smart.android.network.http.BusinessResponse;
import com.calverex.smart.home.sdk.bean.ConfigProductInfoBean;
import com.calverex.smart.interior.api.IThingDevicePlugin;
import com.calverex.smart.interior.log.IThingLogPlugin;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.bean.DeviceBean;
import com.calverex.smart.sdk.bean.MultiModeActivatorBean;

import logformat.LogFormatter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum MultiModeCheckPid {
    INSTANCE;
    
    private static final String TAG = "Act_MultiModeCheckPid";
    private final ConfigProductBusiness configBusiness = new ConfigProductBusiness();
    /**
     * One package may sit under up to three keys (converted mac, converted address, uuid). The
     * shown code only adds entries and never removes them.
     */
    private final Map<String, MultiModeActivatorPackage> macProductInfo = new ConcurrentHashMap<>();
    /**
     * May be null. checkPidStat then skips both the event and its detailed log.
     */
    private final IThingLogPlugin mIThingLogPlugin = PluginManager.service(IThingLogPlugin.class);

    /**
     * Pairs the bean a request was made for with the product info returned. Either part may be
     * null, and both readers check for that.
     */
    public static class MultiModeActivatorPackage {
        public final MultiModeActivatorBean activatorBean;
        public final ConfigProductInfoBean productInfoBean;

        public MultiModeActivatorPackage(MultiModeActivatorBean multiModeActivatorBean, ConfigProductInfoBean configProductInfoBean) {
            this.activatorBean = multiModeActivatorBean;
            this.productInfoBean = configProductInfoBean;
        }
    }

    /**
     * Gathers the post-activation values from deviceBean and the pre-activation values from the
     * package. It substitutes "" for anything missing, so the event never carries null strings.
     */
    private void checkPidStat(DeviceBean deviceBean, MultiModeActivatorPackage multiModeActivatorPackage) {
        String devId;
        String mac;
        String configPid;
        String configName;
        String uuid;
        if (deviceBean != null) {
            devId = deviceBean.devId;
            mac = deviceBean.getMac();
            configPid = deviceBean.getProductId();
            configName = deviceBean.getName();
            uuid = deviceBean.getUuid();
            StringBuilder builder = TextUtils2.startBuilder("checkPidStat, deviceBean is not null, devId:", devId, ", mac:", mac, ", configPid:");
            LogFormatter.appendLogPairs(builder, configPid, ",configName:", configName, ", uuid:");
            a_2.A(builder, uuid, TAG);
        } else {
            L.e(TAG, "checkPidStat, deviceBean is null");
            uuid = "";
            devId = "";
            mac = "";
            configPid = "";
            configName = "";
        }
        String prePid;
        String preName;
        String scanProductId;
        if (multiModeActivatorPackage != null) {
            L.i(TAG, "checkPidStat, multiModeActivatorPackage is not null");
            ConfigProductInfoBean configProductInfoBean = multiModeActivatorPackage.productInfoBean;
            if (configProductInfoBean != null) {
                prePid = configProductInfoBean.getProductId();
                preName = configProductInfoBean.getName();
                a_2.p("checkPidStat, configProductInfoBean is not null, prePid:", prePid, ", preName:", preName, TAG);
            } else {
                L.e(TAG, "checkPidStat, configProductInfoBean is null");
                preName = "";
                prePid = "";
            }
            MultiModeActivatorBean multiModeActivatorBean = multiModeActivatorPackage.activatorBean;
            if (multiModeActivatorBean != null) {
                // The scan bean's product id is preferred; bean.productId is used only when that
                // is empty.
                ScanDeviceBean scanDeviceBean = multiModeActivatorBean.getScanDeviceBean();
                if (scanDeviceBean != null) {
                    scanProductId = scanDeviceBean.getProductId();
                } else {
                    scanProductId = "";
                }
                if (TextUtils.isEmpty(scanProductId)) {
                    scanProductId = multiModeActivatorBean.productId;
                }
                a_2.y("checkPidStat, multiModeActivatorBean is not null, scanProductId:", scanProductId, TAG);
            } else {
                L.e(TAG, "checkPidStat, multiModeActivatorBean is null");
                scanProductId = "";
            }
        } else {
            preName = "";
            prePid = "";
            scanProductId = "";
        }
        // Both ids must be non-empty. Two empty strings give false, although TextUtils.equals
        // alone would return true for them.
        boolean isPidEquals = !TextUtils.isEmpty(prePid) && !TextUtils.isEmpty(configPid) && TextUtils.equals(prePid, configPid);
        if (this.mIThingLogPlugin != null) {
            // The payload holds every compared value plus the equality flag, so mismatches can be
            // analysed from the event alone.
            HashMap params = kotlin.text.a_2.h("devId", devId, "mac", mac);
            params.put("scanProductId", scanProductId);
            params.put("uuid", uuid);
            params.put("prePid", prePid);
            params.put("preName", preName);
            params.put("configPid", configPid);
            params.put("configName", configName);
            params.put("isPidEquals", isPidEquals);
            this.mIThingLogPlugin.event("thing_0a7pprozbmvlor3tcgyhtj7bm07tkklm", params);
            // This multi-line summary is built only inside the plugin branch, so nothing is logged
            // here when the plugin is absent.
            StringBuilder builder = new StringBuilder("checkPidStat, \ndevId:");
            builder.append(devId);
            LogFormatter.appendLogPairs(builder, ", \nmac:", mac, ", \nconfigPid:", configPid);
            builder.append(",\nconfigName:");
            builder.append(configName);
            builder.append(",\nisPidEquals:");
            builder.append(isPidEquals);
            LogFormatter.appendLogPairs(builder, ",\nscanProductId:", scanProductId, ",\nuuid:", uuid);
            LogFormatter.appendLogPairs(builder, ",\nprePid:", prePid, ",\npreName :", preName);
            a_2.A(builder, "", TAG);
        }
    }

    /**
     * Strips colons and lowercases, e.g. "AA:BB:CC:11:22:33" becomes "aabbcc112233". A null
     * argument throws NullPointerException.
     */
    public static String toLowMacAddress(String mac) {
        return mac.replace(":", "").toLowerCase();
    }

    /**
     * Static forwarder to the private putMultiModeActivatorPackage, used by the success listener
     * in getProductInfo.
     */
    public static void putPackage(MultiModeCheckPid multiModeCheckPid, MultiModeActivatorPackage multiModeActivatorPackage) {
        multiModeCheckPid.putMultiModeActivatorPackage(multiModeActivatorPackage);
    }

    /**
     * After the cutoff this only logs, and a null deviceBean is ignored without logging. A missing
     * cached package still reaches checkPidStat, which treats it as empty values.
     */
    public void checkPid(DeviceBean deviceBean) {
        if (!isNeedRequest()) {
            L.e(TAG, "The statute of limitations has expired！");
        } else if (deviceBean == null) {
        } else {
            checkPidStat(deviceBean, getMultiModeActivatorPackageByDeviceBean(deviceBean));
        }
    }

    public void getProductInfo(final MultiModeActivatorBean multiModeActivatorBean) {
        // Skips the request if any of the bean's uuid, converted mac or converted address is
        // already cached, so a device is fetched once while its entry exists.
        if (multiModeActivatorBean == null || !isNeedRequest() || this.macProductInfo.get(getUuid(multiModeActivatorBean)) != null || this.macProductInfo.get(ThingBleUtil.convertMac(multiModeActivatorBean.mac)) != null || this.macProductInfo.get(ThingBleUtil.convertMac(multiModeActivatorBean.address)) != null) {
            return;
        }
        // The request sends productId, the resolved uuid and the colon-free lowercase MAC from
        // getMacAddress.
        this.configBusiness.requestProductInfo(multiModeActivatorBean.productId, getUuid(multiModeActivatorBean), getMacAddress(multiModeActivatorBean), new Business.ResultListener<ConfigProductInfoBean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, ConfigProductInfoBean configProductInfoBean, String api) {
                // Nothing is cached on failure, so a later call for the same bean requests again.
                L.i(MultiModeCheckPid.TAG, "getProductInfo onFailure");
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, ConfigProductInfoBean configProductInfoBean, String api) {
                L.i(MultiModeCheckPid.TAG, "getProductInfo onSuccess");
                // Caches even when the returned info is null; checkPidStat then reports prePid and
                // preName as "".
                MultiModeCheckPid.putPackage(MultiModeCheckPid.this, new MultiModeActivatorPackage(multiModeActivatorBean, configProductInfoBean));
            }
        });
    }

    /**
     * Stores the same package object under every non-empty key, mac and address first and uuid
     * last. A missing uuid still leaves the MAC entries in place.
     */
    private void putMultiModeActivatorPackage(MultiModeActivatorPackage multiModeActivatorPackage) {
        MultiModeActivatorBean multiModeActivatorBean;
        String error;
        if (multiModeActivatorPackage == null) {
            error = "putMultiModeActivatorPackage error, multiModeActivatorPackage is null. ";
        } else {
            multiModeActivatorBean = multiModeActivatorPackage.activatorBean;
            if (multiModeActivatorBean == null) {
                error = "putMultiModeActivatorPackage error, multiModeActivatorBean is null. ";
            } else {
                if (!TextUtils.isEmpty(multiModeActivatorBean.mac)) {
                    String convertMac = ThingBleUtil.convertMac(multiModeActivatorBean.mac);
                    a_2.y("putMultiModeActivatorPackage mac:", convertMac, TAG);
                    this.macProductInfo.put(convertMac, multiModeActivatorPackage);
                }
                if (!TextUtils.isEmpty(multiModeActivatorBean.address)) {
                    String convertAddress = ThingBleUtil.convertMac(multiModeActivatorBean.address);
                    a_2.y("putMultiModeActivatorPackage address:", convertAddress, TAG);
                    this.macProductInfo.put(convertAddress, multiModeActivatorPackage);
                }
                // getUuid may ask the device list cache, so it can return a value even when
                // bean.uuid is empty.
                if (TextUtils.isEmpty(getUuid(multiModeActivatorBean))) {
                    return;
                }
                String uuid = getUuid(multiModeActivatorBean);
                a_2.y("putMultiModeActivatorPackage uuid:", uuid, TAG);
                this.macProductInfo.put(uuid, multiModeActivatorPackage);
                return;
            }
        }
        // Reached only when the package or its activator bean is null.
        L.e(TAG, error);
    }

    /**
     * Prefers address over mac and returns "" when both are empty. For example, with only mac
     * "AA:BB:CC:11:22:33" set, it returns "aabbcc112233".
     */
    private String getMacAddress(MultiModeActivatorBean multiModeActivatorBean) {
        if (multiModeActivatorBean == null) {
            return "";
        }
        String macAddress = !TextUtils.isEmpty(multiModeActivatorBean.address) ? multiModeActivatorBean.address : !TextUtils.isEmpty(multiModeActivatorBean.mac) ? multiModeActivatorBean.mac : null;
        return TextUtils.isEmpty(macAddress) ? "" : toLowMacAddress(macAddress);
    }

    /**
     * Tries the uuid first and falls back to the converted MAC on a miss. An entry stored under an
     * address is found only if the device's MAC converts to the same string.
     */
    private MultiModeActivatorPackage getMultiModeActivatorPackageByDeviceBean(DeviceBean deviceBean) {
        if (deviceBean == null) {
            return null;
        }
        if (this.macProductInfo.isEmpty()) {
            return null;
        }
        String uuid = deviceBean.getUuid();
        if (!TextUtils.isEmpty(uuid)) {
            MultiModeActivatorPackage multiModeActivatorPackage = this.macProductInfo.get(uuid);
            if (multiModeActivatorPackage != null) {
                return multiModeActivatorPackage;
            }
        }
        String mac = deviceBean.getMac();
        if (!TextUtils.isEmpty(mac)) {
            String convertMac = ThingBleUtil.convertMac(mac);
            // An empty conversion result returns null instead of looking up an empty key.
            return !TextUtils.isEmpty(convertMac) ? this.macProductInfo.get(convertMac) : null;
        }
        return null;
    }

    /**
     * Falls back to the cached DeviceBean for the bean's devId when uuid is empty, and returns
     * null when the device plugin is unavailable.
     */
    private String getUuid(MultiModeActivatorBean multiModeActivatorBean) {
        if (!TextUtils.isEmpty(multiModeActivatorBean.uuid)) {
            return multiModeActivatorBean.uuid;
        }
        IThingDevicePlugin iThingDevicePlugin = PluginManager.service(IThingDevicePlugin.class);
        if (iThingDevicePlugin == null) {
            return null;
        }
        return iThingDevicePlugin.getDevListCacheManager().getDeviceBean(multiModeActivatorBean.devId).getUuid();
    }

    /**
     * True while the wall-clock time in milliseconds is at or before the fixed constant, so it
     * depends on the device clock. Each call logs the current time.
     */
    private boolean isNeedRequest() {
        long currentTimeMillis = System.currentTimeMillis();
        boolean z = currentTimeMillis <= 1714492800000L;
        L.i(TAG, "isNeedRequest,currentTimeMillis:" + currentTimeMillis);
        return z;
    }

    /**
     * Has no cutoff check and no caching. Null arguments are silently ignored.
     */
    public void getProductInfoWithCallback(final MultiModeActivatorBean multiModeActivatorBean, final IThingDataCallback<ConfigProductInfoBean> iThingDataCallback) {
        if (multiModeActivatorBean != null && iThingDataCallback != null) {
            this.configBusiness.requestProductInfo(multiModeActivatorBean.productId, getUuid(multiModeActivatorBean), getMacAddress(multiModeActivatorBean), new Business.ResultListener<ConfigProductInfoBean>() {
                @Override
                public void onFailure(BusinessResponse businessResponse, ConfigProductInfoBean configProductInfoBean, String api) {
                    L.e(MultiModeCheckPid.TAG, "getProductInfo onFailure");
                    // The caller's callback gets no call when the failure arrives without a
                    // response object.
                    if (businessResponse != null) {
                        iThingDataCallback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
                    }
                }

                @Override
                public void onSuccess(BusinessResponse businessResponse, ConfigProductInfoBean configProductInfoBean, String api) {
                    L.i(MultiModeCheckPid.TAG, "getProductInfo onSuccess");
                    // A success with null info also leaves the callback uncalled.
                    if (configProductInfoBean != null) {
                        iThingDataCallback.onSuccess(configProductInfoBean);
                    }
                }
            });
        }
    }
}
