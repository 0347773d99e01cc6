/*
 * Shows one page of a tour: a heading, a body text and an image resource, passed in through
 * fragment arguments by newInstance and read back when the view is built. onCreateView pulls the
 * arguments into fields and finds the three views, and onActivityCreated, which runs after it,
 * pushes the values into those views.
 */
package com.zaltavio.activity.donations;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltavio.R;

public class FeedingAmericaTourPageFragment extends Fragment {

	public static final String IMAGE = "IMAGE";
	public static final String HEADING = "HEADING";
	public static final String TEXT = "TEXT";
	public static final String WALLPAPER = "WALLPAPER";
	
	ImageView imgWallpaper;
	ImageView imgImage;
	TextView tvHeading;
	TextView tvText;
	
	Integer wallPaper;
	Integer image;
	String heading;
	String text;
	
	public final static FeedingAmericaTourPageFragment newInstance(String heading, String text, int image) {

		FeedingAmericaTourPageFragment f = new FeedingAmericaTourPageFragment();
		
		// Sized for the three entries put below.
		Bundle bdl = new Bundle(3);
		
		bdl.putInt(IMAGE, image);
		bdl.putString(HEADING, heading);
		bdl.putString(TEXT, text);
		
		f.setArguments(bdl);
		
		return f;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
    	
    	// Reading the values from the arguments Bundle rather than from constructor fields means
    	// they come back when the system recreates the fragment.
    	image = getArguments().getInt(IMAGE);
    	heading = getArguments().getString(HEADING);
    	text = getArguments().getString(TEXT);
    	
    	View v = inflater.inflate(R.layout.feeding_america_tour_fragment_layout, container, false);
    	
    	imgImage = (ImageView) v.findViewById(R.id.imgTourImage);
    	tvHeading = (TextView) v.findViewById(R.id.tvTourHeading);
    	tvText = (TextView) v.findViewById(R.id.tvTourText);
    	
    	return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	// The views were found in onCreateView, which the fragment lifecycle calls before this
    	// method, so they are set by now.
    	imgImage.setImageResource(image);
    	tvHeading.setText(heading);
    	tvText.setText(text);
    }
   	
   	/**
   	 * Holds an ImageView and, after an empty background step, sets it on the UI thread to the
   	 * outer fragment's wallPaper resource.
   	 */
   	private class FeedingAmericaTourPageImageLoaderAsyncTask extends AsyncTask<Void, Void, Void> {

		private ImageView image;
		
		public FeedingAmericaTourPageImageLoaderAsyncTask(ImageView image) {
			this.image = image;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			image.setImageResource(wallPaper);
		}
   	}
}
