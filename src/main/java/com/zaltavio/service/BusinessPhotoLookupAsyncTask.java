/*
 * Looks up one venue by id through the shared client, then loads the first media item's large
 * image into the given ImageView, optionally tinted and stamped with a meals-donated label.
 * doInBackground runs the lookup. success starts the nested DownloadBizImage task with that
 * image's URL, while fail shows the business placeholder drawable. DownloadBizImage decodes on the
 * AsyncTask worker thread, falls back to the placeholder, draws any overlay, then in onPostExecute
 * sets the view and reports the bitmap to the listener.
 */
package com.zaltavio.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.zaltavio.R;
import com.zaltavio.api.v2.model.RestBusiness;
import com.zaltavio.api.v2.model.RestMeta;
import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.util.ClientTask;
import com.zaltavio.util.ImageDownloadListener;
import com.zaltavio.util.ImageFetcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class BusinessPhotoLookupAsyncTask extends ClientTask<RestBusiness>{
	private String venueId;
	private ImageView imageView;
	private ExtendedMoglClient client;
	private Boolean mealDonationOverlay;
	private String mealsDonated;
	private ImageFetcher mImageFetcher;
	private Context context;
	ImageDownloadListener imageDownloadListener;
	
	 public BusinessPhotoLookupAsyncTask(Context context, String venueId, ImageView imageView,  ImageFetcher mImageFetcher, ImageDownloadListener l, Boolean mealDonationOverlay) {

		this.context = context;
		this.venueId = venueId;
		this.imageView = imageView;
		this.mImageFetcher = mImageFetcher;
		this.imageDownloadListener = l;
		this.mealDonationOverlay = mealDonationOverlay;
		client = (ExtendedMoglClient) MOGLService.getClient();
	}
	 
	 /**
	  * The six-argument constructor leaves mealsDonated null, which skips the whole overlay.
	  */
	 public BusinessPhotoLookupAsyncTask(Context context, String venueId, ImageView imageView,  ImageFetcher mImageFetcher, ImageDownloadListener l, Boolean mealDonationOverlay, String mealsDonated) {

			this.context = context;
			this.venueId = venueId;
			this.imageView = imageView;
			this.mImageFetcher = mImageFetcher;
			this.imageDownloadListener = l;
			this.mealDonationOverlay = mealDonationOverlay;
			this.mealsDonated = mealsDonated;
			client = (ExtendedMoglClient) MOGLService.getClient();

		}

	@Override
	public void success(RestBusiness response) {
		try {
			
			// Only the first media entry is used; a null or empty media array, a null largeUrl or
			// a bad URL throws here and is only printed, so the view keeps its old image and the
			// listener is never called.
			URL url = new URL(response.medias[0].largeUrl.toString());
			
			new DownloadBizImage(url).execute();
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
	}

	@Override
	public void fail(RestMeta meta) {
		// should do something better here.
		imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.business));
	}

	@Override
	public RestResponse<RestBusiness> doInBackground() {
		return client.venueLookup(venueId);
	}
	
	private class DownloadBizImage extends AsyncTask<Void, Void, Void> {
		  
		Bitmap bizImage;
		URL url;
		
		public  DownloadBizImage(URL url) {
			this.url = url;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			InputStream is = null;
			
			try{
				is = url.openConnection().getInputStream();	
			}catch(IOException e){
				e.printStackTrace();
			}
			 BitmapFactory.Options options = new BitmapFactory.Options();
			 // The decoded bitmap must be mutable because a Canvas is built on it below, and
			 // Canvas rejects immutable bitmaps.
			 options.inMutable = true;
			 
			 // Requests the view's width in dp and a 4:3 height: a 600 px view at density 2.0 asks
			 // for 300 by (int)(300 / 1.3333) = 225.
			 options.inSampleSize = DownloadAndResizeImages.calculateInSampleSize(
					 options, (int) (imageView.getWidth() / context.getResources().getDisplayMetrics().density),
					 (int) ((imageView.getWidth() / context.getResources().getDisplayMetrics().density) / 1.3333));
			 bizImage = BitmapFactory.decodeStream(is, null, options);
			 // Without a stream (a network error) or a readable image, the placeholder fail() shows
			 // is drawn on and handed on instead.
			 if (bizImage == null) {
				 bizImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.business, options);
			 }
			
			Canvas c = new Canvas(bizImage);
			// draw the meals-donated overlay and text on top of the image
			if(mealsDonated != null && !mealsDonated.isEmpty()){
				c.drawColor(context.getResources().getColor(R.color.overlay_gray));
				
				Bitmap share_overlay = BitmapFactory.decodeResource(context.getResources(), R.drawable.share_overlay, options);
				// Scaling share_overlay to exactly the bitmap's size makes both centering offsets
				// below zero, e.g. 400 / 2 - 400 / 2 = 0.
				share_overlay = Bitmap.createScaledBitmap(share_overlay,bizImage.getWidth(),bizImage.getHeight(),false);

				c.drawBitmap(share_overlay, c.getWidth() / 2 - (share_overlay.getWidth() / 2), c.getHeight() / 2 - (share_overlay.getHeight() / 2), null);
				// text set up
				Paint textPaint = new Paint();
				textPaint.setColor(Color.WHITE);
				// Text size is 12% of the canvas height times density: a 300 px tall image at
				// density 2.0 gives 0.12 * 300 * 2 = 72 px.
				textPaint.setTextSize((float)(0.12 * c.getHeight() * context.getResources().getDisplayMetrics().density));
				textPaint.setAntiAlias(true);

				// Half the measured width centers the text horizontally; subtracting half of
				// descent plus ascent (ascent is negative) puts its vertical middle on the canvas
				// center, and it is then raised by 15 dp, 30 px at density 2.0.
				c.drawText(mealsDonated, (c.getWidth() / 2) - (textPaint.measureText(mealsDonated) / 2), 
						(int) ((c.getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2)) - (15 * context.getResources().getDisplayMetrics().density) , textPaint);

			}
			return null;
		}

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // onPostExecute runs on the UI thread, so the view may be touched here; the listener
            // must be non-null or this throws after the image is already set.
            imageView.setImageBitmap(bizImage);
            imageDownloadListener.imageViewSet(bizImage);
        }

	}
	
	
}
