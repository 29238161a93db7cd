/*
 * The shared run of every home compose. The Builder collects the fetchers and a latch, and
 * bindModel and setCallback must come before run, since run reads both model and callback. run
 * hands the fetchers to a MicroTaskScheduler that uses the shared latch. It then merges their
 * parts in the order they were added and calls the subclass's compose with the merged data and the
 * second batch.
 */
package com.calverex.sdk.home;

import com.calverex.sdk.home.bean.ThingListDataBean;
import com.calverex.sdk.home.bean.ThingSecondaryListDataBean;
import com.calverex.smart.android.network.http.BusinessResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Runs a home's fetchers side by side, waits for all of them and merges their parts into one
 * payload, which the subclass hands to the model. The first failure goes to the callback instead,
 * on the main thread.
 */
public abstract class HomeFetchCompose<R> implements Runnable {
    protected final long homeId;
    private final CountDownLatch latch;
    private final List<HomeFetcher> fetchers;
    /**
     * Must be bound before run: run posts failures through its mainHandler, and compose uses it.
     */
    protected HomeCacheModel model;
    protected HomeComposeCallback<R> callback;

    protected HomeFetchCompose(Builder<?, ?> builder, long homeId) {
        this.latch = builder.latch;
        this.fetchers = builder.fetchers;
        this.homeId = homeId;
    }

    public void bindModel(HomeCacheModel model) {
        this.model = model;
    }

    public void setCallback(HomeComposeCallback<R> callback) {
        this.callback = callback;
    }

    protected abstract void compose(ThingListDataBean data, ThingSecondaryListDataBean secondary);

    @Override
    public void run() {
        // The scheduler is named after the subclass, for example "HomeComposeTask".
        MicroTaskScheduler scheduler = new MicroTaskScheduler(getClass().getSimpleName());
        scheduler.finishLatch = latch;
        for (HomeFetcher fetcher : fetchers) {
            scheduler.submit(fetcher);
        }
        scheduler.start();
        scheduler.release();
        ThingListDataBean data = new ThingListDataBean();
        ThingSecondaryListDataBean secondary = null;
        // Parts merge in the order the fetchers were added, and a later part overwrites fields an
        // earlier one set. HomeInfoFetcher and DeviceListFetcher both set deviceRespBeen, so
        // whichever was added last decides.
        for (HomeFetcher fetcher : fetchers) {
            BusinessResponse failure = fetcher.failure;
            if (failure != null) {
                // The failure reported is the first in add order, not the first in time; compose
                // is skipped, so nothing reaches the model.
                model.mainHandler.post(() -> callback.onFailure(failure.getErrorCode(), failure.getErrorMsg()));
                return;
            }
            fetcher.mergeInto(data);
            // With several second batches, the one from the fetcher added last wins; with none,
            // compose gets null.
            if (fetcher.secondary != null) {
                secondary = fetcher.secondary;
            }
        }
        compose(data, secondary);
    }

    /** Collects the fetchers; the latch counts one for each fetcher added. */
    public abstract static class Builder<B extends Builder<B, T>, T> {
        private final CountDownLatch latch;
        private final List<HomeFetcher> fetchers = new ArrayList<>();

        protected Builder(CountDownLatch latch) {
            this.latch = latch;
        }

        @SuppressWarnings("unchecked")
        public B addFetcher(HomeFetcher fetcher) {
            fetchers.add(fetcher);
            // B is the subclass's own type through the self-bound on the class, so chained
            // addFetcher calls keep that type.
            return (B) this;
        }

        public abstract T build(long homeId);
    }
}
