// Stand-in for Fresco's controller builder supplier: what a controller builder starts from, under
// the shortened field names that the callers use (a context, b pipeline, c controller factory,
// d and e listener sets; the stand-in has no factory or listeners).
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

import com.facebook.imagepipeline.core.ImagePipeline;

import java.util.Collections;
import java.util.Set;

public class PipelineDraweeControllerBuilderSupplier {
    public final Context a;
    public final ImagePipeline b;
    public final Object c = null;
    public final Set<Object> d = Collections.emptySet();
    public final Set<Object> e = Collections.emptySet();

    public PipelineDraweeControllerBuilderSupplier(Context context, ImagePipeline pipeline) {
        a = context;
        b = pipeline;
    }
}
