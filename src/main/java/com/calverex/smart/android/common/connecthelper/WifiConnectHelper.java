/*
 * Connects the device to one named Wi-Fi network and reports the outcome once through an
 * INetWorkCallback. startConnectWifi records the target, usually looks it up in the shared scan
 * cache, then on Q and later issues a NetworkRequest with a WifiNetworkSpecifier whose
 * NetworkCallback binds the process to the network; on earlier versions it adds a
 * WifiConfiguration through WifiManager and waits for a WiFiBroadcastReceiver match. A 15-second
 * timeout on the main looper backs every path. onSuccess and onFail end an attempt by clearing
 * isConnecting, notifying and dropping the callback, unregistering the receiver and cancelling the
 * timeout. All this state lives on one shared instance, so only one attempt runs at a time.
 */
package com.calverex.smart.android.common.connecthelper;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.MacAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.calverex.smart.android.common.scanhelper.WifiScanManager;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.common.utils.SafeHandler;
import com.calverex.smart.android.common.utils.callback.INetWorkCallback;
import com.calverex.smart.sdk.ThingBaseSdk;

import java.util.List;

public class WifiConnectHelper {
    private static final String TAG = "WifiConnectHelper";

    /**
     * Carries only the connect timeout. removeCallbacksAndMessages(null) cancels it.
     */
    private final Handler handler = new SafeHandler(Looper.getMainLooper());

    private Context mContext;

    /**
     * Set by startConnectWifi. It is cleared by onAvailable, onSuccess, onFail, releaseWifi and
     * cleanWifiConnect.
     */
    private boolean isConnecting = false;

    private WifiManager mWifiManager;

    private ConnectivityManager connectivityManager;

    @Nullable
    private WiFiBroadcastReceiver mWiFiBroadcastReceiver;

    @Nullable
    private INetWorkCallback callback;

    /**
     * Target of the current attempt. The connect methods and checkAlreadyConnected read these
     * fields instead of taking them as parameters.
     */
    private String ssid, pwd;

    public static class SingleHolder {
        /**
         * Holder class initialisation creates the instance on first use, and the JVM makes that
         * creation thread-safe.
         */
        private static final WifiConnectHelper S_INSTANCE = new WifiConnectHelper();

        @NonNull
        public static WifiConnectHelper getInstance() {
            return S_INSTANCE;
        }

        private SingleHolder() {
        }
    }

    @NonNull
    public static WifiConnectHelper getInstance() {
        return WifiConnectHelper.SingleHolder.getInstance();
    }

    private ConnectivityManager.NetworkCallback networkCallback;

    @NonNull
    private ConnectivityManager.NetworkCallback getNetworkCallback() {
        // Created lazily and reused. releaseWifi unregisters it and sets it to null, so a request
        // after a release gets a new instance.
        if (networkCallback == null) {
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onAvailable(@NonNull Network network) {
                    super.onAvailable(network);
                    isConnecting = false;
                    if (connectivityManager != null) {
                        // Binding routes this process's sockets over the requested Wi-Fi network
                        // even when another network is the default. It is skipped if that network
                        // is already bound.
                        if (connectivityManager.getBoundNetworkForProcess() != network) {
                            connectivityManager.bindProcessToNetwork(network);
                        }
                        onSuccess(network);
                        L.d(TAG, "is connect success");
                    }
                }

                @Override
                public void onLost(@NonNull Network network) {
                    super.onLost(network);
                    L.e(TAG, "[onLost] wifi Specifier connect Lost");
                    // Drops the request and the process binding. Unlike onFail, it does not notify
                    // the callback or cancel the timeout.
                    releaseWifi();
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                    L.e(TAG, "[onUnavailable] ");
                    // The platform could not satisfy the request, so the attempt fails at once.
                    onFail();
                }
            };
        }

        return networkCallback;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void startConnectWifi(Context context, String ssid, String pwd, INetWorkCallback callback) {
        // Defaults to checking the scan cache.
        startConnectWifi(context, ssid, pwd, true, callback);
    }

