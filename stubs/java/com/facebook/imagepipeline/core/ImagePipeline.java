// Stand-in for Fresco's image pipeline: fetches a request's bytes (http and https through the
// config's network fetcher, files from disk, other URIs through the content resolver), decodes
// them with BitmapFactory, turns the bitmap as the request says and keeps it in memory by URI
// until a(uri) evicts it. Answers come on the main thread.
package com.facebook.imagepipeline.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.facebook.imagepipeline.producers.FetchState;
import com.facebook.imagepipeline.producers.NetworkFetcher;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ImagePipeline {
    private static final Executor IO = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "fresco-io");
        thread.setDaemon(true);
        return thread;
    });
    private final ImagePipelineConfig config;
    /**
     * This map has no size limit and no eviction except a(uri), unlike Fresco's bounded memory
     * cache.
     */
    private final Map<Uri, Bitmap> memory = new ConcurrentHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public interface Callback {
        /** The bitmap, or null and why not. */
        void onResult(Bitmap bitmap, Throwable failure);
    }

    ImagePipeline(ImagePipelineConfig config) {
        this.config = config;
    }

    /** Evicts the image of the URI from the memory cache. */
    public void a(Uri uri) {
        memory.remove(uri);
    }

    public void fetch(ImageRequest request, Callback callback) {
        Uri uri = request.getSourceUri();
        Bitmap cached = memory.get(uri);
        if (cached != null) {
            main.post(() -> callback.onResult(cached, null));
        } else if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            // Without a fetcher this fails here, unlike Fresco, whose config falls back to a
            // built-in HTTP fetcher.
            if (config.networkFetcher == null) {
                main.post(() -> callback.onResult(null, new IOException("no network fetcher")));
                return;
            }
            config.networkFetcher.fetch(new FetchState(request), new NetworkFetcher.Callback() {
                @Override
                public void onResponse(InputStream response, int responseLength) throws IOException {
                    decode(request, response, callback);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    main.post(() -> callback.onResult(null, throwable));
                }
            });
        } else {
            IO.execute(() -> {
                try (InputStream in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath())
                        : config.context.getContentResolver().openInputStream(uri)) {
                    decode(request, in, callback);
                } catch (IOException e) {
                    main.post(() -> callback.onResult(null, e));
                }
            });
        }
    }

    private void decode(ImageRequest request, InputStream in, Callback callback) throws IOException {
        byte[] bytes = in.readAllBytes();
        Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (decoded == null) {
            throw new IOException("not an image: " + request.getSourceUri());
        }
        int angle = request.getRotationOptions().getAngle();
        Bitmap bitmap = decoded;
        if (angle % 360 != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            bitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
        }
        memory.put(request.getSourceUri(), bitmap);
        Bitmap shown = bitmap;
        main.post(() -> callback.onResult(shown, null));
    }
}
