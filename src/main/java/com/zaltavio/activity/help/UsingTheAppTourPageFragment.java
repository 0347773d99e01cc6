/*
 * Pages are created through newInstance, which stores the position in the arguments bundle so that
 * it survives the fragment being recreated. onCreateView then builds a plain fit-center image view
 * and asks the host's fetcher to fill it.
 */
package com.zaltavio.activity.help;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One page of the using-the-app tour: the screenshot at its position in
 * UsingTheAppTourActivity.imageIds, loaded through the host's image fetcher.
 */
public class UsingTheAppTourPageFragment extends Fragment {
	private static final String POSITION = "POSITION";

	public static UsingTheAppTourPageFragment newInstance(int position) {
		UsingTheAppTourPageFragment f = new UsingTheAppTourPageFragment();
		Bundle bdl = new Bundle(1);
		bdl.putInt(POSITION, position);
		f.setArguments(bdl);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The host must be a UsingTheAppTourActivity and the stored position must be an index of
		// imageIds; otherwise the cast or the array access below throws.
		ImageView image = new ImageView(getActivity());
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		((UsingTheAppTourActivity) getActivity()).mImageFetcher.loadImage(
				UsingTheAppTourActivity.imageIds[getArguments().getInt(POSITION)], image, false);
		return image;
	}
}
