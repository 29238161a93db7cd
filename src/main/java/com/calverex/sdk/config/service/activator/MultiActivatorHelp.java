/*
 * Keeps one shared set of identifiers for devices taking part in a multi-mode activation, held by
 * an enum singleton. putUuidOrMacInSet records one key per bean, taking the uuid first, then mac,
 * then address, and normalises the last two with ThingBleUtil.convertMac. isMacInSet normalises
 * its argument the same way before looking it up, while isUuidInSet compares the raw string.
 * clearMacOrUuidSet empties the set between runs.
 */
package com.calverex.sdk.config.service.activator;

import android.text.TextUtils;

import com.google.android.material.internal.a_2;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.device.utils.ThingBleUtil;
import com.calverex.smart.sdk.bean.MultiModeActivatorBean;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public enum MultiActivatorHelp {
    INSTANCE;
    
    private static final String TAG = "MultiActivatorHelp";
    /**
     * Raw uuids and convertMac-normalised MACs share this one set. CopyOnWriteArraySet lets
     * readers on other threads check membership without locking, while each add or clear copies
     * the backing array.
     */
    private final Set<String> multiUuidOrMacSet;

    MultiActivatorHelp() {
        this.multiUuidOrMacSet = new CopyOnWriteArraySet<>();
    }

    public void clearMacOrUuidSet() {
        L.i(TAG, "clearMacOrUuidSet");
        this.multiUuidOrMacSet.clear();
    }

    /**
     * Returns false for an empty argument or an empty set before converting, so convertMac runs
     * only when a match is possible.
     */
    public boolean isMacInSet(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return false;
        }
        if (this.multiUuidOrMacSet.isEmpty()) {
            return false;
        }
        // The argument is converted because MAC and address entries are stored in converted form.
        return this.multiUuidOrMacSet.contains(ThingBleUtil.convertMac(mac));
    }

    public boolean isUuidInSet(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            return false;
        }
        if (this.multiUuidOrMacSet.isEmpty()) {
            return false;
        }
        return this.multiUuidOrMacSet.contains(uuid);
    }

    public void putUuidOrMacInSet(MultiModeActivatorBean multiModeActivatorBean) {
        if (multiModeActivatorBean == null) {
            return;
        }
        // Only the first non-empty of uuid, mac and address is stored. For example, a bean with
        // both uuid and mac stores only the uuid, so isMacInSet with its mac returns false.
        if (!TextUtils.isEmpty(multiModeActivatorBean.uuid)) {
            a_2.t(new StringBuilder("put uuid:"), multiModeActivatorBean.uuid, ", in set", TAG);
            this.multiUuidOrMacSet.add(multiModeActivatorBean.uuid);
        } else if (!TextUtils.isEmpty(multiModeActivatorBean.mac)) {
            a_2.t(new StringBuilder("put mac:"), multiModeActivatorBean.mac, ", in set", TAG);
            this.multiUuidOrMacSet.add(ThingBleUtil.convertMac(multiModeActivatorBean.mac));
        } else if (!TextUtils.isEmpty(multiModeActivatorBean.address)) {
            a_2.t(new StringBuilder("put address:"), multiModeActivatorBean.address, ", in set", TAG);
            this.multiUuidOrMacSet.add(ThingBleUtil.convertMac(multiModeActivatorBean.address));
        }
    }
}
