/*
 * Gives each part of a home's payload the same shape. run calls the subclass's fetch, which sends
 * its requests through take. A failed answer or any RuntimeException ends up in failure, which
 * HomeFetchCompose checks before calling mergeInto. The subclass fills secondary when it fetches
 * the second batch.
 */
package com.calverex.sdk.home;

import com.calverex.sdk.home.bean.ThingListDataBean;
import com.calverex.sdk.home.bean.ThingSecondaryListDataBean;
import com.calverex.smart.android.network.business.BusinessResult;
import com.calverex.smart.android.network.http.BusinessResponse;

/** One part of a home's payload, fetched on a compose's thread and then merged into the whole. */
public abstract class HomeFetcher implements Runnable {
    protected final HomeRemoteRepository repository;
    protected final long homeId;
    /** The answer of the first request that failed, else null. */
    protected BusinessResponse failure;
    /** The second batch, when this part fetched it and it came. */
    protected ThingSecondaryListDataBean secondary;

    protected HomeFetcher(HomeRemoteRepository repository, long homeId) {
        this.repository = repository;
        this.homeId = homeId;
    }

    protected abstract void fetch();

    /** Called only when nothing failed. */
    protected abstract void mergeInto(ThingListDataBean data);

    @Override
    public void run() {
        // Nothing may escape: the compose waits for every fetcher to return.
        try {
            fetch();
        } catch (RuntimeException e) {
            // A RuntimeException becomes a failure answer with code "PARSE_ERROR"; one without a
            // message gives "null" as its text.
            failure = new BusinessResponse();
            failure.setErrorCode("PARSE_ERROR");
            failure.setErrorMsg(String.valueOf(e.getMessage()));
        }
    }

    /** The answer, or null after keeping the failure. */
    protected <T> T take(BusinessResult<T> result) {
        // Callers must check for null before using the answer, as DeviceListFetcher does.
        if (!result.bizResponse.getSuccess()) {
            failure = result.bizResponse;
            return null;
        }
        return result.bizResult;
    }
}
