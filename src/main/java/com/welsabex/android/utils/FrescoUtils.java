/*
 * Sets up Fresco's image pipeline to download images through an OkHttp client that adds an
 * Authorization header to each request, using Java decoding only. It must be called before any
 * Fresco view loads an image.
 */
package com.welsabex.android.utils;

import android.content.Context;

import com.appdynamics.eumagent.runtime.networkrequests.OkHttp;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

public class FrescoUtils {
    public static void initializeFresco(Context context) {
        final OkHttpClient client = new OkHttpClient();
        // Adds the authorization header to every image request.
        client.interceptors().add( chain -> {
            // The header value is fetched per request, so a changed authorization value applies
            // from the next image request onward.
            Request.Builder builder = chain.request().newBuilder()
                    .addHeader("Authorization", Utils.getAuthorizationValue());
            // Enter and Exit bracket the build call, and the object returned by Enter is passed
            // back to Exit, so this order must be kept.
            Object tracking = OkHttp.Request.Builder.build.Enter(builder);
            Request build = builder.build();
            OkHttp.Request.Builder.build.Exit(builder, build, tracking);
            return chain.proceed(build);
        });
        // Java decoders and ByteBuffer memory chunks: they need none of Fresco's native
        // libraries, which a JVM host (Robolectric) lacks.
        ImagePipelineConfig.Builder builder = OkHttpImagePipelineConfigFactory.newBuilder(context, client)
            .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY);
        builder.experiment().setNativeCodeDisabled(true);
        Fresco.initialize(context, builder.build());
    }
}
