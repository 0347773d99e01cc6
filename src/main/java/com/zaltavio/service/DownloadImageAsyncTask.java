/*
 * Loads an image URL off the main thread through DataService.getBitmap and then, back on the main
 * thread, puts a styled version into an ImageView. The constructor chosen sets the style: circle,
 * circle on a plate image, rounded corners or plain, with an optional fade-in. The view is updated
 * only if it still exists and its tag equals the URL passed to execute, so a view reused for
 * another URL before the download ends is left alone. Callers must set that tag before execute,
 * because a null tag throws in onPostExecute.
 */
package com.zaltavio.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.google.android.gms.maps.model.Marker;
import com.zaltavio.R;

import java.lang.ref.SoftReference;

public class DownloadImageAsyncTask extends AsyncTask<String, Void, Bitmap> {

    /**
     * A soft reference, so a pending task does not keep a discarded view in memory.
     */
    private final SoftReference<ImageView> imageViewReference;

    private static DataService dataService = DataService.getInstance();
    private String url;

    private Marker marker;
    private boolean circle = false;
    private float roundedPixels = 0;

    private boolean imagePlate;
    private String plateType;
    private Context context;
    private boolean animation;

    public DownloadImageAsyncTask(ImageView imageView, boolean circle) {
        this.imageViewReference = new SoftReference<>(imageView);
        this.circle = circle;
    }

    /**
     * Only this constructor enables the fade-in.
     */
    public DownloadImageAsyncTask(ImageView imageView, boolean circle, boolean animation) {
        this.imageViewReference = new SoftReference<>(imageView);
        this.circle = circle;
        this.animation = animation;
    }

    /**
     * Plate mode with a marker always uses the logo plate and shows the marker's info window after
     * setting the image.
     */
    public DownloadImageAsyncTask(ImageView imageView, boolean circle, Marker marker, Context context, boolean imagePlate) {
        this.imageViewReference = new SoftReference<>(imageView);
        this.circle = circle;
        this.marker = marker;
        this.context = context;
        this.imagePlate = imagePlate;
    }

    /**
     * Plate mode without a marker: plateType "logo" picks the logo plate, and any other value
     * picks the avatar plate.
     */
    public DownloadImageAsyncTask(ImageView imageView, boolean circle, Context context, boolean imagePlate, String plateType) {
        this.imageViewReference = new SoftReference<>(imageView);
        this.circle = circle;
        this.context = context;
        this.imagePlate = imagePlate;
        this.plateType = plateType;
    }

    /**
     * circle stays false here, so this radius is used only when it is greater than zero.
     */
    public DownloadImageAsyncTask(ImageView imageView, float roundedPixels) {
        this.imageViewReference = new SoftReference<>(imageView);
        this.roundedPixels = roundedPixels;
    }

    @Override
    protected Bitmap doInBackground(String... uri) {
        // Only the first argument is used. It is stored so that onPostExecute can compare it with
        // the view's tag.
        url = uri[0];
        return dataService.getBitmap(uri[0]);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A cancelled task leaves the view unchanged.
        if (isCancelled()) {
            bitmap = null;
        }
        if (imageViewReference != null) {
            ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                if (imageView.getTag().equals(url)) {
                    if (bitmap != null) {
                        // The circle flag takes precedence over roundedPixels.
                        if (circle) {
                            if (imagePlate) {
                                // The output is 20 px larger in each dimension, and the rounded
                                // image is drawn at 10,10, leaving a 10 px plate border. A 100 by
                                // 100 download gives a 120 by 120 result.
                                Bitmap imagePlateBitmap = Bitmap.createBitmap(bitmap.getWidth() + 20, bitmap.getHeight() + 20, bitmap.getConfig());
                                // Get user rounded bitmap
                                Bitmap bm = DataService.getRoundedCornerBitmap(bitmap, bitmap.getHeight() / 2);
                                // Pick plate based on marker and plate type
                                Bitmap plateBitmap;
                                if (marker != null || plateType.contentEquals("logo")) {
                                    plateBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_plate);
                                } else {
                                    plateBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_plate);
                                }
                                // The plate is stretched to exactly that size regardless of its
                                // own aspect ratio, with filtering off.
                                plateBitmap = Bitmap.createScaledBitmap(plateBitmap, bitmap.getWidth() + 20, bitmap.getHeight() + 20, false);
                                // Put plate and rounded bitmap together
                                Canvas comboImage = new Canvas(imagePlateBitmap);
                                comboImage.drawBitmap(plateBitmap, 0f, 0f, null);
                                comboImage.drawBitmap(bm, 10, 10, null);

                                // Set ImageView bitmap - always
                                imageView.setImageBitmap(imagePlateBitmap);
                                // When created for a marker, show its info window
                                if (marker != null) marker.showInfoWindow();
                            } else {
                                // Normal rounding without adding plate
                                imageView.setImageBitmap(DataService.getRoundedCornerBitmap(bitmap, bitmap.getHeight() / 2));
                            }
                        } else if (roundedPixels > 0) {
                            // Rounding with the given corner radius, without plate
                            imageView.setImageBitmap(DataService.getRoundedCornerBitmap(bitmap, roundedPixels));
                        } else {
                            // Adding regular image
                            imageView.setImageBitmap(bitmap);
                        }

                        // Fades from transparent to opaque over 400 ms, and only when an image was
                        // set.
                        if (animation) {
                            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                            anim.setDuration(400);
                            imageView.setAnimation(anim);
                            imageView.startAnimation(anim);
                        }
                    }

                }
            }
        }
    }
}
