/*
 * Runs a timed cycle of Wi-Fi scans through WifiScanManager and keeps every result merged by BSSID
 * in memory, pushing the whole merged list to all registered listeners after each result, refused
 * scan or sleeping request. An automatic start from the init state queues an end-of-cycle reset
 * and the first scan. Each result then arrives in forwardScanResult, which reads runStatus to
 * start or schedule the next scan and moves the state on one step. The handler carries the delayed
 * scans and the reset, and stopScan or clearWifiCache drop them early. All state lives in the one
 * shared instance, and a context must be given through startScan before any scan can run.
 */
package com.calverex.smart.android.common.scanhelper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.calverex.smart.android.common.scanhelper.bean.WifiScanBean;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.common.utils.SafeHandler;
import com.calverex.smart.sdk.api.IThingDataCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 智能wifi扫描管理
 * 自动扫描为4次扫描，结果按bssid合并到内存缓存，每次收到扫描结果都会回调所有监听
 *
 * 1. 发起第一次扫描，收到结果后立即发起第二次扫描
 * 2. 收到第二次扫描结果后5秒发起第三次扫描
 * 3. 收到第三次扫描结果后，在扫描周期(120秒)结束前30秒发起第四次扫描
 * 4. 第四次扫描完毕后进入睡眠状态，直到扫描周期结束或stopScan/clearWifiCache时重置
 * */
public class SmartWifiScanManager {
    private static final String TAG = "WifiScanManagement";

    /**初始状态*/
    private static final int STATUS_INIT = 0;
    /**第一次扫描，之后立即扫第二次*/
    private static final int STATUS_FIRST = 1;
    /**第二次扫描，之后延时5秒第三次扫描*/
    private static final int STATUS_SECOND = 2;
    /**第一次延时等待状态,无操作*/
    private static final int STATUS_DELAY_1 = 3;
    /**第三次扫描，第四次扫描在扫描周期结束前30秒发起*/
    private static final int STATUS_THIRD = 4;
    /**第二次延时等待状态,无操作*/
    private static final int STATUS_DELAY_2 = 5;
    /**第四次扫描,扫描完之后变为睡眠状态直到reset*/
    private static final int STATUS_FORTH = 6;
    /**睡眠状态,什么也不会做*/
    private static final int STATUS_SLEEP = 7;

    /**
     * The constructor is private, so every caller shares this instance and with it the cache, the
     * listeners and the cycle state.
     */
    public static final SmartWifiScanManager INSTANCE = new SmartWifiScanManager();

    /**
     * 扫描超时时长，默认是120秒
     */
    private static final int MAX_SCAN_CYCLE = 2 * 60 * 1000;

    /**
     * Milliseconds between the second result and the third scan, sent as a delayed
     * MSG_WHAT_DELAY_SCAN.
     */
    private static final long DELAY_1 = 5000;

    private static final int MSG_WHAT_DELAY_SCAN = 0;

    /**
     * Queued once per cycle, MAX_SCAN_CYCLE after the first automatic scan starts, to put the
     * state back to INIT.
     */
    private static final int MSG_WHAT_END_RESET = 1;

    /**
     * Handed to listeners whenever the cache is empty; it is the same list object every time.
     */
    private static final List<WifiScanBean> EMPTY_WIFI_LIST = new ArrayList<>(0);

    /**
     * Application context saved by startScan and read by every later scan, including the ones the
     * handler starts.
     */
    private Context mContext;

    /**
     * Listeners are called in the order they were added; a listener added twice is called twice,
     * and null entries are skipped.
     */
    private final List<IThingDataCallback<List<WifiScanBean>>> mWifiScanListeners = new ArrayList<>();

    /**
     * Keyed by BSSID, so a later bean for the same BSSID replaces the earlier one; the cache only
     * grows until clearWifiCache, and results of manual scans are merged too.
     */
    private final Map<String, WifiScanBean> wifiScanBeanListCache = new HashMap<>();

    /**
     * updateStatus moves on by adding one, so the STATUS_ constants must stay consecutive in cycle
     * order: INIT, FIRST, SECOND, DELAY_1, THIRD, DELAY_2, FORTH, SLEEP.
     */
    private int runStatus = STATUS_INIT;

    /**扫描计算的最新一次执行起始时间戳*/
    private long startTimeMillis = 0;
    /**扫描计算的时间戳，根据开始时间戳所计算出来的结束时间戳(startTime + MAX_SCAN_CYCLE)*/
    private long endTimeMillis = 0;

