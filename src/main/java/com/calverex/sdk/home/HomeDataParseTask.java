/*
 * Runs one parse of an already fetched payload on ThingExecutor's single thread, using a fresh
 * HomeCacheModel over the application. It turns the model's two-way answer into the three calls of
 * HomeParseCallback. When secondary is true, the model gets an empty second batch instead of null;
 * otherwise it gets null. Both outcomes end with onComplete, so a caller that only waits for
 * completion also hears of failures.
 */
package com.calverex.sdk.home;

import com.calverex.sdk.home.bean.ThingListDataBean;
import com.calverex.sdk.home.bean.ThingSecondaryListDataBean;
import com.calverex.smart.android.common.task.ThingExecutor;
import com.calverex.smart.home.sdk.bean.HomeBean;
import com.calverex.smart.sdk.ThingBaseSdk;

/**
 * Parses a home's payload into the caches on the SDK's single thread. secondary says whether the
 * caches already hold the payload's second batch, so that devices are filled from them.
 */
public class HomeDataParseTask {
    private final ThingListDataBean dataBean;
    private final boolean secondary;
    private final HomeParseCallback<HomeBean> callback;

    public HomeDataParseTask(ThingListDataBean dataBean, boolean secondary, HomeParseCallback<HomeBean> callback) {
        this.dataBean = dataBean;
        this.secondary = secondary;
        this.callback = callback;
    }

    public void execute() {
        ThingExecutor.getInstance().executeSingleThread(() -> new HomeCacheModel(ThingBaseSdk.getApplication())
                .parseHomeDataCompat(dataBean, secondary ? new ThingSecondaryListDataBean() : null, new HomeOperationCallback<HomeBean>() {
                    @Override
                    public void onSuccess(HomeBean home) {
                        callback.onSuccess(home);
                        callback.onComplete();
                    }

                    @Override
                    public void onFailure(String errorCode, String errorMessage) {
                        // The model's error becomes an IllegalStateException whose message joins
                        // the code and the text; for example, "E1" and "gone" give "E1: gone".
                        callback.onError(new IllegalStateException(errorCode + ": " + errorMessage));
                        callback.onComplete();
                    }
                }));
    }
}
