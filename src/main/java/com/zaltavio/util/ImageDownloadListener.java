package com.zaltavio.util;

import android.graphics.Bitmap;

//Listener which executes actions after the bitmap was set to the ImageView.
public interface ImageDownloadListener {
    /**
     * Receives the bitmap just placed into the ImageView.
     */
    public void imageViewSet(Bitmap bitmap);
}
