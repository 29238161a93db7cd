/*
 * Reads and fills a local store of products, product configs, panel info and devices. The put and
 * add methods fill the store, the getters read it, and queryDev also fetches from the cloud.
 * Product beans are found by id and version, while the other product data is found by product id
 * alone. MQTT listeners are keyed by the bean class of their protocol, so unregistering must pass
 * the same class that was used to register.
 */
package com.calverex.smart.sdk.api;

import com.calverex.smart.home.sdk.bean.ProductRefBean;
import com.calverex.smart.interior.device.IDeviceMqttProtocolListener;
import com.calverex.smart.interior.device.IThingHardwareOnlineStatusListener;
import com.calverex.smart.interior.device.bean.DeviceRespBean;
import com.calverex.smart.sdk.bean.DeviceBean;
import com.calverex.smart.sdk.bean.ProductBean;
import com.calverex.smart.sdk.bean.ProductPanelInfoBean;
import com.calverex.smart.sdk.bean.ProductStandardConfig;

import java.util.ArrayList;
import java.util.List;

/** The device plugin's local data. */
public interface IThingDeviceListManager {
    /**
     * Needs the version as well as the id, so two versions of one product are kept apart.
     */
    ProductBean getProductBeanByVer(String productId, String productVer);

    ProductStandardConfig getStandardProductConfig(String productId);

    List<ProductStandardConfig> getAllStandardProductConfigsFromLocal();

    /**
     * Takes an ArrayList rather than any List, as putProductRefList does.
     */
    void putStandardProductConfig(ArrayList<ProductStandardConfig> configs);

    void addProductList(List<ProductBean> products);

    void addDevList(List<DeviceRespBean> devices);

    ProductRefBean getProductRefBean(String productId);

    List<ProductRefBean> getAllProductRefListFromLocal();

    void putProductRefList(ArrayList<ProductRefBean> productRefs);

    ProductPanelInfoBean getDeviceProductPanelInfoBean(String productId);

    /** A null productId keys the bean by its own product id. */
    void putDeviceProductPanelInfoBean(String productId, ProductPanelInfoBean panelInfo);

    /** Fetches the device from the cloud and keeps it. */
    void queryDev(String devId, IThingDataCallback<DeviceBean> callback);

    /** Fetches the device of the home from the cloud and keeps it. */
    void queryDev(long homeId, String devId, IThingDataCallback<DeviceBean> callback);

    /** The listener hears LAN devices come online and go offline. */
    void registerThingHardwareOnlineStatusListener(IThingHardwareOnlineStatusListener listener);

    /**
     * Returns the stored device. For a device not yet stored, queryDev fetches it from the cloud
     * and stores it.
     */
    DeviceBean getDeviceBean(String devId);

    /** The listener hears each MQTT message of the bean's protocol, as the bean. */
    <T> void registerDeviceMqttListener(Class<T> type, IDeviceMqttProtocolListener<T> listener);

    <T> void unRegisterDeviceMqttListener(Class<T> type, IDeviceMqttProtocolListener<T> listener);
}
