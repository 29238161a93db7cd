package com.calverex.smart.home.sdk;

import com.calverex.smart.sdk.api.IThingDeviceListManager;
import com.calverex.smart.sdk.bean.DeviceBean;
import com.calverex.smart.sdk.bean.ProductBean;
import com.calverex.smart.sdk.bean.ProductStandardConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The SDK's device data in memory: devices, products by id and version, and standard configs. */
public final class ThingHomeDataStore implements IThingDeviceListManager {
    private final Map<String, DeviceBean> devices = new ConcurrentHashMap<>();
    private final Map<String, ProductBean> products = new ConcurrentHashMap<>();
    private final Map<String, ProductStandardConfig> standardConfigs = new ConcurrentHashMap<>();

    public DeviceBean getDeviceBean(String devId) {
        return devId == null ? null : devices.get(devId);
    }

    public void putDeviceBean(DeviceBean deviceBean) {
        devices.put(deviceBean.devId, deviceBean);
    }

    @Override
    public ProductBean getProductBeanByVer(String productId, String productVer) {
        return products.get(productId + "/" + productVer);
    }

    public void putProductBean(ProductBean productBean) {
        products.put(productBean.id + "/" + productBean.ver, productBean);
    }

    @Override
    public ProductStandardConfig getStandardProductConfig(String productId) {
        return productId == null ? null : standardConfigs.get(productId);
    }

    public void putStandardProductConfig(String productId, ProductStandardConfig config) {
        standardConfigs.put(productId, config);
    }
}