    /**
     * @param isCheckScanCache true : check scan cache
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void startConnectWifi(Context context, String ssid, String pwd, final boolean isCheckScanCache, INetWorkCallback callback) {
        // A concurrent call is rejected straight to its own callback. The running attempt's
        // callback and fields are left untouched.
        if (isConnecting) {
            L.e(TAG, "[startConnectWifi] isConnecting = true");
            if (null != callback) {
                callback.onUnavailable();
            }
            return;
        }

        isConnecting = true;
        mContext = context;
        this.ssid = ssid;
        this.pwd = pwd;
        this.callback = callback;

        // Managers are fetched through the application context only when not already cached.
        // cleanWifiConnect clears them.
        if (connectivityManager == null) {

            connectivityManager =
                (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                L.e(TAG, "[startConnectWifi] connectivityManager cannot init");
                onFail();
            }
        }
        if (mWifiManager == null) {

            mWifiManager =
                (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (mWifiManager == null) {
                L.e(TAG, "[startConnectWifi] mWifiManager cannot init");
                onFail();
            }
        }

        // Without the cache check, only the SSID is used, with no BSSID and no password, so this
        // path suits open networks.
        if (!isCheckScanCache) {
            connectWIFIWithoutPassword(ssid);
        } else {

            // The first cached entry whose SSID equals ssid exactly (case-sensitive) wins. For a
            // network with several access points, that entry's BSSID is the one used later.
            ScanResult scanResult = getScanResultByCache(ssid);
            if (scanResult == null) {
                L.e(TAG, "[startConnectBySpecial] scanResult is NULL after check");
                onFail();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startConnectBySpecial(scanResult);
                } else {
                    startConnectByConnector(scanResult);
                }
            }
        }

        // 15 000 ms timeout for the whole attempt, unless it has already failed.
        if (isConnecting) {
            // onSuccess and onFail cancel this post, so a finished attempt is not also timed out.
            handler.postDelayed(() -> onConnectTimeout(), 15 * 1000);
        }
    }

    /**
     * On pre-Q devices the receiver is registered before the network is enabled, so the connect
     * broadcast is not missed.
     */
    private void connectWIFIWithoutPassword(String ssid) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {


            WifiNetworkSpecifier.Builder specifierBuilder =
                PlatformApiUtils.createNetworkSpecifierBuilder().setSsid(parseSSID(ssid));


            NetworkRequest request =
                new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .setNetworkSpecifier(specifierBuilder.build()).build();

            if (request != null) {
                connectivityManager.requestNetwork(request, getNetworkCallback());
            }
        } else {
            registerWifiBroadcastReceiver(ssid);
            WifiConfiguration wifiConfig = new WifiConfiguration();
            // WifiConfiguration expects a quoted SSID. parseSSID strips any existing quotes first,
            // so both "\"Lab\"" and "Lab" end up as "\"Lab\"".
            wifiConfig.SSID = "\"" + parseSSID(ssid) + "\"";
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

            // addNetwork returns the new network id, which enableNetwork then enables with a
            // connect attempt.
            mWifiManager.enableNetwork(mWifiManager.addNetwork(wifiConfig), true);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void startConnectBySpecial(ScanResult scanResult) {
        if (scanResult == null) {
            L.e(TAG, "[startConnectBySpecial] scanResult is NULL");
            onFail();
            return;
        }

        // The branch is chosen from the capabilities string. For example, "[WPA2-PSK-CCMP][ESS]"
        // goes to the WPA path, "[WEP][ESS]" to the WEP path, "[ESS]" to the open path, and
        // "[SAE][ESS]" (password required but no wpa or wep) fails.
        if (isWifiPasswordRequired(scanResult.capabilities)) {
            if (scanResult.capabilities.toLowerCase().contains("wpa")) {
                L.i(TAG, "[startConnectBySpecial] connectWIFIWithWPAPassword");
                connectWIFIWithWPAPassword(scanResult);
            } else if (scanResult.capabilities.toLowerCase().contains("wep")) {
                L.i(TAG, "[startConnectBySpecial] connectWIFIWithWEPPassword");
                connectWIFIWithWEPPassword(scanResult);
            } else {
                com.google.android.material.internal.a_2.s(
                    new StringBuilder("[startConnectBySpecial] no support Wi-Fi type: "), scanResult.capabilities, TAG);
                onFail();
            }
        } else {
            com.google.android.material.internal.a_2.t(new StringBuilder("[startConnectBySpecial] type:"),
                scanResult.capabilities, ", connectWIFIWithoutPassword", TAG);
            connectWIFIWithoutPassword(scanResult);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void connectWIFIWithWPAPassword(ScanResult scanResult) {
        // The specifier pins both the SSID and the scanned BSSID, so only that access point can
        // satisfy the request.
        WifiNetworkSpecifier.Builder builder =
            PlatformApiUtils.createNetworkSpecifierBuilder().setSsid(parseSSID(ssid))
                .setBssid(MacAddress.fromString(scanResult.BSSID));


        // "[WPA3-SAE-CCMP]" uses a WPA3 passphrase. Any other string containing wpa, such as
        // "[WPA2-PSK-CCMP]", uses WPA2.
        if (scanResult.capabilities.toLowerCase().contains("wpa3")) {
            builder.setWpa3Passphrase(pwd);
        } else {
            PlatformApiUtils.setSpecifierWpa2Passphrase(builder, pwd);
        }

        NetworkRequest request =
            new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(builder.build()).build();

        if (request != null) {
            connectivityManager.requestNetwork(request, getNetworkCallback());
        }
    }

    private void connectWIFIWithoutPassword(ScanResult scanResult) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            WifiNetworkSpecifier.Builder builder =
                PlatformApiUtils.createNetworkSpecifierBuilder().setSsid(parseSSID(ssid))
                    .setBssid(MacAddress.fromString(scanResult.BSSID));

            NetworkRequest request =
                new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .setNetworkSpecifier(builder.build()).build();

            if (request != null) {
                connectivityManager.requestNetwork(request, getNetworkCallback());
            }
        } else {
            WifiConfiguration wifiConfig = new WifiConfiguration();
            // ScanResult.SSID is wrapped in quotes here, as WifiConfiguration expects.
            wifiConfig.SSID = "\"" + scanResult.SSID + "\"";
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

            mWifiManager.enableNetwork(mWifiManager.addNetwork(wifiConfig), true);
        }
    }

    private void connectWIFIWithWEPPassword(ScanResult scanResult) {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = "\"" + scanResult.SSID + "\"";
        // A quoted key is treated as an ASCII key. Both OPEN and SHARED authentication are allowed
        // for it.
        wifiConfig.wepKeys[0] = "\"" + pwd + "\"";
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);

        mWifiManager.enableNetwork(mWifiManager.addNetwork(wifiConfig), true);
    }

