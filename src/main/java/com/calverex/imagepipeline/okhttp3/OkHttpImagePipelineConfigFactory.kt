/*
 * Returns a Fresco ImagePipelineConfig builder whose network fetcher is an OkHttpNetworkFetcher
 * wrapping the given client, so callers can keep configuring it before building.
 */
package com.calverex.imagepipeline.okhttp3

import android.content.Context
import com.facebook.imagepipeline.core.ImagePipelineConfig
import okhttp3.OkHttpClient

object OkHttpImagePipelineConfigFactory {

    @JvmStatic
    fun newBuilder(context: Context, client: OkHttpClient?): ImagePipelineConfig.Builder {
        val builder = ImagePipelineConfig.Builder(context)
        val fetcher = OkHttpNetworkFetcher(client)
        builder.setNetworkFetcher(fetcher)
        return builder
    }
}
