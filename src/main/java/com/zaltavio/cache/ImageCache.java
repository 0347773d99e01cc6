/*
 * Hands cached image bytes back as a Bitmap, decoding them again on every call.
 */
package com.zaltavio.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Downloaded images as encoded bytes (see AbstractCache).
 */
public class ImageCache extends AbstractCache {

    public ImageCache(int capacity, long expirationInMinutes, int maxConcurrentThreads) {
        super(capacity, expirationInMinutes, maxConcurrentThreads);
    }

    /**
     * The decoded image, or null when it is not cached.
     */
    public Bitmap getBitmap(String key) {
        byte[] data = get(key);
        // decodeByteArray gives null for bytes it cannot decode, so the caller sees null then too.
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