    private void startConnectByConnector(ScanResult scanResult) {
        // Registered before the configuration is added, so the connect broadcast is not missed.
        registerWifiBroadcastReceiver(scanResult.SSID);

        if (isWifiPasswordRequired(scanResult.capabilities)) {
            L.i(TAG, "[startConnectByConnector] start connect WifiConfiguration");
            WifiConfiguration wifiConfig = new WifiConfiguration();
            // Uses the stored target ssid rather than scanResult.SSID. The quoted preSharedKey
            // marks the password as an ASCII passphrase for WPA or WPA2 (RSN).
            wifiConfig.SSID = "\"" + ssid + "\"";
            wifiConfig.preSharedKey = "\"" + pwd + "\"";
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

            mWifiManager.enableNetwork(mWifiManager.addNetwork(wifiConfig), true);
        } else {
            L.i(TAG, "[startConnectByConnector] connectWIFIWithoutPassword");
            connectWIFIWithoutPassword(scanResult);
        }
    }

    @Nullable
    private ScanResult getScanResultByCache(String targetSsid) {
        List<ScanResult> scanResults = WifiScanManager.getInstance().getScanCache();
        ScanResult result = null;
        for (ScanResult scanResult : scanResults) {
            if (targetSsid.equals(scanResult.SSID)) {
                result = scanResult;
                break;
            }
        }
        if (result == null) {
            return null;
        }
        return result;
    }

    private boolean isWifiPasswordRequired(String capabilities) {
        // These are case-sensitive substring tests. "[WPA2-PSK-CCMP][ESS]" and "[WEP][ESS]" return
        // true, while "[ESS]" returns false.
        return ((((((capabilities.contains("WEP")) || (capabilities.contains("WPA")))
            || (capabilities.contains("PSK"))) || (capabilities.contains("EAP")))
            || (capabilities.contains("SAE")))) || (capabilities.contains("WAPI"));
    }

