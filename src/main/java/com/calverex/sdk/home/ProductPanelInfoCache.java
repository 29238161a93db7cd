/*
 * Fetches panel info for a home's products from the server in batches of at most 20 product ids.
 * Each server reply is stored bean by bean in the device plugin. With one batch, the reply goes
 * straight to the caller. With several, the answer is built only after every batch has replied, by
 * looking each product id up in the device plugin. The caller gets an error only if every batch
 * fails.
 */
package com.calverex.sdk.home;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.collection.SparseArrayCompat;

import com.calverex.sdk.core.PluginManager;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.network.Business;
import com.calverex.smart.android.network.http.BusinessResponse;
import com.calverex.smart.interior.api.IThingDevicePlugin;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.api.IThingDeviceListManager;
import com.calverex.smart.sdk.bean.ProductBean;
import com.calverex.smart.sdk.bean.ProductPanelInfoBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("ThingCheckDestroy")
public class ProductPanelInfoCache {

    private static final String TAG = "ProductPanelInfoCacheModel";
    private HomeRemoteRepository requestClient;

    public ProductPanelInfoCache() {
        requestClient = new HomeRemoteRepository();
    }

    // 按批次获取产品面板信息
    private void getPanelInfoEachBatch(long gid, SparseArrayCompat<List<String>> productListBatch, final IThingDataCallback<List<ProductPanelInfoBean>> callback) {
        if (productListBatch == null || productListBatch.size() == 0) {
            L.e(TAG, "geProductPanelInfoBeanEachByBatch: productListBatch is empty, no batch!");
            return;
        }
        // Shared by all per-batch callbacks: slot 0 counts successes and slot 1 failures, and the
        // final step runs once their sum reaches the batch count.
        final int[] batchCounts = new int[]{0, 0};

        final int size = productListBatch.size();
        for (int i = 0; i < size; i++) {
            int keyBatch = productListBatch.keyAt(i);
            final List<String> pIds = productListBatch.get(keyBatch, null);
            L.d(TAG, "keyBatch: " + keyBatch + ", pIds: " + pIds.size());

            requestPanelInfo(gid, pIds, new IThingDataCallback<List<ProductPanelInfoBean>>() {
                @Override
                public void onSuccess(List<ProductPanelInfoBean> panelInfoBeans) {
                    // batchCounts[0]为成功的批次数,batchCounts[1]为失败的批次数
                    batchCounts[0] += 1;
                    if (batchCounts[0] + batchCounts[1] == size) {
                        // 说明全部请求完成
                        L.d(TAG, "getProductPanelInfoBeanEachByBatch last succeed");
                        // The reply list is not used here; collectBatchPanelInfo reads the beans
                        // that requestPanelInfo already put into the device plugin.
                        collectBatchPanelInfo(productListBatch, callback);
                    }
                }

                @Override
                public void onError(String errorCode, String errorMsg) {
                    batchCounts[1] += 1;
                    if (batchCounts[0] + batchCounts[1] == size) {
                        // 说明全部请求完成
                        // 如果成功不为0，代表至少有一批是成功的
                        if (batchCounts[0] > 0) {
                            L.d(TAG, "getProductPanelInfoBeanEachByBatch last failed, but Succeeded before");
                            collectBatchPanelInfo(productListBatch, callback);
                        } else if (batchCounts[1] == size) { // 全部的都失败，认为失败了。
                            L.e(TAG, "getProductPanelInfoBeanEachByBatch all batch failed!!! ");
                            if (callback != null) {
                                // Only the error of the batch that finished last is passed on.
                                callback.onError(errorCode, errorMsg);
                            }
                        }
                    }
                }
            });

        }
    }

