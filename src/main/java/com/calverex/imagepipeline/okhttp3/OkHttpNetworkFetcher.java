/*
 * Bridges the image pipeline's NetworkFetcher to an asynchronous OkHttp GET. The request is built
 * from the fetch state's uri, queued, and its response handed back through the pipeline's
 * callback. A DecryptImageRequest decides both the cache headers and whether the body is wrapped
 * for decryption. Any other request gets the raw bytes and the body's length.
 */
package com.calverex.imagepipeline.okhttp3;

import com.facebook.imagepipeline.producers.FetchState;
import com.facebook.imagepipeline.producers.NetworkFetcher;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetches network images with OkHttp. The body of a DecryptImageRequest reaches the pipeline
 * decrypted; one whose extra disk cache is disabled is neither read from nor stored in OkHttp's
 * cache.
 */
public class OkHttpNetworkFetcher implements NetworkFetcher {
    private final OkHttpClient client;

    public OkHttpNetworkFetcher(OkHttpClient client) {
        // A null client falls back to a default one made here.
        this.client = client != null ? client : new OkHttpClient();
    }

    @Override
    public void fetch(FetchState fetchState, NetworkFetcher.Callback callback) {
        Request.Builder request = new Request.Builder().url(fetchState.getUri().toString()).get();
        // Null for any request that is not a DecryptImageRequest, which is how both later checks
        // tell plain images apart.
        DecryptImageRequest decryptRequest = fetchState.getImageRequest() instanceof DecryptImageRequest
                ? (DecryptImageRequest) fetchState.getImageRequest() : null;
        if (decryptRequest != null && decryptRequest.isExtraDiskCacheDisabled()) {
            // no-cache makes OkHttp revalidate rather than serve a stored copy, and no-store keeps
            // the response out of its cache.
            request.cacheControl(new CacheControl.Builder().noCache().noStore().build());
        }
        client.newCall(request.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        // Caught just below, so an error status reaches the pipeline through
                        // onFailure like any other error.
                        throw new IOException("unexpected HTTP code " + response.code());
                    }
                    // A decrypt request that is not valid gets the raw bytes undecrypted.
                    InputStream stream = decryptRequest != null && decryptRequest.isValid()
                            ? decryptRequest.decryptStream(body) : body.byteStream();
                    // Any decrypt request reports -1, unknown, because a decrypted body's size can
                    // differ from the content length.
                    callback.onResponse(stream, decryptRequest != null ? -1 : (int) body.contentLength());
                } catch (Exception e) {
                    callback.onFailure(e);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Connection and IO errors go straight to the pipeline.
                callback.onFailure(e);
            }
        });
    }
}
