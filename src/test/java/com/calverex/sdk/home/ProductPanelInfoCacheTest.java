/*
 * Checks ProductPanelInfoCache.getAllProductPanelInfo, which splits a product list into requests
 * of at most twenty ids and gathers the panel info that comes back. It stores that info per
 * product in the SDK's data cache. The callback turns a success into the list of returned product
 * ids and an error into "error" plus the code, so await can compare either.
 */
package com.calverex.sdk.home;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.calverex.smart.android.network.ThingSmartNetWork;
import com.calverex.smart.home.sdk.ThingHomeSdk;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.bean.ProductBean;
import com.calverex.smart.sdk.bean.ProductPanelInfoBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class ProductPanelInfoCacheTest {
    /**
     * The API name as HomeRemoteRepository defines it, used both to read recorded calls and to set
     * answers.
     */
    private static final String API = HomeRemoteRepository.PRODUCT_PANEL_INFO_LIST;

    private static List<ProductBean> products(int count, String... ids) {
        List<ProductBean> products = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ProductBean product = new ProductBean();
            // The first products take the given ids and the rest are named p plus their index, so
            // products(45, "pLamp", "pPlug") gives pLamp, pPlug, then p2 up to p44.
            product.id = i < ids.length ? ids[i] : "p" + i;
            products.add(product);
        }
        return products;
    }

    private static IThingDataCallback<List<ProductPanelInfoBean>> into(List<Object> answers) {
        return new IThingDataCallback<List<ProductPanelInfoBean>>() {
            public void onSuccess(List<ProductPanelInfoBean> result) {
                answers.add(result.stream().map(p -> p.productId).collect(Collectors.toList()));
            }

            public void onError(String code, String message) {
                answers.add("error " + code);
            }
        };
    }

    @Test
    public void panelInfoIsFetchedInBatchesOfTwentyAndCachedByProduct() throws Exception {
        try (CloudServer cloud = CloudServer.start(Paths.get(HomeCacheModelTest.EXAMPLE))) {
            ThingSmartNetWork.setBaseUrl(cloud.url());
            List<Object> answers = new ArrayList<>();
            new ProductPanelInfoCache().getAllProductPanelInfo(7001, products(45, "pLamp", "pPlug"), into(answers));
            // Of the 45 ids, only pLamp and pPlug are answered by the example, so only they come
            // back.
            assertEquals(Arrays.asList("pLamp", "pPlug"), HomeCacheModelTest.await(answers));
            // 45 ids split into batches of 20, 20 and 5; the counts are sorted largest first so
            // the assertion does not depend on the order in which the server saw the batches.
            assertEquals(Arrays.asList(20, 20, 5), cloud.calls(API).stream()
                    .map(c -> JSON.parseArray(c.getJSONObject("postData").getString("productIds")).size()).sorted((a, b) -> b - a)
                    .collect(Collectors.toList()));
            // The panel info is also kept per product, so pPlug's entry can be read from the data
            // cache afterwards.
            assertEquals("plug_panel", ThingHomeSdk.getDataInstance().getDeviceProductPanelInfoBean("pPlug").uiId);
        }
    }

    @Test
    public void anEmptyAnswerIsAnsweredAndAllBatchesFailingIsAnError() throws Exception {
        try (CloudServer cloud = CloudServer.start("{\"" + API + "\": {\"result\": []}}")) {
            ThingSmartNetWork.setBaseUrl(cloud.url());
            List<Object> answers = new ArrayList<>();
            new ProductPanelInfoCache().getAllProductPanelInfo(7001, products(3), into(answers));
            // An empty result is a success with an empty list, not an error.
            assertEquals(new ArrayList<>(), HomeCacheModelTest.await(answers));

            cloud.put(API, "{\"errorCode\": \"BUSY\", \"errorMsg\": \"later\"}");
            answers.clear();
            // 25 products make two batches, of 20 and 5; with every batch answered BUSY, the
            // callback gets onError with that code.
            new ProductPanelInfoCache().getAllProductPanelInfo(7001, products(25), into(answers));
            assertEquals("error BUSY", HomeCacheModelTest.await(answers));
        }
    }
}
