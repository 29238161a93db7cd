/*
 * Keeps the products' dp-convert files in KeyValueStore under a prefixed key. checkFile and
 * checkDpFile find the products that have no stored file and ask the cloud for all of them in one
 * call; getFile reads the store. The fetch is asynchronous, so a file is there only after the
 * cloud answers, and a product still missing is asked for again on the next check.
 */
package com.calverex.sdk.matter.control.cache;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.matterlib.KeyValueStore;
import com.calverex.sdk.matterlib.MatterApiBusiness;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.network.Business;
import com.calverex.smart.android.network.http.BusinessResponse;
import com.calverex.smart.sdk.bean.ProductCloudFileBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/** The products' dp-convert files, fetched from the cloud once and kept in the Matter store. */
public enum EngineFileCacheManager {
    INSTANCE;
    private static final String TAG = "thing_matter EngineFileCacheManager";
    /**
     * A product's store key is this prefix plus its id, e.g. "DP_CONVERT_p1".
     */
    private static final String KEY_PREFIX = "DP_CONVERT_";

    public void checkFile(String productId) {
        // A null or empty product id is ignored.
        if (!TextUtils.isEmpty(productId)) {
            checkDpFile(Collections.singleton(productId));
        }
    }

    /** Fetches, in one request, the files of the products that have none stored. */
    public void checkDpFile(Set<String> productIds) {
        List<JSONObject> missing = new ArrayList<>();
        for (String productId : productIds) {
            // Only ids with no stored file are asked for, so a file already stored is never
            // fetched again.
            if (!TextUtils.isEmpty(productId) && getFile(productId) == null) {
                JSONObject product = new JSONObject();
                product.put("productId", productId);
                missing.add(product);
            }
        }
        if (missing.isEmpty()) {
            return;
        }
        // The request body is a JSON array such as [{"productId":"p1"}].
        new MatterApiBusiness().getDpConvertConfig(JSON.toJSONString(missing),
                new Business.ResultListener<ArrayList<ProductCloudFileBean>>() {
                    @Override
                    public void onFailure(BusinessResponse bizResponse, ArrayList<ProductCloudFileBean> files, String apiName) {
                        // A failure is only logged, so the next check asks again.
                        L.w(TAG, "dp convert files not fetched: " + bizResponse.getErrorMsg());
                    }

                    @Override
                    public void onSuccess(BusinessResponse bizResponse, ArrayList<ProductCloudFileBean> files, String apiName) {
                        for (ProductCloudFileBean file : files) {
                            // Each file's config is stored under its own product id; products the
                            // cloud leaves out stay missing.
                            KeyValueStore.put(KEY_PREFIX + file.productId, file.config);
                        }
                    }
                });
    }

    /** The product's file: JSON of Matter attribute paths ("endpoint/cluster/attribute") by dp id; null when none is stored. */
    public String getFile(String productId) {
        return KeyValueStore.get(KEY_PREFIX + productId);
    }
}
