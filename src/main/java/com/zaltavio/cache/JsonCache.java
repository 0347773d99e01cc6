/*
 * Hands cached bytes back as a String, built anew on each read.
 */
package com.zaltavio.cache;

/**
 * JSON answers as text bytes (see AbstractCache).
 */
public class JsonCache extends AbstractCache {

    public JsonCache(int capacity, long expirationInMinutes, int maxConcurrentThreads) {
        super(capacity, expirationInMinutes, maxConcurrentThreads);
    }

    /**
     * The cached text, or null when it is not cached.
     */
    public String getJSONString(String key) {
        byte[] data = get(key);
        // Null from get, whether absent or expired, passes through as null.
        return data == null ? null : new String(data);
    }
}
