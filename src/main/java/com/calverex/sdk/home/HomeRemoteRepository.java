/*
 * Wraps the cloud's home and product APIs in request methods, each tagged with the home id as gid
 * through homeParams. The synchronous methods return a BusinessResult and block the calling
 * thread; the asynchronous ones hand results to a listener or callback. getSecondaryData starts
 * three synchronous requests on the shared executor and waits for them. Two volatile fields record
 * the latest first- and second-batch durations so that other threads can read them without
 * locking.
 */
package com.calverex.sdk.home;

import com.alibaba.fastjson.JSON;
import com.calverex.sdk.bluetooth.BleLogUtil;
import com.calverex.sdk.home.bean.ThingListDataBean;
import com.calverex.sdk.home.bean.ThingRelationListDataBean;
import com.calverex.sdk.home.bean.ThingSecondaryListDataBean;
import com.calverex.smart.android.base.ApiParams;
import com.calverex.smart.android.network.Business;
import com.calverex.smart.android.network.business.BusinessResult;
import com.calverex.smart.android.network.http.BusinessResponse;
import com.calverex.smart.home.sdk.bean.DeviceBizPropBean;
import com.calverex.smart.home.sdk.bean.ProductRefBean;
import com.calverex.smart.interior.device.bean.DeviceRespBean;
import com.calverex.smart.sdk.bean.ProductBean;
import com.calverex.smart.sdk.bean.ProductPanelInfoBean;
import com.calverex.smart.sdk.bean.ProductStandardConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/**
 * The home data requests. The fetchers call the synchronous ones on their own threads; the first
 * batch is the home's detail, the second its product refs, biz props and standard configs, whose
 * three requests run side by side.
 */
public class HomeRemoteRepository extends Business {
    /**
     * Each of these API names is sent at version "1.0" through homeParams.
     */
    public static final String HOME_DETAIL = "thing.m.home.detail";
    public static final String HOME_RELATION = "thing.m.home.relation";
    public static final String HOME_PRODUCT_LIST = "thing.m.home.product.list";
    public static final String HOME_DEVICE_LIST = "thing.m.home.device.list";
    public static final String PRODUCT_REF_LIST = "thing.m.product.ref.list";
    public static final String DEVICE_BIZ_PROP_LIST = "thing.m.device.biz.prop.list";
    public static final String PRODUCT_STANDARD_CONFIG_LIST = "thing.m.product.standard.config.list";
    public static final String PRODUCT_PANEL_INFO_LIST = "thing.m.product.panel.info.list";

    /**
     * Runs the three second-batch requests. The default constructor takes it from
     * ExecutorProvider.getInstance().
     */
    private final Executor executor;
    /**
     * Volatile because the requests run on worker threads while the getters may be read elsewhere;
     * each run overwrites the last value.
     */
    private volatile long urlResponseTime;
    private volatile long batch2UrlResponseTime;

    public HomeRemoteRepository() {
        this(ExecutorProvider.getInstance());
    }

    public HomeRemoteRepository(ExecutorProvider executorProvider) {
        this.executor = executorProvider.getExecutor();
    }

    /**
     * Every request in this class starts here, with the home id set as the gid.
     */
    private static ApiParams homeParams(String api, long homeId) {
        ApiParams params = BleLogUtil.createParams(api, "1.0", true);
        params.setGid(homeId);
        return params;
    }

    /** The home, its devices, groups and meshes, and what others share with its user. */
    public BusinessResult<ThingListDataBean> getHomeDetail(long homeId) {
        // Times only the blocking syncRequest, so urlResponseTime excludes the caller's later
        // work.
        long start = System.currentTimeMillis();
        BusinessResult<ThingListDataBean> result = syncRequest(homeParams(HOME_DETAIL, homeId), ThingListDataBean.class);
        urlResponseTime = System.currentTimeMillis() - start;
        return result;
    }

    /**
     * The blocking variant used by RelationFetcher; the result is returned as is, failures
     * included.
     */
    public BusinessResult<ThingRelationListDataBean> getRelationList(long homeId) {
        return syncRequest(homeParams(HOME_RELATION, homeId), ThingRelationListDataBean.class);
    }

