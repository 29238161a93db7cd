/*
 * Fetches the home's product list and, only when take yields one, the second batch for those
 * products; mergeInto then copies the products into the combined payload.
 */
package com.calverex.sdk.home;

import com.calverex.sdk.home.bean.ThingListDataBean;
import com.calverex.smart.sdk.bean.ProductBean;

import java.util.List;

/** The home's products, then the second batch for them. */
public class ProductListFetcher extends HomeFetcher {
    private List<ProductBean> products;

    public ProductListFetcher(HomeRemoteRepository repository, long homeId) {
        super(repository, homeId);
    }

    @Override
    protected void fetch() {
        products = take(repository.getProductList(homeId));
        if (products != null) {
            // When the product list is missing this line is skipped, so secondary keeps its
            // earlier value.
            secondary = repository.getSecondaryData(homeId, products);
        }
    }

    @Override
    protected void mergeInto(ThingListDataBean data) {
        data.productBeen = products;
    }
}
