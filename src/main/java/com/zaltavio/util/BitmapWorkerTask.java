/*
 * The resource id is passed to execute, decoded in doInBackground on a worker thread, and applied
 * in onPostExecute on the UI thread.
 */
package com.zaltavio.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Decodes a drawable resource off the UI thread and sets it on an image view. The view is held
 * weakly, so a closed screen is not kept alive by the task.
 */
public class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
    private final Resources resources;
    private final WeakReference<ImageView> imageViewReference;

    public BitmapWorkerTask(Resources resources, ImageView imageView) {
        this.resources = resources;
        this.imageViewReference = new WeakReference<ImageView>(imageView);
    }

    @Override
    protected Bitmap doInBackground(Integer... resIds) {
        // Only the first id is used; calling execute with none throws
        // ArrayIndexOutOfBoundsException.
        return BitmapFactory.decodeResource(resources, resIds[0]);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ImageView imageView = imageViewReference.get();
        // The view may have been collected by now, and decodeResource gives null for a resource it
        // cannot decode; in either case nothing is set.
        if (imageView != null && bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
