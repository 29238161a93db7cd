/*
 * The compose that refreshes only a home's devices. After the fetchers merge, compose stores the
 * second batch and queues the new device and product lists as the home's local copy. It then has
 * the model refresh the cached devices and answer the callback with a Boolean. Instances are built
 * only through its Builder.
 */
package com.calverex.sdk.home;

import com.calverex.sdk.home.bean.ThingListDataBean;
import com.calverex.sdk.home.bean.ThingSecondaryListDataBean;

import java.util.concurrent.CountDownLatch;

/** Refreshes a home's devices in the caches and in its local copy. */
public class HomeDeviceListCompose extends HomeFetchCompose<Boolean> {
    private HomeDeviceListCompose(Builder builder, long homeId) {
        super(builder, homeId);
    }

    @Override
    protected void compose(ThingListDataBean data, ThingSecondaryListDataBean secondary) {
        // secondary is null when no fetcher brought the second batch.
        model.saveSecondaryData(homeId, secondary);
        // The local copy is queued before the callback is posted, so a caller that hears of the
        // refresh finds it saved once the single thread has run.
        model.replaceDevicesAndProducts(homeId, data.getDeviceRespBeen(), data.getProductBeen());
        model.refreshHomeDevices(data, secondary, callback);
    }

    public static class Builder extends HomeFetchCompose.Builder<Builder, HomeDeviceListCompose> {
        public Builder(CountDownLatch latch) {
            super(latch);
        }

        @Override
        public HomeDeviceListCompose build(long homeId) {
            return new HomeDeviceListCompose(this, homeId);
        }
    }
}
