/*
 * Stores byte arrays under string keys, each with a time stamp, and checks that stamp against one
 * expiration span on every read. Memory is an access-ordered LinkedHashMap trimmed to capacity on
 * each insert. Files are used only after enableDiskCache sets the folder; until then every disk
 * step is skipped. get falls back from memory to disk and copies a disk hit into memory with the
 * file's own time.
 */
package com.zaltavio.cache;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Byte cache behind ImageCache and JsonCache: an in-memory map of at most capacity entries that
 * drops the least recently used one, optionally mirrored in files once enableDiskCache is called.
 * Entries older than the expiration time count as missing, in memory and on disk.
 */
public abstract class AbstractCache {

    /**
     * time is when the bytes were stored or, for entries loaded from disk, the file's
     * last-modified time.
     */
    private static class Entry {
        final byte[] data;
        final long time;

        Entry(byte[] data, long time) {
            this.data = data;
            this.time = time;
        }
    }

    private final Map<String, Entry> memory;
    private final long expirationMillis;
    /**
     * Volatile so other threads see the folder once it is set; null means memory only.
     */
    private volatile File diskDir;

    /**
     * maxConcurrentThreads is the number of threads expected to use the cache at once; the map is
     * synchronized, so it needs no tuning for them.
     */
    protected AbstractCache(final int capacity, long expirationInMinutes, int maxConcurrentThreads) {
        // The long input keeps the product in long arithmetic, e.g. 60 minutes gives 3,600,000 ms;
        // 0 makes every entry stale at once.
        expirationMillis = expirationInMinutes * 60 * 1000;
        // Access order moves each hit to the end, so with capacity 2, putting a and b, reading a,
        // then putting c drops b. The map is wrapped synchronized because even get reorders it.
        memory = Collections.synchronizedMap(new LinkedHashMap<String, Entry>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) {
                return size() > capacity;
            }
        });
    }

    /**
     * Storage 1 puts the files in the app's external cache folder when that is available; any
     * other value, or no external storage, uses the internal cache folder.
     */
    public void enableDiskCache(Context context, int storage) {
        File root = storage == 1 ? context.getExternalCacheDir() : null;
        // A subfolder named after the concrete class keeps each subclass's files apart.
        File dir = new File(root != null ? root : context.getCacheDir(), getClass().getSimpleName());
        dir.mkdirs();
        diskDir = dir;
    }

    /**
     * The MD5 digest of the key in hex: a valid file name, always the same for the same key.
     */
    public static String getFileNameForKey(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            // Signum 1 reads the digest as positive, and %032x pads to 32 hex digits so a leading
            // zero byte still prints.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean containsKey(String key) {
        Entry entry = memory.get(key);
        File file = file(key);
        return (entry != null && fresh(entry.time)) || (file != null && file.exists() && fresh(file.lastModified()));
    }

    /**
     * Disk write failures are only logged; the entry is still held in memory.
     */
    public void put(String key, byte[] data) {
        memory.put(key, new Entry(data, System.currentTimeMillis()));
        File file = file(key);
        if (file != null) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            } catch (IOException e) {
                Log.w("MOGL", "Could not write cache file " + file, e);
            }
        }
    }

    /**
     * The fresh bytes for the key, from memory or else from disk, or null.
     */
    protected byte[] get(String key) {
        Entry entry = memory.get(key);
        if (entry != null && fresh(entry.time)) {
            return entry.data;
        }
        // A stale memory entry is left in place and the file is tried instead.
        File file = file(key);
        if (file == null || !file.exists() || !fresh(file.lastModified())) {
            return null;
        }
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        } catch (IOException e) {
            return null;
        }
        // Keeps the file's time so the copy expires when the file would, not a full span later.
        memory.put(key, new Entry(data, file.lastModified()));
        return data;
    }

    private boolean fresh(long time) {
        // With 10 minutes, an entry 9 minutes old is fresh and one exactly 10 minutes old is not.
        return System.currentTimeMillis() - time < expirationMillis;
    }

    private File file(String key) {
        File dir = diskDir;
        return dir == null ? null : new File(dir, key);
    }
}
