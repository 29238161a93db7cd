package com.calverex.sdk.matter.model.bean;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.calverex.smart.sdk.bean.ThreadNetworkInfoBean;

/**
 * Thing matter auto pair thread device conditions.
 * @see ThreadNetworkInfoBean
 */
public class ThreadPairConditions {
    /**
     * thing gateway id
     */
    public String gwId;
    /**
     * Flag indicating whether the Thing gateway supports Thread.
     */
    public boolean isGwSupportThread = false;
    public boolean isThreadBle = false;
    public boolean isBleActivated = false;
    public boolean isThingCloudActivated = false;
    /**
     * Thread network info
     * @see ThreadNetworkInfoBean
     */
    public ThreadNetworkInfoBean networkInfoBean = null;
    /**
     * indicate that the device is found/discovered by ble
     */
    public boolean isFoundByBle = false;
    public boolean isAttachToMatter = false;
    public boolean useATM = false;
    /**
     * If it is the same space, it is the device ID of the newly added device on the cloud side
     */
    public String cloudNewDeviceDevId = null;
    /**
     * This is the device ID of the successful BLE configuration in the same space
     */
    public String sameSpaceDeviceDevId = null;

    /**
     * same space ble activated sub device
     */
    public boolean isSameSpaceBleActivated() {
        // An empty string counts as not activated, just like null.
        return !TextUtils.isEmpty(sameSpaceDeviceDevId);
    }

    /**
     * Prefers the cloud-side device ID whenever it is non-empty. Otherwise it returns the
     * same-space BLE ID only when useATM is set, even if that ID is null. The result is null when
     * neither applies.
     */
    public String getDeviceIdForBindGw() {
        if (! TextUtils.isEmpty(cloudNewDeviceDevId)) {
            return cloudNewDeviceDevId;
        } else if (useATM) {
            return sameSpaceDeviceDevId;
        }
        return null;
    }

    @NonNull
    @Override
    public String toString() {
        // networkInfoBean is logged only as a presence flag. The device IDs, isFoundByBle and
        // useATM are left out.
        return "ThreadPairConditions{" +
                "gwId='" + gwId + '\'' +
                ", isGwSupportThread=" + isGwSupportThread +
                ", isThreadBle=" + isThreadBle +
                ", isBleActivated=" + isBleActivated +
                ", isThingCloudActivated=" + isThingCloudActivated +
                ", isSameSpaceBleActivated=" + isSameSpaceBleActivated() +
                ", isAttachToMatter=" + isAttachToMatter +
                ", networkInfoBean = " + (networkInfoBean != null) +
                '}';
    }
}
