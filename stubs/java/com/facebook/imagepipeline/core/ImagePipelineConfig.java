// Stand-in for Fresco's pipeline config: the context and the fetcher of network images.
package com.facebook.imagepipeline.core;

import android.content.Context;

import com.facebook.imagepipeline.producers.NetworkFetcher;

public class ImagePipelineConfig {
    final Context context;
    final NetworkFetcher networkFetcher;

    private ImagePipelineConfig(Builder builder) {
        context = builder.context;
        // When no fetcher is set, this stays null here, whereas Fresco falls back to its own
        // HttpUrlConnection fetcher.
        networkFetcher = builder.networkFetcher;
    }

    public static class Builder {
        private final Context context;
        private NetworkFetcher networkFetcher;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setNetworkFetcher(NetworkFetcher networkFetcher) {
            this.networkFetcher = networkFetcher;
            return this;
        }

        public ImagePipelineConfig build() {
            return new ImagePipelineConfig(this);
        }
    }
}
