/*
 * A single enum instance gives the Matter code one access point to the device and hardware plugins
 * and the Matter connection manager. Each call looks the plugin up again through PluginManager, so
 * nothing is cached here. When a plugin is missing, the methods return null, an empty list or
 * false.
 */
package com.calverex.sdk.matter.business;

import com.calverex.sdk.core.PluginManager;
import com.calverex.sdk.matter.presenter.ThingMatterDeviceConnectManager;
import com.calverex.smart.android.hardware.bean.HgwBean;
import com.calverex.smart.home.sdk.ThingHomeDataStore;
import com.calverex.smart.interior.api.IThingDevicePlugin;
import com.calverex.smart.interior.api.IThingHardwarePlugin;
import com.calverex.smart.interior.device.bean.DeviceRespBean;
import com.calverex.smart.sdk.api.IThingDeviceListManager;
import com.calverex.smart.sdk.bean.DeviceBean;
import com.calverex.smart.sdk.bean.ProductBean;

import java.util.ArrayList;
import java.util.List;

/** The Matter part's view of the SDK's device data, LAN devices and Matter sessions. */
public enum ModuleBusiness {
    INSTANCE;

    /** Null when no device plugin is registered. */
    public IThingDeviceListManager getThingDeviceInstance() {
        IThingDevicePlugin plugin = PluginManager.service(IThingDevicePlugin.class);
        return plugin == null ? null : plugin.getThingSmartDeviceInstance();
    }

    /**
     * The device plugin's list cache serves as the data store; null when no device plugin is
     * registered.
     */
    private ThingHomeDataStore store() {
        IThingDevicePlugin plugin = PluginManager.service(IThingDevicePlugin.class);
        return plugin == null ? null : plugin.getDevListCacheManager();
    }

    public DeviceRespBean getDeviceRespBean(String devId) {
        ThingHomeDataStore store = store();
        return store == null ? null : store.getDevRespBean(devId);
    }

    /**
     * Returns a new list on each call with only the store's DeviceRespBean entries; other
     * DeviceBean kinds are skipped.
     */
    public List<DeviceRespBean> getDeviceRespBeanList() {
        List<DeviceRespBean> devices = new ArrayList<>();
        ThingHomeDataStore store = store();
        if (store != null) {
            for (DeviceBean device : store.getDeviceList()) {
                if (device instanceof DeviceRespBean) {
                    devices.add((DeviceRespBean) device);
                }
            }
        }
        return devices;
    }

    /**
     * Scans that list in order; a null uuid never matches, and the first device with an equal uuid
     * wins.
     */
    public DeviceRespBean getDeviceRespBeanByUuid(String uuid) {
        for (DeviceRespBean device : getDeviceRespBeanList()) {
            if (uuid != null && uuid.equals(device.getUuid())) {
                return device;
            }
        }
        return null;
    }

    /** The device as the LAN sees it while it is online there, else null. */
    public HgwBean getCacheHgwBeanByDevId(String devId) {
        IThingHardwarePlugin plugin = PluginManager.service(IThingHardwarePlugin.class);
        return plugin == null ? null : plugin.getHardwareInstance().getDevId(devId);
    }

    /** Whether the app has an operational Matter session to the device. */
    public boolean isMatterOnline(String devId) {
        return ThingMatterDeviceConnectManager.INSTANCE.isOnline(devId);
    }

    public boolean isLocalOnline(String devId) {
        // Counts as locally online whenever the hardware plugin has a LAN record for the device.
        return getCacheHgwBeanByDevId(devId) != null;
    }

    /**
     * A product the store doesn't know counts as not low power.
     */
    public boolean isLowPower(String productId) {
        ProductBean product = store() == null ? null : store().getProductBean(productId);
        return product != null && product.lowPower;
    }

    public boolean isThingGateway(DeviceBean device) {
        // device must not be null; an unknown product counts as not a gateway.
        ProductBean product = store() == null ? null : store().getProductBean(device.getProductId());
        return product != null && product.gateway;
    }
}
