package com.zaltavio.service;

import android.graphics.Bitmap;
import android.os.AsyncTask;

/**
 * Downloads an image through DataService and rounds it with a radius of half its height.
 */
public class DownloadMapIconAsyncTask extends AsyncTask<String, Void, Bitmap> {

    private static DataService dataService = DataService.getInstance();
    private String url;
    private Bitmap mapIcon;
    private boolean circle = false;

    public DownloadMapIconAsyncTask(String url, boolean circle, Bitmap mapIcon) {
        this.url = url;
        this.circle = circle;
        this.mapIcon = mapIcon;
    }

    @Override
    protected Bitmap doInBackground(String... uri) {
        // The URL passed to execute replaces the one from the constructor.
        url = uri[0];
        return dataService.getBitmap(uri[0]);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (isCancelled()) {
            bitmap = null;
        }
        if (bitmap != null) {
            // This assigns the task's own field, and the Bitmap given to the constructor is not
            // changed.
            mapIcon = DataService.getRoundedCornerBitmap(bitmap, bitmap.getHeight() / 2);
        }
    }
}
