// Stand-in for Fresco's buffered disk cache: images wait in the staging area until f() writes
// them to the (in-memory) disk store; stagingArea.d() then drops the staged copy.
package com.facebook.imagepipeline.cache;

import com.facebook.cache.common.CacheKey;
import com.facebook.imagepipeline.image.EncodedImage;

import java.util.HashMap;
import java.util.Map;

public class BufferedDiskCache {
    public final StagingArea stagingArea = new StagingArea();
    private final Map<String, byte[]> disk = new HashMap<>();

    public synchronized void f(CacheKey key, EncodedImage image) {
        if (image != null && image.isValid()) {
            disk.put(key.getUriString(), image.getBytes().clone());
        }
    }

    public synchronized byte[] read(CacheKey key) {
        return disk.get(key.getUriString());
    }

    public static class StagingArea {
        private final Map<String, EncodedImage> staged = new HashMap<>();

        public synchronized void put(CacheKey key, EncodedImage image) {
            staged.put(key.getUriString(), image);
        }

        public synchronized EncodedImage get(CacheKey key) {
            return staged.get(key.getUriString());
        }

        /** Drops the staged image, if it is still this one. */
        public synchronized boolean d(CacheKey key, EncodedImage image) {
            return staged.remove(key.getUriString(), image);
        }
    }
}
