// Stand-in for Fresco's entry point (an AAR with native parts): starts the image pipeline of the
// config, or of a plain one, and the supplier of controllers that drawee views build on.
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImagePipelineFactory;

public class Fresco {
    /** The supplier of controller builders, once started. */
    public static PipelineDraweeControllerBuilderSupplier a;

    public static void initialize(Context context) {
        initialize(context, new ImagePipelineConfig.Builder(context).build());
    }

    public static void initialize(Context context, ImagePipelineConfig config) {
        ImagePipelineFactory.t = new ImagePipelineFactory(config);
        a = new PipelineDraweeControllerBuilderSupplier(context.getApplicationContext(), ImagePipelineFactory.t.d());
    }

    public static boolean hasBeenInitialized() {
        return a != null;
    }
}
