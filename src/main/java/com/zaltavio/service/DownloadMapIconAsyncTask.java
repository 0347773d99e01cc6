package com.zaltavio.service;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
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
            // The rounded icon is drawn into the (mutable) Bitmap given to the constructor, scaled
            // to its size, so the caller holding it gets the icon.
            new Canvas(mapIcon).drawBitmap(DataService.getRoundedCornerBitmap(bitmap, bitmap.getHeight() / 2),
                    null, new Rect(0, 0, mapIcon.getWidth(), mapIcon.getHeight()), null);
        }
    }
}
