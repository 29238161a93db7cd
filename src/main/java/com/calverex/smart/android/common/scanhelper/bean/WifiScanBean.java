/*
 * Holds one Wi‑Fi scan result (SSID, BSSID, level, capabilities and frequency type) and works out
 * from the capabilities string whether a password is needed. The six-argument constructor computes
 * isNeedPwd once through isWifiPasswordRequired. Later setters only store their values and
 * recompute nothing, and signalStrengthLevel is set only through its setter.
 */
package com.calverex.smart.android.common.scanhelper.bean;

public class WifiScanBean {


    private int wifiFrequencyType;

    @Deprecated
    private int wifiType;


    private String ssid;

    private String bssid;

    private int level;

    // 是否需要密码
    private boolean isNeedPwd = true;

    // 密码能力
    private String capabilities;

    // 信号强度
    private int signalStrengthLevel;
    public WifiScanBean() {}

    @Deprecated
    public WifiScanBean(int wifiType, String ssid, String bssid, int level) {
        this.wifiType = wifiType;
        this.ssid = ssid;
        this.bssid = bssid;
        this.level = level;
    }

    /**
     * capabilities must not be null, because isWifiPasswordRequired calls isEmpty on it and would
     * throw NullPointerException.
     */
    public WifiScanBean(int wifiFrequencyType, int wifiType, String ssid, String bssid, int level, String capabilities) {
        this.wifiFrequencyType = wifiFrequencyType;
        this.wifiType = wifiType;
        this.ssid = ssid;
        this.bssid = bssid;
        this.level = level;
        this.isNeedPwd = isWifiPasswordRequired(capabilities);
        this.capabilities = capabilities;
    }

    /**
     * Only an empty string or the exact text "[ESS]" or "[ess]" counts as open. For example,
     * "[WPA2-PSK-CCMP][ESS]" and "[ESS][WPS]" both give true, and so does "[Ess]", because equals
     * is case-sensitive.
     */
    private boolean isWifiPasswordRequired(String capabilities) {
        if (capabilities.isEmpty()) {
            return false; // 没有密码的网络
        } else if (capabilities.equals("[ESS]") || capabilities.equals("[ess]")) {
            return false; // 仅限于ESS网络，表示开放网络（没有安全性）
        } else {
            return true; // 任何其他网络类型都可能需要密码
        }
    }

    public String getBssid() {
        return bssid;
    }

    public String getCapabilities() {
        return capabilities;
    }

    public int getLevel() {
        return level;
    }

    public int getSignalStrengthLevel() {
        return signalStrengthLevel;
    }

    public String getSsid() {
        return ssid;
    }

    public int getWifiFrequencyType() {
        return wifiFrequencyType;
    }

    public boolean isNeedPwd() {
        return isNeedPwd;
    }

    /**
     * Returns the deprecated wifiType int set by a constructor or by setWifiType.
     */
    public int isWifiType() {
        return wifiType;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    /**
     * Stores the string only: isNeedPwd keeps the value computed in the constructor or set through
     * setNeedPwd.
     */
    public void setCapabilities(String capabilities) {
        this.capabilities = capabilities;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setNeedPwd(boolean needPwd) {
        isNeedPwd = needPwd;
    }

    public void setSignalStrengthLevel(int signalStrengthLevel) {
        this.signalStrengthLevel = signalStrengthLevel;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setWifiFrequencyType(int wifiFrequencyType) {
        this.wifiFrequencyType = wifiFrequencyType;
    }

    public void setWifiType(int wifiType) {
        this.wifiType = wifiType;
    }

    @Override
    public String toString() {
        return "WifiScanBean{" +
                "wifiType=" + wifiType +
                ", ssid='" + ssid + '\'' +
                ", bssid='" + bssid + '\'' +
                ", level=" + level +
                ", isNeedPwd=" + isNeedPwd +
                ", capabilities='" + capabilities + '\'' +
                ", signalStrengthLevel=" + signalStrengthLevel +
                ", wifiFrequencyType=" + wifiFrequencyType +
                '}';
    }
}
