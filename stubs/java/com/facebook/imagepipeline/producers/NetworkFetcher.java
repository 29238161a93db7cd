// Stand-in for Fresco's network fetcher interface: fetches the bytes of a network image and hands
// them to the pipeline's callback.
package com.facebook.imagepipeline.producers;

import java.io.IOException;
import java.io.InputStream;

public interface NetworkFetcher {
    void fetch(FetchState fetchState, Callback callback);

    /**
     * Fresco's callback also has onCancellation, which this one lacks.
     */
    interface Callback {
        /** responseLength is -1 when it is not known. */
        void onResponse(InputStream response, int responseLength) throws IOException;

        void onFailure(Throwable throwable);
    }
}
