// Stand-in for Fresco's fetch state: the request that a network fetch is for.
package com.facebook.imagepipeline.producers;

import android.net.Uri;

import com.facebook.imagepipeline.request.ImageRequest;

public class FetchState {
    private final ImageRequest imageRequest;

    public FetchState(ImageRequest imageRequest) {
        this.imageRequest = imageRequest;
    }

    public Uri getUri() {
        return imageRequest.getSourceUri();
    }

    public ImageRequest getImageRequest() {
        return imageRequest;
    }
}
