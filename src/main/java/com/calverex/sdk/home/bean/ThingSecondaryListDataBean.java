/*
 * Groups the three lists of the second batch. HomeRemoteRepository.getSecondaryData builds it only
 * when all three requests returned a list, so a bean from there has no null field.
 */
package com.calverex.sdk.home.bean;

import com.calverex.smart.home.sdk.bean.DeviceBizPropBean;
import com.calverex.smart.home.sdk.bean.ProductRefBean;
import com.calverex.smart.sdk.bean.ProductStandardConfig;

import java.util.List;

/** The second batch of a home's payload: product refs, device biz props and standard configs. */
public class ThingSecondaryListDataBean {
    /**
     * The lists are the request results themselves, not copies.
     */
    public List<ProductRefBean> productRefBeans;
    public List<DeviceBizPropBean> deviceBizPropBeans;
    public List<ProductStandardConfig> productStandardConfigs;

    public List<ProductRefBean> getProductRefBeans() {
        return productRefBeans;
    }

    public List<DeviceBizPropBean> getDeviceBizPropBeans() {
        return deviceBizPropBeans;
    }

    public List<ProductStandardConfig> getProductStandardConfigs() {
        return productStandardConfigs;
    }
}
