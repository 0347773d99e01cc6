/*
 * Two-level bitmap cache: an LruCache sized in kilobytes answers first, then files named by the
 * key's MD5 hex, and a file hit also fills memory. getInstance ties one instance to a retained
 * fragment per folder name and reopens disk access on each call. put writes files on the caller's
 * thread, while flush and clear run on one shared background thread.
 */
package com.zaltavio.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.util.LruCache;

import com.zaltavio.cache.AbstractCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Bitmap cache of an ImageFetcher: a memory cache holding a share of the heap, least recently used
 * first out, in front of image files in a cache folder that flush trims to 10 MB. Each screen
 * keeps one cache per folder name in a retained fragment, so it survives a rotation.
 */
public class ImageCache {

    /**
     * 10,485,760 bytes; flush keeps the newest files up to this total.
     */
    private static final long DISK_CACHE_SIZE = 10 * 1024 * 1024;
    /** File upkeep (trim, clear) runs here, off the UI thread and one job at a time. */
    private static final Executor DISK = Executors.newSingleThreadExecutor();

    private final LruCache<String, Bitmap> memory;
    private final File diskDir;
    private volatile boolean diskOpen;

    public static class ImageCacheParams {
        final File diskCacheDir;
        int memCacheSizeKb = 5 * 1024;

        public ImageCacheParams(Context context, String diskCacheDirectoryName) {
            diskCacheDir = new File(context.getCacheDir(), diskCacheDirectoryName);
        }

        /**
         * Sizes the memory cache as this share of the largest heap, e.g. 0.25f for a quarter.
         */
        public void setMemCacheSizePercent(float percent) {
            // With a 64 MB heap, 0.25f gives 16,384 KB; a share small enough to round to 0 makes
            // the LruCache constructor throw IllegalArgumentException.
            memCacheSizeKb = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    /** Keeps a screen's cache while the screen is re-created. */
    public static class RetainFragment extends Fragment {
        ImageCache cache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }

    private ImageCache(ImageCacheParams params) {
        memory = new LruCache<String, Bitmap>(params.memCacheSizeKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Counts whole kilobytes, so a 200x100 ARGB_8888 bitmap of 80,000 bytes counts 78,
                // and one under 1 KB counts 0.
                return bitmap.getByteCount() / 1024;
            }
        };
        diskDir = params.diskCacheDir;
    }

    /**
     * The screen's cache for the params' folder (made on first use), with its disk files opened.
     */
    static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams params) {
        String tag = ImageCache.class.getName() + ":" + params.diskCacheDir.getName();
        RetainFragment fragment = (RetainFragment) fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = new RetainFragment();
            // commitAllowingStateLoss does not throw after the state is saved; the fragment object
            // is used directly, so it need not be findable yet.
            fragmentManager.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
        }
        if (fragment.cache == null) {
            // params matter only here: a later call with another memory size reuses the existing
            // cache unchanged.
            fragment.cache = new ImageCache(params);
        }
        // Runs on every call, so a cache shut by close() is reopened; disk stays off if the folder
        // cannot be made.
        fragment.cache.diskOpen = params.diskCacheDir.isDirectory() || params.diskCacheDir.mkdirs();
        return fragment.cache;
    }

    Bitmap getFromMemory(String key) {
        return memory.get(key);
    }

    /**
     * Reads the key's file, if the disk cache is open and holds it, into memory as well.
     */
    Bitmap getFromDisk(String key) {
        File file = new File(diskDir, AbstractCache.getFileNameForKey(key));
        Bitmap bitmap = diskOpen && file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        if (bitmap != null) {
            // Bumping the time marks the file as recently used, so flush, which keeps the newest
            // files, spares it.
            file.setLastModified(System.currentTimeMillis());
            memory.put(key, bitmap);
        }
        return bitmap;
    }

    /**
     * Holds the bitmap in memory and, while the disk cache is open, writes it to its file (PNG
     * when it has transparency, else JPEG) through a temporary file so readers never see half.
     */
    void put(String key, Bitmap bitmap) {
        // Memory is updated first, so the bitmap is served even if the file write fails.
        memory.put(key, bitmap);
        if (!diskOpen) {
            return;
        }
        File tmp = null;
        try {
            // The temp file sits in the same folder so the rename stays within one file system.
            tmp = File.createTempFile("tmp", null, diskDir);
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                bitmap.compress(bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            }
            tmp.renameTo(new File(diskDir, AbstractCache.getFileNameForKey(key)));
        } catch (IOException e) {
            Log.w("MOGL", "Could not write image cache file", e);
            if (tmp != null) {
                tmp.delete();
            }
        }
    }

    /**
     * Deletes the least recently used files beyond DISK_CACHE_SIZE.
     */
    void flush() {
        DISK.execute(() -> {
            File[] files = diskDir.listFiles();
            if (files == null) {
                return;
            }
            // Newest first; once the running total passes the limit, that file and every older one
            // are deleted. Sizes 6, 3, 2 and 1 MB give totals 6, 9, 11 and 12, so the 2 MB and 1
            // MB files go.
            Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            long total = 0;
            for (File file : files) {
                total += file.length();
                if (total > DISK_CACHE_SIZE) {
                    file.delete();
                }
            }
        });
    }

    /**
     * Stops disk reads and writes until the cache is opened again by addImageCache.
     */
    void close() {
        // Memory lookups and puts keep working; only file access stops.
        diskOpen = false;
    }

    /**
     * Empties the memory cache and deletes every file.
     */
    void clear() {
        memory.evictAll();
        // Memory is emptied at once, but files are deleted later on the disk thread, after any
        // trim already queued.
        DISK.execute(() -> {
            File[] files = diskDir.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                files[i].delete();
            }
        });
    }
}
