// Stand-in for Fresco's drawee controller: once attached to a view's hierarchy, it has the
// pipeline fetch its request and shows the image, or the failure layer; after it is detached, a
// late answer is dropped.
package com.facebook.drawee.backends.pipeline;

import android.graphics.drawable.BitmapDrawable;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.request.ImageRequest;

public class PipelineDraweeController {
    private final ImagePipeline pipeline;
    private final ImageRequest request;
    private boolean detached;

    public PipelineDraweeController(ImagePipeline pipeline, ImageRequest request) {
        this.pipeline = pipeline;
        this.request = request;
    }

    public void attach(GenericDraweeHierarchy hierarchy) {
        hierarchy.reset();
        if (request == null) {
            return;
        }
        pipeline.fetch(request, (bitmap, failure) -> {
            if (detached) {
                return;
            }
            if (bitmap != null) {
                hierarchy.setImage(new BitmapDrawable(hierarchy.b, bitmap));
            } else {
                hierarchy.setFailure();
            }
        });
    }

    public void detach() {
        detached = true;
    }
}
