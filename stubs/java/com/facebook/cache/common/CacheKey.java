// Stand-in for Fresco's cache key (an AAR with native parts).
package com.facebook.cache.common;

public interface CacheKey {
    String getUriString();
}
