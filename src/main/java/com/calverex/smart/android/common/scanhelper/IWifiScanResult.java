/*
 * Generic one-shot callback, which WifiScanManager uses with lists of WifiScanBean.
 */
package com.calverex.smart.android.common.scanhelper;

/** Hears the result of a Wi-Fi scan. */
public interface IWifiScanResult<T> {
    void onResult(T result);
}
