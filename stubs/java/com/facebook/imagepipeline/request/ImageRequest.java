// Stand-in for Fresco's image request: where the image comes from and how it is turned.
package com.facebook.imagepipeline.request;

import android.net.Uri;

import com.facebook.imagepipeline.common.RotationOptions;

public class ImageRequest {
    private final Uri sourceUri;
    private final RotationOptions rotationOptions;

    protected ImageRequest(ImageRequestBuilder builder) {
        sourceUri = builder.getSourceUri();
        rotationOptions = builder.e;
    }

    public Uri getSourceUri() {
        return sourceUri;
    }

    public RotationOptions getRotationOptions() {
        return rotationOptions;
    }
}
