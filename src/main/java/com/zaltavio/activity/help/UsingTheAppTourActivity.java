/*
 * Shows a pager of app-usage images with a circle indicator. The page count comes from imageIds,
 * and UsingTheAppTourPageFragment builds each page on demand from its position. A page listener
 * detects an attempt to swipe beyond the last page, then opens MainActivity and finishes.
 */
package com.zaltavio.activity.help;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.zaltavio.R;
import com.zaltavio.activity.MainActivity;
import com.zaltavio.activity.MoglFragmentActivity;
import com.zaltavio.util.BitmapWorkerTask;
import com.zaltavio.widget.CirclePageIndicator;
import com.zaltavio.widget.PageIndicator;

public class UsingTheAppTourActivity extends MoglFragmentActivity {
	private UsingAppTourPageAdapter usingAppTourPageAdapter;

	private ViewPager viewPager;

	private PageIndicator pageIndicator;

	static Integer[] imageIds = {
			R.drawable.using_app_tour_1,
			R.drawable.using_app_tour_2,
			R.drawable.using_app_tour_3,
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.using_the_app_tour_layout);

		mImageFetcher.clearCache();

		usingAppTourPageAdapter = new UsingAppTourPageAdapter(
				getSupportFragmentManager(), imageIds.length);

		viewPager = (ViewPager) findViewById(R.id.view_pager);
		viewPager.setAdapter(usingAppTourPageAdapter);

		pageIndicator = (CirclePageIndicator) findViewById(R.id.page_indicator);
		pageIndicator.setViewPager(viewPager);
		// Swiping on past the last page opens the main screen
		pageIndicator
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					// mPageEnd is set when scrolling settles on the last page, and the next
					// onPageScrolled decides whether the gesture that follows is a further swipe.
					boolean mPageEnd;
					int selectedIndex;

					@Override
					public void onPageScrollStateChanged(int state) {
						// For example, with three pages, settling on index 2 sets mPageEnd.
						if (state == ViewPager.SCROLL_STATE_IDLE
								&& selectedIndex == usingAppTourPageAdapter
										.getCount() - 1) {
							mPageEnd = true;
						}
					}

					@Override
					public void onPageScrolled(int position,
							float positionOffset, int positionOffsetPixels) {
						// A drag beyond the last page reports position equal to selectedIndex
						// because no next page exists, while a drag back reports the page before
						// it, so then the flag is only cleared.
						if (mPageEnd && position == selectedIndex) {
							mPageEnd = false;
							Intent mainActivityIntent = new Intent(
									UsingTheAppTourActivity.this,
									MainActivity.class);
							startActivity(mainActivityIntent);
							finish();
						} else {
							mPageEnd = false;
						}
					}

					@Override
					public void onPageSelected(int position) {
						selectedIndex = position;
					}

				});

		mImageFetcher.setLoadingImage(null);

		trackPageView("Welcome Tour");
	}

	public void loadBitmap(int resId, ImageView imageView) {
		BitmapWorkerTask task = new BitmapWorkerTask(getResources(), imageView);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, resId);
	}

	/**
	 * Static, so it holds no reference to the activity; the state adapter builds each fragment
	 * from its position alone and can drop and re-create it.
	 */
	public static class UsingAppTourPageAdapter extends
			FragmentStatePagerAdapter {
		private final int mSize;

		public UsingAppTourPageAdapter(FragmentManager fm, int size) {
			super(fm);
			mSize = size;
		}

		@Override
		public int getCount() {
			return mSize;
		}

		@Override
		public Fragment getItem(int position) {
			return UsingTheAppTourPageFragment.newInstance(position);
		}
	}
}