    // 以每批20个产品获取面板信息
    public void getAllProductPanelInfo(long gid, List<ProductBean> productBeanList, final IThingDataCallback<List<ProductPanelInfoBean>> callback) {
        // With no products, the method returns without calling the callback.
        if (productBeanList == null || productBeanList.isEmpty() || productBeanList.size() <= 0)
            return;

        L.d(TAG, "getAllProductPanelInfo:" + productBeanList.size());

        // 以每批20条数据请求面板信息
        final int maxEachBatch = 20;
        List<String> pIds = new ArrayList<>();
        int batchNo = 1; // 批次编号从1开始
        List<String> oneBatchPidList = new ArrayList<>(maxEachBatch);
        final SparseArrayCompat<List<String>> pIdListBatch = new SparseArrayCompat<>();
        // Products with an empty id are skipped. Example: 45 ids fill batches 1 and 2 with 20
        // each, leaving batchNo at 3 with 5 ids pending.
        for (ProductBean productBean : productBeanList) {
            if (!TextUtils.isEmpty(productBean.getId())) {
                pIds.add(productBean.getId());
                oneBatchPidList.add(productBean.getId());

                // 满20条数据存为一批
                if (oneBatchPidList.size() >= maxEachBatch) {
                    L.d(TAG, "batch Sufficient, Dump to SparseArrayCompat. pIds.size(): ." + oneBatchPidList.size());
                    // The list is wrapped and a new one started, so a stored batch is never
                    // changed afterward.
                    pIdListBatch.put(batchNo, Collections.unmodifiableList(oneBatchPidList));
                    oneBatchPidList = new ArrayList<>(maxEachBatch);
                    ++batchNo;
                }
            }
        }

        // 只有一批数据，直接请求
        if (batchNo == 1 && !oneBatchPidList.isEmpty()) {
            L.d(TAG, "a batch to get ProductPanelInfoBatch ");
            requestPanelInfo(gid, pIds, new IThingDataCallback<List<ProductPanelInfoBean>>() {
                @Override
                public void onSuccess(List<ProductPanelInfoBean> panelInfoBeans) {
                    if (callback != null) callback.onSuccess(panelInfoBeans);
                }

                @Override
                public void onError(String errorCode, String errorMsg) {
                    if (callback != null) callback.onError(errorCode, errorMsg);
                }
            });
        } else if (batchNo > 1) {
            // 最后一批不足20条时补入
            if (!oneBatchPidList.isEmpty()) {
                // In the 45-id example, this stores the last 5 ids as batch 3.
                pIdListBatch.put(batchNo, Collections.unmodifiableList(oneBatchPidList));
            }

            // 已经将数据全部分批。
            L.d(TAG, pIdListBatch.size() + " batch to get ProductPanelInfoBatch ");
            getPanelInfoEachBatch(gid, pIdListBatch, new IThingDataCallback<List<ProductPanelInfoBean>>() {
                @Override
                public void onSuccess(List<ProductPanelInfoBean> panelInfoBeans) {
                    if (callback != null)
                        callback.onSuccess(panelInfoBeans);
                }

                @Override
                public void onError(String errorCode, String errorMsg) {
                    if (callback != null)
                        callback.onError(errorCode, errorMsg);
                }
            });
        }
    }

    private void collectPanelInfoFromDevice(@NonNull SparseArrayCompat<List<String>> productListBatch, IThingDataCallback<List<ProductPanelInfoBean>> callback) {
        // Builds the result in batch-key order from the plugin, skipping ids with no stored bean,
        // so the list can be shorter than the ids requested.
        List<ProductPanelInfoBean> result = new ArrayList<>();
        int valueSize = productListBatch.size();
        List<String> pidList = new ArrayList<>();
        for (int i = 0; i < valueSize; i++) {
            int key = productListBatch.keyAt(i);
            List<String> value = productListBatch.get(key, null);
            if (value != null) {
                pidList.addAll(value);
            }
        }
        IThingDeviceListManager devicePlugin = PluginManager.service(IThingDevicePlugin.class).getThingSmartDeviceInstance();
        for (String pid : pidList) {
            ProductPanelInfoBean panelInfoBean = devicePlugin.getDeviceProductPanelInfoBean(pid);
            if (panelInfoBean != null) {
                result.add(panelInfoBean);
            }
        }
        if (callback != null) callback.onSuccess(result);
    }

    private void collectBatchPanelInfo(SparseArrayCompat<List<String>> productListBatch, IThingDataCallback<List<ProductPanelInfoBean>> callback) {
        collectPanelInfoFromDevice(productListBatch, callback);
    }

    /**
     * Wraps one server call and passes the response's error code and message to onError on
     * failure.
     */
    private void requestPanelInfo(long gid, List<String> pIds, final IThingDataCallback<List<ProductPanelInfoBean>> callback) {
        requestClient.getProductPanelInfo(gid, pIds, new Business.ResultListener<ArrayList<ProductPanelInfoBean>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<ProductPanelInfoBean> result, String apiName) {
                if (callback != null)
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<ProductPanelInfoBean> result, String apiName) {
                IThingDeviceListManager devicePlugin = PluginManager.service(IThingDevicePlugin.class).getThingSmartDeviceInstance();
                if (result != null && result.size() > 0) {
                    for (ProductPanelInfoBean productPanelInfoBean : result) {
                        // Each bean is saved in the device plugin with null as the first argument,
                        // so a later batch collection can find it by product id.
                        devicePlugin.putDeviceProductPanelInfoBean(null, productPanelInfoBean);
                    }
                }
                // The callback receives the server list itself, which may be null or empty.
                if (callback != null)
                    callback.onSuccess(result);
            }
        });
    }
}
