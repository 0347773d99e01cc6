/*
 * Picks a power-of-two sample size for BitmapFactory from bounds that have already been read.
 */
package com.zaltavio.service;

import android.graphics.BitmapFactory;

/**
 * Chooses how much to scale an image down while decoding it.
 */
public class DownloadAndResizeImages {

    /**
     * The largest power of two that keeps both sides of the image (outWidth and outHeight of the
     * bounds-only decode) at least the requested size. Gives 1 when the bounds are unknown or a
     * requested side is 0 or less.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        // 2000x1500 asked at 400x300 goes 1, 2, 4 and stops because 2000/8 = 250 < 400, so it
        // decodes at 500x375; unknown bounds of -1 give 0 and stop at once.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
