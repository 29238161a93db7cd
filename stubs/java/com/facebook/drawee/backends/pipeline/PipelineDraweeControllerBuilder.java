// Stand-in for Fresco's controller builder, under the shortened names that the callers use:
// k caller context, d image request, e old controller, a() builds.
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.request.ImageRequest;

import java.util.Set;

/**
 * Here the constructor keeps only the pipeline, and a() ignores k and e, building a new controller
 * every time, unlike Fresco, which can reuse the old one.
 */
public class PipelineDraweeControllerBuilder {
    private final ImagePipeline pipeline;
    public Object k;
    public ImageRequest d;
    public PipelineDraweeController e;

    public PipelineDraweeControllerBuilder(Context context, Object controllerFactory, ImagePipeline pipeline,
                                           Set<Object> listeners, Set<Object> imageListeners) {
        this.pipeline = pipeline;
    }

    public PipelineDraweeController a() {
        return new PipelineDraweeController(pipeline, d);
    }
}
