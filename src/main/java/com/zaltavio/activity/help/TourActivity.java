/*
 * Runs the welcome tour: a pager of three fixed pages with a circle indicator, plus log-in,
 * sign-up and skip controls. Each page change writes the shown page's title into props, a JSON
 * object of tracking properties. Where the user goes next depends on results and state. A stored
 * access token sends the user to MainActivity on resume, a finished log-in or first-run result
 * opens MainActivity, and skip goes to the app-usage tour. Launching with the hideButtons extra
 * hides the three controls and keeps the tour open even when a token exists.
 */
package com.zaltavio.activity.help;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltavio.R;
import com.zaltavio.activity.LoginActivity;
import com.zaltavio.activity.MainActivity;
import com.zaltavio.activity.MoglFragmentActivity;
import com.zaltavio.activity.profile.SignupActivity;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;
import com.zaltavio.util.BitmapWorkerTask;
import com.zaltavio.widget.CirclePageIndicator;
import com.zaltavio.widget.PageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TourActivity extends MoglFragmentActivity {
	/**
	 * Request code that, like the log-in request code 20, makes any non-cancelled result open
	 * MainActivity before the tour closes.
	 */
	private static final int FIRST_APP_RUN = 125;
	private TourPageAdapter tourPageAdapter;
	private PageIndicator pageIndicator;

	private Button btnLogin;
	private Button btnSignUp;
	private TextView tvSkipTour;
	private Boolean hideButtons;

	/**
	 * Tracking properties: onCreate seeds the first page's title, and the page listener overwrites
	 * "Page Name" on each selection.
	 */
	private JSONObject props;

	private ExtendedMoglClient client;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tour_layout);
		// Shared client; onResume reads its access token to decide whether the user is already
		// signed in.
		client = (ExtendedMoglClient) MOGLService.getClient();

		List<Fragment> fragments = getFragments();
		tourPageAdapter = new TourPageAdapter(getSupportFragmentManager(), fragments);

		ViewPager pager = (ViewPager) findViewById(R.id.view_pager);
		pager.setAdapter(tourPageAdapter);

		pageIndicator = (CirclePageIndicator) findViewById(R.id.page_indicator);
		pageIndicator.setViewPager(pager);
		pageIndicator
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageScrollStateChanged(int state) {

					}

					@Override
					public void onPageScrolled(int position,
							float positionOffset, int positionOffsetPixels) {

					}

					@Override
					public void onPageSelected(int position) {
						String pageTitle = null;
						// These titles match the headings given to the fragments in getFragments,
						// and a position with no case leaves pageTitle null.
						switch (position) {
						case 0:
							pageTitle = "Cash out + Help Out";
							break;
						case 1:
							pageTitle = "1000's of Venues";
							break;
						case 2:
							pageTitle = "It Couldn't be Easier";
							break;
						}

						try {
							props.put("Page Name", pageTitle);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

				});

		btnLogin = (Button) findViewById(R.id.btnLogIn);
		btnSignUp = (Button) findViewById(R.id.btnSignUp);

		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent loginIntent = new Intent(TourActivity.this,
						LoginActivity.class);
				// Request code 20 is the one onActivityResult treats as log-in and follows to
				// MainActivity when the result is not cancelled.
				startActivityForResult(loginIntent, 20);

			}
		});

		btnSignUp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TourActivity.this,
						SignupActivity.class);
				// Sign-up starts without a result, so the tour reaches MainActivity from it only
				// through the token check in onResume.
				startActivity(intent);

			}
		});

		tvSkipTour = (TextView) findViewById(R.id.tvSkipTour);

		tvSkipTour.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent usingTheAppTourActivityIntent = new Intent(
						TourActivity.this, UsingTheAppTourActivity.class);
				usingTheAppTourActivityIntent
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(usingTheAppTourActivityIntent);
				// Finishing removes the tour, so going back from the app-usage tour does not
				// return here.
				finish();
			}
		});

		// INVISIBLE keeps the space of the hidden controls, so the layout around the pager does
		// not shift.
		if (getIntent().getBooleanExtra("hideButtons", false)) {
			btnLogin.setVisibility(View.INVISIBLE);
			btnSignUp.setVisibility(View.INVISIBLE);
			tvSkipTour.setVisibility(View.INVISIBLE);
		}

		trackPageView("Welcome Tour Viewed");

		// Seeded with the first page's title because onPageSelected reports only changes, not the
		// page shown at start.
		props = new JSONObject();
		try {
			props.put("Page Name", "Cash out + Help Out");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mImageFetcher.setLoadingImage(null);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so coming back from sign-up with a token also leads to
		// MainActivity. The tour opened with hideButtons (from Settings) stays.
		if (client.getAccessToken() != null && !getIntent().getBooleanExtra("hideButtons", false)) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result keeps the tour: log-in left without a session, or an email log-in,
		// whose token onResume then follows to MainActivity. Any other result finishes the tour.
		// Only FIRST_APP_RUN and 20 open MainActivity first.
		if (resultCode == RESULT_CANCELED) {
			return;
		}
		if (requestCode == FIRST_APP_RUN) {
			Intent mainActivityIntent = new Intent(this, MainActivity.class);
			startActivity(mainActivityIntent);
		} else if (requestCode == 20) {
			Intent mainActivityIntent = new Intent(this, MainActivity.class);
			startActivity(mainActivityIntent);
		}

		finish();
	}

	/**
	 * Builds the three pages in pager order; each gets a heading, body text, a foreground drawable
	 * and a wallpaper drawable, passed through TourPageFragment arguments.
	 */
	private List<Fragment> getFragments() {
		List<Fragment> fList = new ArrayList<Fragment>();
		fList.add(TourPageFragment.newInstance("Cash out + Help Out",
				"Get Cash-Back at participating restaurants and choose how much you'd like to donate",
				R.drawable.tour_cash_out_help_out,
				R.drawable.tour_wallpaper_1));

		fList.add(TourPageFragment.newInstance("1000's of Venues",
				"Use the app or website to find participating restaurants, bars and coffee shops near you",
				R.drawable.tour_venues, R.drawable.tour_wallpaper_4));

		fList.add(TourPageFragment.newInstance("It Couldn't be Easier",
				"Just link your debit & credit cards and use any of them to pay your bill, the app does the rest",
				R.drawable.tour_couldnt_be_easier, R.drawable.tour_wallpaper_5));

		return fList;
	}

	/**
	 * Decodes the drawable resId on the thread pool through BitmapWorkerTask and targets the given
	 * ImageView.
	 */
	public void loadBitmap(int resId, ImageView imageView) {
		BitmapWorkerTask task = new BitmapWorkerTask(getResources(), imageView);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, resId);
	}

	/**
	 * Holds the pre-built fragments and returns the same instances from getItem, so the list order
	 * is the page order and the list size is the page count.
	 */
	class TourPageAdapter extends FragmentPagerAdapter {
		private List<Fragment> fragments;

		public TourPageAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}
}
