package com.calverex.smart.sdk.api;

import com.calverex.smart.sdk.bean.ProductBean;
import com.calverex.smart.sdk.bean.ProductStandardConfig;

/** The device plugin's local data. */
public interface IThingDeviceListManager {
    ProductBean getProductBeanByVer(String productId, String productVer);

    ProductStandardConfig getStandardProductConfig(String productId);
}
