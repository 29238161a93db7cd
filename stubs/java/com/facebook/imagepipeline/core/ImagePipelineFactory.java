// Stand-in for Fresco's pipeline factory: t is the one that Fresco started, d() its pipeline.
package com.facebook.imagepipeline.core;

public class ImagePipelineFactory {
    public static ImagePipelineFactory t;
    private final ImagePipeline pipeline;

    public ImagePipelineFactory(ImagePipelineConfig config) {
        pipeline = new ImagePipeline(config);
    }

    public ImagePipeline d() {
        return pipeline;
    }
}
