/*
 * One page of the tour: newInstance packs a heading, body text and two drawable ids into the
 * fragment's arguments, and onCreateView reads them back and finds the views. onActivityCreated
 * then sets the text and asks the host activity's image fetcher for both images. The host must be
 * a TourActivity, because onActivityCreated casts to it.
 */
package com.zaltavio.activity.help;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltavio.R;

public class TourPageFragment extends Fragment{
	public static final String HEADING = "HEADING";
	public static final String TEXT = "TEXT";
	public static final String IMAGE = "IMAGE";
	public static final String WALLPAPER = "WALLPAPER";
	
	String heading;
	String text;
	Integer image;
	Integer wallPaper;
	
	ImageView imgWallpaper;
	ImageView imgImage;
	
	TextView tvHeading;
	TextView tvText;

	public static final TourPageFragment newInstance(String heading, String text, int image, int wallpaper){
		TourPageFragment f = new TourPageFragment();
		// Capacity 4 matches the four values stored under the keys above.
		Bundle bdl = new Bundle(4);
		bdl.putString(HEADING, heading);
		bdl.putString(TEXT, text);
		bdl.putInt(IMAGE, image);
		bdl.putInt(WALLPAPER, wallpaper);
		f.setArguments(bdl);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Read here from the arguments rather than from fields set at construction, because the
		// framework keeps the arguments when it re-creates the fragment.
		heading = getArguments().getString(HEADING);
		text = getArguments().getString(TEXT);
		image = getArguments().getInt(IMAGE);
		wallPaper = getArguments().getInt(WALLPAPER);
		
		View v = inflater.inflate(R.layout.tour_fragment_layout, container, false);

		imgWallpaper = (ImageView) v.findViewById(R.id.imgTourWallpaper);
		imgImage = (ImageView) v.findViewById(R.id.imgTourImage);
		
		tvHeading = (TextView) v.findViewById(R.id.tvTourHeading);
		tvText = (TextView) v.findViewById(R.id.tvTourText);
		
		return v;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		tvHeading.setText(heading);
		tvText.setText(text);
		
		((TourActivity)getActivity()).mImageFetcher.loadImage(wallPaper, imgWallpaper, false);
		((TourActivity)getActivity()).mImageFetcher.loadImage(image, imgImage, false);
	}
}