    /**
     * Refilled from the cache on each callback and passed by reference, so a listener that keeps
     * it sees its contents change on the next callback.
     */
    private final List<WifiScanBean> resultWifiList = new ArrayList<>();

    private final SafeHandler handler = new SafeHandler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            // This message is only queued while in STATUS_SECOND or STATUS_THIRD, so updateStatus
            // here moves DELAY_1 to THIRD or DELAY_2 to FORTH. A refused scan stays in the delay
            // state, where the next automatic start scans again.
            if (msg.what == MSG_WHAT_DELAY_SCAN) {
                if (realScanWifi() == 0) {
                    updateStatus();
                }
            } else if (msg.what == MSG_WHAT_END_RESET) {
                // At the end of the cycle the state returns to INIT from whatever step it had
                // reached, so a sleeping manager scans again on the next automatic start; the
                // cache is kept.
                resetStatus();
            }
            super.handleMessage(msg);
        }
    };

    private final IWifiScanResult<List<WifiScanBean>> mWifiScanResultCallback = new IWifiScanResult<List<WifiScanBean>>() {
        @Override
        public void onResult(List<WifiScanBean> wifiBeans) {
            // Results of manual and automatic scans both arrive here, so a manual scan that
            // finishes while the cycle is in a scanning state also moves the cycle on.
            forwardScanResult(wifiBeans);
        }
    };

    private SmartWifiScanManager() {

    }

    /**
     * 开始自动扫描，根据当前状态决定是否发起扫描
     * */
    private int startAutoScan() {
        // Picks the action from runStatus and returns a code: -2 while a scan is running, -3 while
        // sleeping, 0 or -1 when a cycle starts or is refused, 1 or -1 when a delayed scan is
        // brought forward, and -4 for any other state.
        L.i(TAG, "startScan runStatus:" + runStatus);

        int result = 0;

        if (runStatus == STATUS_FIRST || runStatus == STATUS_SECOND ||
                runStatus == STATUS_THIRD || runStatus == STATUS_FORTH) {
            L.e(TAG, "WifiScanManagement is working, do nothing and wait for scan-result");
            result = -2;
        } else if (runStatus == STATUS_SLEEP) {
            L.e(TAG, "WifiScanManagement is sleep, do nothing and return scan-result directly");
            // All four scans are done, so listeners just get the cached list again.
            onResultCallback();
            result = -3;
        } else if (runStatus == STATUS_INIT) {
            L.e(TAG, "WifiScanManagement is init, start scan wifi");
            startTimeMillis = System.currentTimeMillis();
            /*扫描截止时间为开始时间后的MAX_SCAN_CYCLE*/
            endTimeMillis = startTimeMillis + MAX_SCAN_CYCLE;
            // Queued before the scan so the 120 s count starts now; it fires whatever step the
            // cycle has reached, so a cycle started at t=0 returns to INIT at t=120 s.
            handler.sendEmptyMessageDelayed(MSG_WHAT_END_RESET, MAX_SCAN_CYCLE);
            // A refused scan starts no cycle: the state stays INIT.
            result = realScanWifi();
            if (result == 0) {
                updateStatus();
            } else {
                handler.removeMessages(MSG_WHAT_END_RESET);
            }
        } else if (runStatus == STATUS_DELAY_1 || runStatus == STATUS_DELAY_2) {
            L.e(TAG, "WifiScanManagement Currently in delayed waiting, the next scan will be advanced");
            /**移除所有的MSG_WHAT_DELAY_SCAN*/
            handler.removeMessages(MSG_WHAT_DELAY_SCAN);
            // The pending delayed scan was removed above, so its timer cannot start a second scan;
            // on success DELAY_1 becomes THIRD or DELAY_2 becomes FORTH. On refusal the state
            // stays in the delay with nothing queued, and only another automatic start or the
            // end-of-cycle reset moves it.
            if (realScanWifi() == 0) {
                updateStatus();
                result = 1;
            } else {
                result = -1;
            }
        } else {
            // Only reached if runStatus holds a value outside 0 to 7; listeners still get the
            // cached list.
            result = -4;
            onResultCallback();
        }
        return result;
    }

    /**
     * 更新转max状态，max继续=max
     * */
    private void updateStatus() {
        L.i(TAG, ">>> update status start<<<");
        L.i(TAG, "pre status : " + runStatus);
        // Capped at SLEEP; only resetStatus takes the state back down.
        if (runStatus < STATUS_SLEEP) {
            runStatus++;
        }
        L.i(TAG, "next status : " + runStatus);
        L.i(TAG, ">>> update status end<<<");
    }

    /**
     * 外部启动扫描调用方法，不使用自动扫描
     *
     * @param context wifi扫描需要此context来获取systemService
     * @return 0 成功，-1 context为空或扫描被拒绝，-5 没有扫描权限
     * */
    public int startScan(Context context) {
        return startScan(context, false);
    }

    /**
     * 外部启动扫描调用方法
     *
     * @param context wifi扫描需要此context来获取systemService
     * @param isAutoScan 是否改方法执行为auto
     * @return 0 及正数表示已发起扫描，负数为错误码，-5 没有扫描权限
     * */
    public int startScan(Context context, boolean isAutoScan) {
        if (context == null) {
            return -1;
        }
        // Which permissions are required depends on the OS level; below O nothing is checked.
        int osV = Build.VERSION.SDK_INT;

        boolean noAccessPermission;

        // From Q on, both CHANGE_WIFI_STATE and fine location must be granted.
        if (osV >= Build.VERSION_CODES.Q) {
            noAccessPermission = !hasPermissions(context, Manifest.permission.CHANGE_WIFI_STATE,
                    Manifest.permission.ACCESS_FINE_LOCATION);
        } else if (osV == Build.VERSION_CODES.P) {
            // On P, CHANGE_WIFI_STATE is required plus either of the two location permissions.
            noAccessPermission = !hasPermissions(context, Manifest.permission.CHANGE_WIFI_STATE)
                    ||
                    (!hasPermissions(context, Manifest.permission.ACCESS_COARSE_LOCATION) &&
                            !hasPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION));
        } else if (osV >= Build.VERSION_CODES.O) {
            // On O and O_MR1 the check fails only when all three are missing, so any one of them
            // lets the scan go ahead.
            noAccessPermission = !hasPermissions(context, Manifest.permission.CHANGE_WIFI_STATE) &&
                    !hasPermissions(context, Manifest.permission.ACCESS_COARSE_LOCATION) &&
                    !hasPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            noAccessPermission = false;
        }

        if (noAccessPermission) {
            L.e(TAG, "has no scan permission");
            return -5;
        }

        // Saved before scanning because realScanWifi reads mContext, not the argument.
        mContext = context.getApplicationContext();
        int scanResult;
        if (isAutoScan) {
            scanResult = startAutoScan();
        } else {
            // A manual scan leaves runStatus as it is; its result still passes through
            // forwardScanResult.
            scanResult = realScanWifi();
        }
        return scanResult;
    }

    /**
     * 判断ssid是否为2.4G wifi：当前连接的wifi频率或扫描缓存中的类型
     * */
    private boolean determineWifi24GType(Context context, String ssid) {
        if (TextUtils.isEmpty(ssid)) {
            return false;
        }

        // A match with the connected network is decided by its frequency; otherwise the cached
        // scan beans are searched.
        WifiInfo wifiInfo = getConnectedWifiInfo(context);
        if (wifiInfo != null && isTwoSsidSame(ssid, wifiInfo.getSSID())) {
            int frequency = getWifiConnectedFrequency(context);
            // For example a connection at 2437 MHz passes is24GHz, while 5180 MHz does not and
            // falls through to the cache.
            if (SmartWifiScanManager.is24GHz(frequency)) {
                return true;
            }
        }

        if (wifiScanBeanListCache.isEmpty()) {
            return false;
        }

        for (WifiScanBean value : wifiScanBeanListCache.values()) {
            if (value == null) {
                continue;
            }
            // Beans whose isWifiType() is 1 count as 2.4 GHz; SSIDs are compared after surrounding
            // quotes are stripped.
            if (value.isWifiType() == 1 && isTwoSsidSame(ssid, value.getSsid())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断ssid是否为5G wifi：当前连接的wifi频率或扫描缓存中的类型
     * */
    private boolean determineWifi5GType(Context context, String ssid) {
        if (TextUtils.isEmpty(ssid)) {
            return false;
        }

        WifiInfo wifiInfo = getConnectedWifiInfo(context);
        if (wifiInfo != null && isTwoSsidSame(ssid, wifiInfo.getSSID())) {
            int frequency = getWifiConnectedFrequency(context);
            if (SmartWifiScanManager.is5G(frequency)) {
                return true;
            }
        }

        if (wifiScanBeanListCache.isEmpty()) {
            return false;
        }

        for (WifiScanBean value : wifiScanBeanListCache.values()) {
            if (value == null) {
                continue;
            }
            // Same search as the 2.4 GHz check, with type 2.
            if (value.isWifiType() == 2 && isTwoSsidSame(ssid, value.getSsid())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when there is no context or no Wi-Fi service.
     */
    private WifiInfo getConnectedWifiInfo(Context context) {
        if (context == null) {
            return null;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return null;
        }
        return wifiManager.getConnectionInfo();
    }

    /**
     * 连接wifi的频率，有了Frequency才能判断是否2.4或者5
     */
    private int getWifiConnectedFrequency(Context context) {
        // -1 fails both is24GHz and is5G, so callers then fall back to the cache.
        if (context == null) {
            return -1;
        }
        WifiManager manager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (manager == null) {
            return -1;
        }
        WifiInfo wifiInfo = getConnectedWifiInfo(context);
        if (wifiInfo == null) {
            return -1;
        }
        return wifiInfo.getFrequency();
    }

    /**
     * Stops at the first permission not granted; with no permissions listed it returns true.
     */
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

    public static boolean is24GHz(int connectedFrequency) {
        // Both bounds are exclusive: 2412 passes, 2400 and 2900 do not.
        return connectedFrequency > 2400 && connectedFrequency < 2900;
    }

    public static boolean is5G(int connectedFrequency) {
        // Both bounds are exclusive: 5180 passes, 4900 and 5900 do not.
        return connectedFrequency > 4900 && connectedFrequency < 5900;
    }


    /**
     * 校验两个ssid是否相同
     * */
    private boolean isTwoSsidSame(String ssid1, String ssid2) {
        // An empty or null SSID on either side counts as no match, even when both are empty.
        if (TextUtils.isEmpty(ssid1) || TextUtils.isEmpty(ssid2)) {
            return false;
        }
        // Quotes are stripped from both, so "\"Home\"" and "Home" match.
        return TextUtils.equals(parseSSID(ssid1), parseSSID(ssid2));
    }

    /**
     * 合并扫描结果并回调，根据当前状态决定是否开始下一次扫描
     * */
    private void forwardScanResult(List<WifiScanBean> result) {
        // Merged first so listeners get this result together with all earlier ones.
        mergeWifiList(result);
        onResultCallback();

        long curTimeMillis;

        long triggerTime;

        if (runStatus == STATUS_FIRST) {
            L.i(TAG, "receive 1st scan result and will scan second immediately");
            // Its return is not checked, so the state below becomes SECOND even when this scan is
            // refused.
            realScanWifi();
        } else if (runStatus == STATUS_SECOND) {
            L.i(TAG, "receive 2nd scan result and will scan third in " + DELAY_1 + " milliseconds");
            handler.sendEmptyMessageDelayed(MSG_WHAT_DELAY_SCAN, DELAY_1);
        } else if (runStatus == STATUS_THIRD) {

            curTimeMillis = System.currentTimeMillis();

            /*截止到扫描周期结束的剩余时间*/
            long diffTime = (endTimeMillis - curTimeMillis);

            /*第四次扫描在扫描周期结束前30秒发起*/
            triggerTime = diffTime - 30000;

            L.i(TAG, "receive 3rd scan and will scan forth in " + triggerTime + " milliseconds");

            // Example: cycle started at t=0 and third result at t=50 s gives diffTime 70000 and
            // triggerTime 40000, so the fourth scan starts at t=90 s, 30 s before the end reset.
            handler.sendEmptyMessageDelayed(MSG_WHAT_DELAY_SCAN, triggerTime);
        } else if (runStatus == STATUS_FORTH) {
            L.i(TAG, "receive 4th scan result");
        } else {
            // In INIT, the delay states and SLEEP a result is only merged and forwarded; the state
            // does not change.
            return;
        }

        // Moves FIRST to SECOND, SECOND to DELAY_1, THIRD to DELAY_2 and FORTH to SLEEP.
        updateStatus();
    }

    private void mergeWifiList(List<WifiScanBean> result) {
        // A null or empty list and null beans leave the cache unchanged.
        if (result != null && !result.isEmpty()) {
            for (WifiScanBean wifiScanBean : result) {
                if (wifiScanBean == null) {
                    continue;
                }
                // HashMap accepts a null key, so all beans with a null BSSID share one entry.
                wifiScanBeanListCache.put(wifiScanBean.getBssid(), wifiScanBean);
            }
        }
    }

    /**
     * 发起回调
     * */
    private void onResultCallback() {
        List<WifiScanBean> wifiScanBeans;
        if (wifiScanBeanListCache.isEmpty()) {
            wifiScanBeans = EMPTY_WIFI_LIST;
            wifiScanBeans.clear();
        } else {
            resultWifiList.clear();
            // Values come in HashMap order, not in scan order.
            resultWifiList.addAll(wifiScanBeanListCache.values());
            wifiScanBeans = resultWifiList;
        }
        L.i(TAG, "onResultCallback, result's size: " + wifiScanBeans.size() + wifiScanBeans);
        // Listeners are called one after another on the calling thread.
        for (IThingDataCallback<List<WifiScanBean>> listListener : mWifiScanListeners) {
            if (listListener == null) {
                continue;
            }
            listListener.onSuccess(wifiScanBeans);
        }
    }

    private String parseSSID(String source) {
        // Only one surrounding pair of quotes is removed; quotes inside the name stay.
        if (source.startsWith("\"") && source.endsWith("\"")) {
            return source.substring(1, source.length() - 1);
        }
        return source;
    }

    private int realScanWifi() {
        L.i(TAG, "realScanWifi");
        // Results come back through the shared mWifiScanResultCallback and so reach
        // forwardScanResult.
        boolean result = WifiScanManager.getInstance().startScan(mContext,
                5, mWifiScanResultCallback);
        if (!result) {
            L.e(TAG, "realScanWifi refused");
            // A refused scan still pushes the cached list, so listeners get an answer without a
            // new result.
            onResultCallback();
        }
        return result ? 0 : -1;
    }

    /**
     * The state and start time are reset and the cycle's pending scans dropped. The next automatic
     * start from INIT begins a new 120 s cycle.
     */
    private void resetStatus() {
        L.i(TAG, "resetStatus");
        // A null token removes every message and callback, both the delayed scans and the
        // end-of-cycle reset.
        handler.removeCallbacksAndMessages(null);
        startTimeMillis = System.currentTimeMillis();
        runStatus = STATUS_INIT;
    }

    public void addWifiScanListener(IThingDataCallback<List<WifiScanBean>> listener) {
        // Nothing is checked here; duplicates are kept and null entries are skipped at callback
        // time.
        mWifiScanListeners.add(listener);
    }

    /**
     * 清除缓存
     * */
    public void clearWifiCache() {
        // Also clears WifiScanManager's cache; listeners are not notified.
        resetStatus();
        wifiScanBeanListCache.clear();
        WifiScanManager.getInstance().clearCache();
    }

    /**
     * 判断wifi类型
     * 例如某些ssid既是2.4又是5g的要判断类型
     *
     * @param context wifi服务
     * @param ssid wifi ssid
     * @param wifiType 1 为2.4G，2 为5G，3 为两者都需要满足
     * @return true if current wifi is support wifiType
     * */
    public boolean determineWifiType(Context context, String ssid, int wifiType) {
        if (context == null || TextUtils.isEmpty(ssid)) {
            return false;
        }
        // Any wifiType other than 1, 2 or 3 returns false.
        if (wifiType == 2) {
            return determineWifi5GType(context, ssid);
        } else if (wifiType == 1) {
            return determineWifi24GType(context, ssid);
        } else if (wifiType == 3) {
            // Both checks must pass, for example an SSID cached once as a type 2 bean and once as
            // a type 1 bean.
            return determineWifi5GType(context, ssid) &&
                    determineWifi24GType(context, ssid);
        }
        return false;
    }

    public boolean removeWifiScanListener(IThingDataCallback<List<WifiScanBean>> listener) {
        // Removes one occurrence and returns false if the listener was not registered.
        return mWifiScanListeners.remove(listener);
    }

    /**
     * 停止扫描
     * */
    public void stopScan() {
        // Resets the state and drops queued messages; the cache and listeners are kept.
        resetStatus();
        WifiScanManager.getInstance().stopScan();
    }
}
