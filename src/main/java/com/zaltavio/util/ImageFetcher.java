/*
 * Loads bitmaps into image views on the thread pool. loadImage runs on the UI thread: it checks
 * the per-view task map and the memory cache, then starts a LoadTask. That task waits while work
 * is paused, tries the disk cache, downloads or reads the resource, decodes it subsampled, crops
 * and rounds it if asked, stores it and returns it. onPostExecute shows the result only if the
 * task is still the one its view waits for, so a recycled view never shows an older image.
 * pauseLock and pauseWork are shared between setPauseWork and every running task.
 */
package com.zaltavio.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.ImageView;

import com.zaltavio.service.DataService;
import com.zaltavio.service.DownloadAndResizeImages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images into image views off the UI thread. An image is a URL string (downloaded) or an
 * Integer drawable id, scaled down while decoding to no less than imageSize pixels a side (0: full
 * size), cut to a circle on request, and kept in the ImageCache once one is added. Loading can be
 * paused (during a fling) and told to stop early (while the screen is paused).
 */
public class ImageFetcher {

    private final Resources resources;
    /**
     * Passed as both the required width and height to calculateInSampleSize; decoding only
     * subsamples by that factor and never resizes to this exact size.
     */
    private final int imageSize;
    private Bitmap loadingImage;
    private ImageCache imageCache;
    /**
     * Written on the UI thread and read by pool threads without pauseLock; volatile makes the new
     * value visible to them.
     */
    private volatile boolean exitTasksEarly;
    /**
     * Guarded by pauseLock: read and written only inside blocks synchronized on it.
     */
    private boolean pauseWork;
    private final Object pauseLock = new Object();
    /** The load each view is waiting for; a reused list row drops its earlier load. UI thread only. */
    private final Map<ImageView, LoadTask> tasks = new WeakHashMap<ImageView, LoadTask>();

    public ImageFetcher(Context context, int imageSize) {
        this.resources = context.getResources();
        this.imageSize = imageSize;
    }

    /** Shown while an image loads. */
    public void setLoadingImage(int resId) {
        loadingImage = BitmapFactory.decodeResource(resources, resId);
    }

    /** Shown while an image loads; null leaves the view empty. */
    public void setLoadingImage(Bitmap bitmap) {
        loadingImage = bitmap;
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        // Until this runs, imageCache stays null, every lookup and put is skipped, and each load
        // decodes again.
        imageCache = ImageCache.getInstance(fragmentManager, cacheParams);
    }

    /**
     * Shows the image from the memory cache at once, or shows the loading image and loads it in
     * the background. round cuts the image to a circle.
     */
    public void loadImage(Object data, ImageView imageView, boolean round) {
        if (data == null) {
            return;
        }
        // Round and square versions of one image get different keys, so both can be cached side by
        // side; resource id 5 with round gives "5#round".
        String key = data + (round ? "#round" : "");
        LoadTask pending = tasks.get(imageView);
        if (pending != null) {
            // A view rebound to the same data keeps its running load instead of restarting it.
            if (pending.key.equals(key)) {
                return;
            }
            // cancel(true) interrupts the worker, so a task waiting on pauseLock gets
            // InterruptedException and returns null; removing the entry also makes the identity
            // check in onPostExecute fail.
            pending.cancel(true);
            tasks.remove(imageView);
        }
        // A memory hit is shown synchronously and starts no task.
        Bitmap bitmap = imageCache == null ? null : imageCache.getFromMemory(key);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        imageView.setImageBitmap(loadingImage);
        LoadTask task = new LoadTask(data, key, imageView, round);
        // Registered before execution, so the identity check in onPostExecute finds this task
        // unless a later loadImage replaced it.
        tasks.put(imageView, task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** While true, loads wait before starting; false lets them go on. */
    public void setPauseWork(boolean pause) {
        synchronized (pauseLock) {
            pauseWork = pause;
            if (!pause) {
                // Only unpausing wakes the waiting tasks; notifyAll releases all of them at once,
                // and each re-checks its loop condition.
                pauseLock.notifyAll();
            }
        }
    }

    /** While true, loads that have not started yet end without loading or showing anything. */
    public void setExitTasksEarly(boolean exitEarly) {
        exitTasksEarly = exitEarly;
    }

    public void flushCache() {
        if (imageCache != null) {
            imageCache.flush();
        }
    }

    public void closeCache() {
        if (imageCache != null) {
            imageCache.close();
        }
    }

    public void clearCache() {
        if (imageCache != null) {
            imageCache.clear();
        }
    }

    /**
     * Two passes: the first, with inJustDecodeBounds, only fills outWidth and outHeight, which
     * calculateInSampleSize uses; the second decodes pixels at that sample size. Downloaded bytes
     * are fetched once and reused for both passes.
     */
    private Bitmap decode(Object data) throws IOException {
        // Any data that is not an Integer is turned into a string and downloaded as a URL.
        byte[] bytes = data instanceof Integer ? null : download(data.toString());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(data, bytes, options);
        options.inSampleSize = DownloadAndResizeImages.calculateInSampleSize(options, imageSize, imageSize);
        options.inJustDecodeBounds = false;
        return decode(data, bytes, options);
    }

    private Bitmap decode(Object data, byte[] bytes, BitmapFactory.Options options) {
        // A null byte array means data is an Integer resource id.
        return bytes == null ? BitmapFactory.decodeResource(resources, (Integer) data, options)
                : BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    private static byte[] download(String url) throws IOException {
        // Reads the whole body into memory in 8 KB chunks; disconnect runs in finally whether
        // reading succeeds or throws.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Holds its view only weakly, so a pending load does not keep a destroyed view alive.
     */
    private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
        final Object data;
        final String key;
        final WeakReference<ImageView> imageViewReference;
        final boolean round;

        LoadTask(Object data, String key, ImageView imageView, boolean round) {
            this.data = data;
            this.key = key;
            this.imageViewReference = new WeakReference<ImageView>(imageView);
            this.round = round;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            synchronized (pauseLock) {
                // Waits in a loop so that a wakeup while still paused waits again, and a cancelled
                // task stops waiting.
                while (pauseWork && !isCancelled()) {
                    try {
                        pauseLock.wait();
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
            }
            // Checked after the pause, so tasks released after the screen paused end here without
            // loading.
            if (isCancelled() || exitTasksEarly) {
                return null;
            }
            // Runs on the worker thread; because the key carries "#round", a disk hit is already
            // cropped and rounded and skips the steps below.
            Bitmap bitmap = imageCache == null ? null : imageCache.getFromDisk(key);
            if (bitmap != null) {
                return bitmap;
            }
            try {
                bitmap = decode(data);
            } catch (IOException e) {
                // On failure bitmap stays null, nothing is cached and the view keeps the loading
                // image.
                Log.w("MOGL", "Could not load image " + data, e);
            }
            if (bitmap != null && round) {
                // Crops the centred square first: 300×200 gives side 200, offsets (50, 0), then a
                // corner radius of 100 makes the circle.
                int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
                bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
                bitmap = DataService.getRoundedCornerBitmap(bitmap, side / 2f);
            }
            if (bitmap != null && imageCache != null) {
                imageCache.put(key, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = imageViewReference.get();
            // Drops the result when the view is gone or was rebound to another load since this one
            // started.
            if (imageView != null && tasks.get(imageView) == this) {
                tasks.remove(imageView);
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
}