    /**
     * Only the response's error code and message reach the callback on failure; on success the
     * parsed bean passes straight through.
     */
    public void getRelationList(long homeId, HomeOperationCallback<ThingRelationListDataBean> callback) {
        asyncRequest(homeParams(HOME_RELATION, homeId), ThingRelationListDataBean.class, new ResultListener<ThingRelationListDataBean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ThingRelationListDataBean bizResult, String apiName) {
                callback.onFailure(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ThingRelationListDataBean bizResult, String apiName) {
                callback.onSuccess(bizResult);
            }
        });
    }

    public BusinessResult<ArrayList<ProductBean>> getProductList(long homeId) {
        return syncArrayList(homeParams(HOME_PRODUCT_LIST, homeId), ProductBean.class);
    }

    public BusinessResult<ArrayList<DeviceRespBean>> getDeviceList(long homeId) {
        return syncArrayList(homeParams(HOME_DEVICE_LIST, homeId), DeviceRespBean.class);
    }

    /** The second batch for the products; null unless all three requests succeed. */
    public ThingSecondaryListDataBean getSecondaryData(long homeId, List<ProductBean> products) {
        // The clock starts before the ids are collected, so batch2UrlResponseTime covers the id
        // list, the three requests and the waits. products must not be null. An empty list still
        // sends all three requests, with productIds as "[]".
        long start = System.currentTimeMillis();
        ArrayList<String> productIds = new ArrayList<>();
        for (ProductBean product : products) {
            productIds.add(product.getId());
        }
        // The three requests start together so they overlap; only the product refs use the product
        // ids.
        CompletableFuture<BusinessResult<ArrayList<ProductRefBean>>> refs = CompletableFuture.supplyAsync(
                () -> syncArrayList(productRefParams(productIds, homeId), ProductRefBean.class), executor);
        CompletableFuture<BusinessResult<ArrayList<DeviceBizPropBean>>> bizProps = CompletableFuture.supplyAsync(
                () -> syncArrayList(homeParams(DEVICE_BIZ_PROP_LIST, homeId), DeviceBizPropBean.class), executor);
        CompletableFuture<BusinessResult<ArrayList<ProductStandardConfig>>> configs = CompletableFuture.supplyAsync(
                () -> syncArrayList(homeParams(PRODUCT_STANDARD_CONFIG_LIST, homeId), ProductStandardConfig.class), executor);
        ThingSecondaryListDataBean secondary = null;
        // join blocks until a request is done and rethrows, wrapped in CompletionException,
        // anything the request threw. The && stops at the first null bizResult, so the later
        // futures are then not awaited and the timing covers only what was awaited.
        if (refs.join().bizResult != null && bizProps.join().bizResult != null && configs.join().bizResult != null) {
            secondary = new ThingSecondaryListDataBean();
            // These joins return the finished results at once; nothing is sent again.
            secondary.productRefBeans = refs.join().bizResult;
            secondary.deviceBizPropBeans = bizProps.join().bizResult;
            secondary.productStandardConfigs = configs.join().bizResult;
        }
        batch2UrlResponseTime = System.currentTimeMillis() - start;
        return secondary;
    }

    /**
     * Product ids travel as a JSON array string in the post data, e.g. ids a and b become
     * ["a","b"].
     */
    private static ApiParams productRefParams(List<String> productIds, long homeId) {
        ApiParams params = homeParams(PRODUCT_REF_LIST, homeId);
        params.putPostData("productIds", JSON.toJSONString(productIds));
        return params;
    }

    public void getProductRefList(ArrayList<String> productIds, long homeId, ResultListener<ArrayList<ProductRefBean>> listener) {
        asyncArrayList(productRefParams(productIds, homeId), ProductRefBean.class, listener);
    }

    /**
     * A null homeId throws NullPointerException when it is unboxed for homeParams, before any
     * request is made.
     */
    public void getDeviceBizPropList(Long homeId, ResultListener<ArrayList<DeviceBizPropBean>> listener) {
        asyncArrayList(homeParams(DEVICE_BIZ_PROP_LIST, homeId), DeviceBizPropBean.class, listener);
    }

    public void getStandardProductConfigList(long homeId, ResultListener<ArrayList<ProductStandardConfig>> listener) {
        asyncArrayList(homeParams(PRODUCT_STANDARD_CONFIG_LIST, homeId), ProductStandardConfig.class, listener);
    }

    public void getProductPanelInfo(long gid, List<String> productIds, ResultListener<ArrayList<ProductPanelInfoBean>> listener) {
        ApiParams params = homeParams(PRODUCT_PANEL_INFO_LIST, gid);
        params.putPostData("productIds", JSON.toJSONString(productIds));
        asyncArrayList(params, ProductPanelInfoBean.class, listener);
    }

    /** How long the last first-batch request took, in ms. */
    public long getUrlResponseTime() {
        return urlResponseTime;
    }

    /** How long the last second batch took, in ms. */
    public long getBatch2UrlResponseTime() {
        return batch2UrlResponseTime;
    }
}