    private void registerWifiBroadcastReceiver(String wifiName) {
        // Only one receiver exists at a time. While one is registered, later calls keep it and its
        // original target SSID.
        if (mWiFiBroadcastReceiver == null) {
            mWiFiBroadcastReceiver = new WiFiBroadcastReceiver(wifiName, network -> {
                onSuccess(network);
            });
            IntentFilter mIntentFilter = new IntentFilter();
            mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION); // network state
            // Registered on the stored context. Every unregister call uses the same mContext.
            mContext.registerReceiver(mWiFiBroadcastReceiver, mIntentFilter);
        }
    }

    private void onConnectTimeout() {
        L.e(TAG, "[run] connect wifi timeout");
        // On Q and later a timeout means failure. Earlier versions may have connected without a
        // matching broadcast, so the current connection is checked instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            onFail();
        } else {
            checkAlreadyConnected();
        }
    }

    private String parseSSID(final String source) {
        String target = source;
        // "\"Lab\"" becomes "Lab"; "Lab" is returned unchanged.
        if (source.startsWith("\"") && source.endsWith("\"")) {
            target = source.substring(1, source.length() - 1);
        }
        return target;
    }

    /**
     * check is already connected successful. if success exec onSuccess else onFail.
     */
    private void checkAlreadyConnected() {
        // Managers are fetched fresh from mContext here instead of being read from the fields.
        WifiManager mWifiManager =
            (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();

        Network network = null;
        ConnectivityManager connectivityManager =
            (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null != connectivityManager) {
            network = connectivityManager.getActiveNetwork();
        } else {
            L.e(TAG, "[checkAlreadyConnected] connManager is null!");
        }

        // A missing connection info or active network counts as failure.
        if (null == wifiInfo || null == network) {
            onFail();
            return;
        }

        String ssid = wifiInfo.getSSID();
        com.google.android.material.internal.a_2.A(
            new StringBuilder("checkAlreadyConnected: wifi connected: ").append(ssid).append(", targetSSID: "),
            this.ssid, TAG);
        ssid = removeQuotationMarks(ssid);
        // The current SSID, unquoted, must equal the target stored for this attempt.
        if (TextUtils.equals(ssid, this.ssid)) {
            onSuccess(network);
        } else {
            com.google.android.material.internal.a_2.s(
                new StringBuilder("checkAlreadyConnected: wifi connected: ").append(ssid)
                    .append(" not match targetSSID: "),
                this.ssid, TAG);
            onFail();
        }
    }

    @NonNull
    private String removeQuotationMarks(@Nullable String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        if ((str.startsWith("\"") && str.endsWith("\"")) && str.length() > 2) {
            return str.substring(1, str.length() - 1);
        }
        return str;
    }

    /**
     * Synchronized because it can run on the main looper, in the broadcast receiver and on the
     * network callback's thread. Nulling the callback ensures it is notified at most once per
     * attempt. The network request and process binding stay in place.
     */
    private synchronized void onSuccess(Network network) {
        L.d(TAG, "[onSuccess] ");
        isConnecting = false;
        if (null != callback) {
            callback.onAvailable(network);
            callback = null;
        }
        if (mWiFiBroadcastReceiver != null) {
            mContext.unregisterReceiver(mWiFiBroadcastReceiver);
            mWiFiBroadcastReceiver = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    private synchronized void onFail() {
        L.d(TAG, "[onFail] ");
        isConnecting = false;
        if (null != callback) {
            callback.onUnavailable();
            callback = null;
        }

        // Unlike onSuccess, this also unregisters the network request and removes the process
        // binding.
        releaseWifi();
        if (mWiFiBroadcastReceiver != null) {
            mContext.unregisterReceiver(mWiFiBroadcastReceiver);
            mWiFiBroadcastReceiver = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void releaseWifi() {
        isConnecting = false;

        // Falls back to the SDK application context when no manager is cached, for example after
        // cleanWifiConnect.
        if (connectivityManager == null) {
            connectivityManager =
                (ConnectivityManager) ThingBaseSdk.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        if (connectivityManager != null) {
            L.i(TAG, "release wifi connect");
            if (networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
                networkCallback = null;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                L.i(TAG, "release to bind null");
                // Binding to null returns the process to the default network. This is done only on
                // Q and later, the versions that use the specifier path.
                connectivityManager.bindProcessToNetwork(null);
            }
        }
    }

    /**
     * Full reset of state, credentials and cached managers, the receiver and the pending timeout.
     * The next startConnectWifi obtains them again.
     */
    public void cleanWifiConnect() {
        releaseWifi();
        isConnecting = false;
        callback = null;
        if (mWiFiBroadcastReceiver != null) {
            // The receiver must be unregistered before mContext is cleared below, because
            // unregistering needs that context.
            mContext.unregisterReceiver(mWiFiBroadcastReceiver);
            mWiFiBroadcastReceiver = null;
        }
        handler.removeCallbacksAndMessages(null);
        mContext = null;
        ssid = null;
        pwd = null;
        mWifiManager = null;
        connectivityManager = null;
    }

}
