/*
 * Runs LocalHomeLoader on ThingExecutor's single thread and reports the home, or the
 * RuntimeException that loading threw, to the callback, then always calls onComplete.
 */
package com.calverex.sdk.home;

import com.calverex.smart.android.common.task.ThingExecutor;
import com.calverex.smart.home.sdk.bean.HomeBean;

/** Loads a home from its local detail on the SDK's single thread. */
public class LocalHomeDetailTask {
    private final long homeId;
    private final HomeParseCallback<HomeBean> callback;

    public LocalHomeDetailTask(long homeId, HomeParseCallback<HomeBean> callback) {
        this.homeId = homeId;
        this.callback = callback;
    }

    public void execute() {
        ThingExecutor.getInstance().executeSingleThread(() -> {
            // onSuccess sits inside the try, so a RuntimeException thrown by the callback itself
            // is also reported through onError.
            try {
                callback.onSuccess(new LocalHomeLoader(homeId).loadHomeBean());
            } catch (RuntimeException e) {
                callback.onError(e);
            }
            callback.onComplete();
        });
    }
}
