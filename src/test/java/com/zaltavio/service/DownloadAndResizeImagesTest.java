/*
 * Checks calculateInSampleSize: with no decoded size, a 1000x800 image asked for at 200x150, and a
 * 0x0 request, it answers 1, 4 and 1.
 */
package com.zaltavio.service;

import static org.junit.Assert.assertEquals;

import android.graphics.BitmapFactory;

import org.junit.Test;

public class DownloadAndResizeImagesTest {

    @Test
    public void halvesWhileBothSidesStayAtLeastTheRequestedSize() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        assertEquals(1, DownloadAndResizeImages.calculateInSampleSize(options, 360, 270));
        options.outWidth = 1000;
        options.outHeight = 800;
        // Halving 1000x800 twice gives 250x200, still at least 200x150 on both sides. A third
        // halving to 125x100 would fall short, so the answer is 4.
        assertEquals(4, DownloadAndResizeImages.calculateInSampleSize(options, 200, 150));
        assertEquals(1, DownloadAndResizeImages.calculateInSampleSize(options, 0, 0));
    }
}
