// Stand-in for Fresco's image request builder, under both the real names and the shortened ones
// that the callers use: c(uri) is newBuilderWithSource, a() is build, field c the mask of the
// caches disabled (the stand-in keeps images in memory only), field e the rotation.
package com.facebook.imagepipeline.request;

import android.net.Uri;

import com.facebook.imagepipeline.common.RotationOptions;

public class ImageRequestBuilder {
    private final Uri source;
    /**
     * The request built here never reads this mask, whereas Fresco's request honours the caches it
     * disables.
     */
    public int c;
    public RotationOptions e = RotationOptions.d;

    private ImageRequestBuilder(Uri source) {
        this.source = source;
    }

    public static ImageRequestBuilder newBuilderWithSource(Uri uri) {
        return new ImageRequestBuilder(uri);
    }

    public static ImageRequestBuilder c(Uri uri) {
        return newBuilderWithSource(uri);
    }

    public Uri getSourceUri() {
        return source;
    }

    public ImageRequest build() {
        return new ImageRequest(this);
    }

    public ImageRequest a() {
        return build();
    }
}
