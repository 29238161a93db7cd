/*
 * The compose that loads a whole home. HomeFetchCompose runs the fetchers the Builder collected,
 * and compose then saves the merged payload and the second batch locally before parsing them into
 * the caches and answering the callback. Instances come only from the Builder, which shares its
 * latch and fetcher list with the task.
 */
package com.calverex.sdk.home;

import com.calverex.sdk.home.bean.ThingListDataBean;
import com.calverex.sdk.home.bean.ThingSecondaryListDataBean;
import com.calverex.smart.home.sdk.bean.HomeBean;

import java.util.concurrent.CountDownLatch;

/** Loads a home's detail: keeps the fetched payload locally, then parses it into the caches. */
public class HomeComposeTask extends HomeFetchCompose<HomeBean> {
    private HomeComposeTask(Builder builder, long homeId) {
        super(builder, homeId);
    }

    @Override
    protected void compose(ThingListDataBean data, ThingSecondaryListDataBean secondary) {
        // The second batch reaches the caches here, before parsing fills the devices from them.
        model.saveLocalCache(homeId, data, secondary);
        model.parseHomeDataCompat(data, secondary, callback);
    }

    public static class Builder extends HomeFetchCompose.Builder<Builder, HomeComposeTask> {
        public Builder(CountDownLatch latch) {
            super(latch);
        }

        @Override
        public HomeComposeTask build(long homeId) {
            return new HomeComposeTask(this, homeId);
        }
    }
}
