/*
 * Asks the cloud for a product's pairing info using the product id, uuid and MAC the caller has,
 * and hands the answer, parsed as ConfigProductInfoBean, to the listener.
 */
package com.calverex.sdk.hardware;

import com.calverex.smart.android.base.ApiParams;
import com.calverex.smart.android.network.Business;
import com.calverex.smart.home.sdk.bean.ConfigProductInfoBean;

/** Pairing's product requests. */
public class ConfigProductBusiness extends Business {
    /** The product of a device about to be paired, known by its product id, uuid or MAC. */
    public void requestProductInfo(String productId, String uuid, String mac, Business.ResultListener<ConfigProductInfoBean> listener) {
        ApiParams params = new ApiParams("smartlife.m.product.info.get", "1.0");
        params.putPostData("productId", productId);
        params.putPostData("uuid", uuid);
        params.putPostData("mac", mac);
        asyncRequest(params, ConfigProductInfoBean.class, listener);
    }
}
