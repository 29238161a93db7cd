/*
 * Starts Wi-Fi scans of a requested type through WifiScanManager after checking the permissions
 * the running OS level needs, and hands the list to the caller's callback. On API 28 and above,
 * when isNeedWaitScanResult is set, a repeat request of the same type within 30 s of the last scan
 * start is answered from the last delivered list instead of scanning. The last list, start time
 * and type are shared by all callers of the one instance.
 */
package com.calverex.smart.android.common.scanhelper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.calverex.smart.android.common.scanhelper.bean.WifiScanBean;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.sdk.api.IThingDataCallback;

import java.util.List;

/**
 * wifi扫描帮助助手
 */
public class WifiScanHelper {
    private static final String TAG = "WifiScanHelper";
    /**
     * Set when a scan is started, also when the start is refused, not when its result arrives, so
     * the 30 s window counts from the start attempt; zero until then.
     */
    private long preStartScanTime = 0;
    /**
     * Replaced only when a result is delivered; a refused start keeps the previous list.
     */
    private List<WifiScanBean> mCacheScanBean;
    /**
     * Type of the last started scan, compared with the requested type before reusing the list; 0
     * until the first scan.
     */
    private int preScanType;
    /**
     * Reuse window in milliseconds.
     */
    private static long TIME_HOLD = 30 * 1000;

    private static final String CHANGE_WIFI_STATE = Manifest.permission.CHANGE_WIFI_STATE;
    private static final String ACCESS_COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
    private static final String ACCESS_FINE_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;

    /**
     * String codes passed to onError.
     */
    public static final String ERROR_CODE_NO_PERMISSION = "-1";
    public static final String ERROR_CODE_SCAN_FAILURE = "-2";

    public static class SingleHolder {

        /**
         * The JVM creates this when the holder is first used, so the helper is built on the first
         * getInstance call.
         */
        private static final WifiScanHelper S_INSTANCE = new WifiScanHelper();

        public static WifiScanHelper getInstance() {
            return S_INSTANCE;
        }

        private SingleHolder() {
        }
    }

    private WifiScanHelper() {
    }

    public static WifiScanHelper getInstance() {
        return SingleHolder.getInstance();
    }

    /**
     * 扫描wifi 的方法，支持wifi类型
     * 该扫描类依赖于{@link WifiScanHelper#startScanWithType} 方法，只不过使用默认1type来扫描
     *
     * @param context                 用于获取wifi相关数据接口的context
     * @param iThingDataCallback 获取wifi的回调
     */
    public void startScan(final Context context, final IThingDataCallback<List<WifiScanBean>> iThingDataCallback) {
        // Uses type 1 and allows reuse of a recent result.
        startScanWithType(context, 1, iThingDataCallback);
    }

    public void startScanWithType(final Context context, int wifiType, final IThingDataCallback<List<WifiScanBean>> iThingDataCallback) {
        // Reuse of a recent result is allowed by default.
        startScanWithType(context, wifiType, true, iThingDataCallback);
    }

    /**
     * 扫描wifi函数
     * 该函数可以支持扫描指定wifi type的wifi
     *
     * @param context                 用于获取wifi相关数据接口的context
     * @param wifiType      wifi类型
     * @param iThingDataCallback 获取wifi的回调
     * @param isNeedWaitScanResult 是否允许在30秒内复用上次同类型的扫描结果
     *
     */
    public void startScanWithType(final Context context, final int wifiType, final boolean isNeedWaitScanResult, final IThingDataCallback<List<WifiScanBean>> iThingDataCallback) {
        int osV = Build.VERSION.SDK_INT;
        // Stays false below O, where no permission is checked.
        boolean noAccessPermission = false;

        if (osV >= Build.VERSION_CODES.Q) {
            noAccessPermission = !hasPermissions(context, CHANGE_WIFI_STATE, ACCESS_FINE_LOCATION);
        } else if (osV == Build.VERSION_CODES.P) {
            // On P, CHANGE_WIFI_STATE is required plus either location permission.
            noAccessPermission = !hasPermissions(context, CHANGE_WIFI_STATE) ||
                    (!hasPermissions(context, ACCESS_COARSE_LOCATION) &&
                            !hasPermissions(context, ACCESS_FINE_LOCATION));
        } else if (osV >= Build.VERSION_CODES.O) {
            // On O and O_MR1 any one of the three permissions is enough.
            noAccessPermission = !hasPermissions(context, CHANGE_WIFI_STATE) &&
                    !hasPermissions(context, ACCESS_COARSE_LOCATION) &&
                    !hasPermissions(context, ACCESS_FINE_LOCATION);
        }

        if (noAccessPermission) {
            L.i(TAG, "has no scan permission");
            // Returns without scanning and without touching the stored time, type or list.
            iThingDataCallback.onError(ERROR_CODE_NO_PERMISSION, "has no scan permission");
            return;
        }

        boolean useCache = false;
        // Example on API 29: same type, previous start 20 s ago and a list delivered, so the list
        // is reused; at 31 s, with another type, or before any list arrived, a new scan starts.
        if (isNeedWaitScanResult
                && osV >= Build.VERSION_CODES.P // 仅在API 28及以上复用缓存结果
                && preScanType == wifiType
                && preStartScanTime != 0
                && (System.currentTimeMillis() - preStartScanTime) <= TIME_HOLD
                && mCacheScanBean != null) {
            useCache = true;
        }
        if (useCache) {
            L.i(TAG, "wifi scan use cache");
            if (null != iThingDataCallback) {
                iThingDataCallback.onSuccess(mCacheScanBean);
            }
        } else {
            L.i(TAG, "startWifiScan");
            // Recorded before the start call, so both update even when the start is refused.
            preStartScanTime = System.currentTimeMillis();
            preScanType = wifiType;
            boolean startResult = WifiScanManager.getInstance().startScan(context,
                    wifiType,
                    new IWifiScanResult<List<WifiScanBean>>() {
                @Override
                public void onResult(List<WifiScanBean> scanBeanList) {
                    // Kept for reuse within the window and as the answer when a later start is
                    // refused.
                    mCacheScanBean = scanBeanList;
                    if (null != iThingDataCallback) {
                        iThingDataCallback.onSuccess(scanBeanList);
                    }
                }
            });
            // A refused start returns the previous cached list, or the scan failure if no scan has
            // delivered a result yet.
            if (null != iThingDataCallback && !startResult) {
                L.e(TAG, "[startScanWithType] startScan called NOT success，use cache");
                if (mCacheScanBean == null) {
                    iThingDataCallback.onError(ERROR_CODE_SCAN_FAILURE, "scan refused");
                } else {
                    iThingDataCallback.onSuccess(mCacheScanBean);
                }
            }
        }
    }

    private boolean hasPermissions(Context context, String... permissions) {
        if (permissions != null && permissions.length > 0) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    L.i(TAG, "no Permission :" + permission);
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Zero before any scan has been started.
     */
    public long getPreStartScanTime() {
        return preStartScanTime;
    }

    public void stopScan() {
        // The stored list, time and type are left as they were.
        WifiScanManager.getInstance().stopScan();
    }
}
