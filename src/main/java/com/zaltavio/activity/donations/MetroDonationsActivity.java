/*
 * Builds a metro's hunger tracker screen: header image, name and members-needed count, a progress
 * bar with a percentage label, a row of monthly meals-donated bars, and a two-page pager of top
 * restaurant and member contributors. onCreate wires the views, tab buttons and pager once.
 * onResume starts two ClientTask fetches on the thread pool, one for the metro details and one for
 * the monthly summaries, and each fills its own views in success or shows a toast in fail. The tab
 * buttons' activated state mirrors the pager page and decides which list the full leaderboard
 * opens.
 */
package com.zaltavio.activity.donations;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltavio.R;
import com.zaltavio.activity.MoglFragmentActivity;
import com.zaltavio.activity.friends.FriendsActivity;
import com.zaltavio.api.v2.model.RestMeta;
import com.zaltavio.api.v2.model.RestMetro;
import com.zaltavio.api.v2.model.RestMetroSummary;
import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.api.v2.model.RestResults;
import com.zaltavio.service.DownloadImageAsyncTask;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;
import com.zaltavio.util.ClientTask;
import com.zaltavio.util.adapters.TopContributorsPageAdapter;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetroDonationsActivity extends MoglFragmentActivity {
	
	private ExtendedMoglClient client;
	
	private Context context;
	
	private int metroId;
	
	private ProgressBar pbMealsDoanted;
	private TextView tvFriendsLeaderboardMealsDonated;
	
	private LinearLayout llMealsDonatedContainer;
	private LinearLayout llMealsDonated;
	
	private TextView tvMealsDonated;
	private TextView tvMealsNeeded;
	
	private Button btnInviteFriends;
	private Button btnLearnMore;
	
	private Button btnRestaurants;
	private Button btnMembers;
	private Button btnFullLeaderboard;
	
	private ImageView imgMetro;
	private TextView tvMetroName;
	
	private TextView tvMetroAdditionalMembers;
	private TextView tvMetroAdditionalMembersMetro;
	
	private ViewPager pager;
	private TopContributorsPageAdapter topContributorsPageAdapter;
	
	private int highestCurMonthMealsDonated;
	
	private MetroSummaryListAdapter metroSummaryListAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.metro_donation_layout);
		
		context = this;
		
		// Falls back to metro 1 when the launching intent carries no metroId; the id feeds both
		// fetches and both contributor fragments.
		metroId = getIntent().getIntExtra("metroId", 1);
		
		client = (ExtendedMoglClient) MOGLService.getClient();
		
		imgMetro = (ImageView) findViewById(R.id.imgMetro);
		tvMetroName = (TextView) findViewById(R.id.tvMetroName);
		tvMetroAdditionalMembers = (TextView) findViewById(R.id.tvMetroAdditionalMembers);
		tvMetroAdditionalMembersMetro = (TextView) findViewById(R.id.tvMetroAdditionalMembersMetro);
		pbMealsDoanted = (ProgressBar) findViewById(R.id.pbMealsDoanted);
		tvFriendsLeaderboardMealsDonated = (TextView) findViewById(R.id.tvFriendsLeaderboardMealsDonated);
		llMealsDonatedContainer = (LinearLayout) findViewById(R.id.llMealsDonatedContainer);
		llMealsDonated = (LinearLayout) findViewById(R.id.llMealsDonated);
		tvMealsDonated = (TextView) findViewById(R.id.tvMealsDonated);
		tvMealsNeeded = (TextView) findViewById(R.id.tvMealsNeeded);
		btnInviteFriends = (Button) findViewById(R.id.btnInviteFriends);
		btnLearnMore = (Button) findViewById(R.id.btnLearnMore);
		btnRestaurants = (Button) findViewById(R.id.btnRestaurants);
		// Marked active up front because the pager opens on page 0, the restaurants page, and the
		// page listener is only attached later and fires on changes.
		btnRestaurants.setActivated(true);
		btnMembers = (Button) findViewById(R.id.btnMembers);
		btnFullLeaderboard = (Button) findViewById(R.id.btnFullLeaderboard);
		
		btnInviteFriends.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(MetroDonationsActivity.this, FriendsActivity.class);
		    	startActivity(intent);
			}
		});

		btnLearnMore.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				openLearnMore();
			}
		});
		
		btnRestaurants.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Positions 0 and 1 follow the order in which getFragments adds the Restaurants
				// and Members pages.
				pager.setCurrentItem(0, true);
			}
		});
		
		btnMembers.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				pager.setCurrentItem(1, true);
			}
		});
		
		btnFullLeaderboard.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(MetroDonationsActivity.this, TopContributorsActivity.class);
				intent.putExtra("metroId", metroId);
				// The activated flag, kept in step with the visible page by onPageSelected, picks
				// which leaderboard TopContributorsActivity shows.
				if(btnRestaurants.isActivated()) {
					intent.putExtra("contributorType", "Restaurants");
				}
				else {
					intent.putExtra("contributorType", "Members");
				}
				startActivity(intent);
			}
		});
		
		pager = (ViewPager) findViewById(R.id.viewpager);
		
		List<Fragment> fragments = getFragments();
		
		topContributorsPageAdapter = new TopContributorsPageAdapter(getSupportFragmentManager(), fragments);
		
		pager.setAdapter(topContributorsPageAdapter);
		
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			// Any page other than 0 counts as Members; with two pages that is position 1.
			public void onPageSelected(int position) {
				if(position == 0) {
					btnRestaurants.setActivated(true);
					btnMembers.setActivated(false);
				}
				else {
					btnRestaurants.setActivated(false);
					btnMembers.setActivated(true);
				}
			}
			
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		
		trackPageView("Hunger Tracker");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on each resume, so returning to the screen refetches both; the two tasks run in
		// parallel on the thread pool, may finish in either order, and update separate views.
		new GetMetroAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		new GetMetroMealsDonatedAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}
	
	private List<Fragment> getFragments() {
		List<Fragment> fList = new ArrayList<Fragment>();
		
		fList.add(TopContributorsFragment.newInstance(metroId, "Restaurants"));
		fList.add(TopContributorsFragment.newInstance(metroId, "Members"));
		
		return fList;
	}
	
	private class GetMetroAsyncTask extends ClientTask<RestMetro> {
		
		@Override
		public void success(RestMetro response) {
			
			try {
				// The URL is stored as the view's tag and then passed to the download task from
				// that tag; a null imageUrl throws here, and the catch lets the rest of the screen
				// still update.
				imgMetro.setTag(response.imageUrl.toString());
				
				DownloadImageAsyncTask imageDownloadTask = new DownloadImageAsyncTask(imgMetro, false);
				imageDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imgMetro.getTag().toString());
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			// Fraction to whole percent, truncated: a gapPercent of 0.437 gives 43.
			int beatenPercent = (int) (response.gapPercent * 100);
			
			tvMetroName.setText(response.name + " Hunger Tracker");
			
			NumberFormat numFormat = NumberFormat.getNumberInstance();
			tvMetroAdditionalMembers.setText(String.valueOf(numFormat.format(response.gapMembersNeeded)));
			tvMetroAdditionalMembersMetro.setText("additional members needed to beat hunger in the " + response.name);
			
			pbMealsDoanted.setProgress(beatenPercent);
			
			// Shifts the meals-donated block right to the end of the filled bar plus 30 pixels,
			// e.g. 43% of a 500-pixel bar gives 215 + 30 = 245. getWidth is 0 until the bar has
			// been laid out, which leaves only the 30-pixel offset.
			llMealsDonatedContainer.setPadding((int) ((beatenPercent / 100f) * pbMealsDoanted.getWidth()) + 30, 0, 0, 0);
			
			tvFriendsLeaderboardMealsDonated.setText(beatenPercent + "%");
			
			// The percent label is stretched to the filled part of the bar, 215 pixels in the
			// example above; setLayoutParams re-applies the changed params so the view is laid out
			// again.
			tvFriendsLeaderboardMealsDonated.getLayoutParams().width = (int) ((beatenPercent / 100f) * pbMealsDoanted.getWidth());
			tvFriendsLeaderboardMealsDonated.setLayoutParams(tvFriendsLeaderboardMealsDonated.getLayoutParams());
		}
		
		@Override
		public void fail(RestMeta meta) {
			Toast.makeText(context, "Could't load Metro data", Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public RestResponse<RestMetro> doInBackground() {
			
			return client.getMetro(metroId);
		}
	}
	
	private class GetMetroMealsDonatedAsyncTask extends ClientTask<RestResults<RestMetroSummary>> {
		
		/**
		 * A new task is created on every resume, so this list starts empty for each load.
		 */
		ArrayList<RestMetroSummary> summaryList = new ArrayList<RestMetroSummary>();
		
		@Override
		public void success(RestResults<RestMetroSummary> response) {
			
			// The bars of this load are scaled against this load's highest month alone.
			highestCurMonthMealsDonated = 0;
			for(RestMetroSummary summary : response.results) {
				summaryList.add(summary);
				highestCurMonthMealsDonated = Math.max(highestCurMonthMealsDonated, summary.curMonthMealsDonated);
			}
			
			// Reverses the order the server returned, so the bars run left to right in the
			// opposite order.
			Collections.reverse(summaryList);
			
			metroSummaryListAdapter = new MetroSummaryListAdapter(context, R.layout.meals_donated_item, summaryList);
			
			// Clears the previous load's bars so a resume replaces them rather than appending.
			llMealsDonated.removeAllViews();
			
			for(int i = 0; i < metroSummaryListAdapter.getCount(); i++) {
				
				View view = new View(context);
				// Passing null as convertView makes the adapter inflate a fresh item each time, so
				// no view is reused across bars.
				view = metroSummaryListAdapter.getView(i, null, null);
				
				// Width 0 with weight 1 splits the row evenly, so six months each take a sixth.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
				
				view.setLayoutParams(lp);
				
				llMealsDonated.addView(view);
			}
		}
		
		@Override
		public void fail(RestMeta meta) {
			Toast.makeText(context, "Couldn't load Meals Donated data", Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public RestResponse<RestResults<RestMetroSummary>> doInBackground() {
			
			Map<String, Object> summaryParams = new HashMap<String, Object>();
			// Asks for six summaries, one bar each.
			summaryParams.put("numResults", 6);
			
			return client.metroSummary(metroId, summaryParams);
		}
	}
	
	/**
	 * Turns each summary into one bar item: a month label, a count in thousands and a thermometer
	 * whose height is the month's share of highestCurMonthMealsDonated.
	 */
	private class MetroSummaryListAdapter extends ArrayAdapter<RestMetroSummary> {
		
		private Context context;
		private int textViewResourceId;
		private ArrayList<RestMetroSummary> listings;
		
		public MetroSummaryListAdapter(Context context, int textViewResourceId, ArrayList<RestMetroSummary> listResults) {
			
			super(context, textViewResourceId, listResults);
			
			this.context = context;
			this.textViewResourceId = textViewResourceId;
			listings = listResults;
			
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View view = convertView;
			ViewHolder viewHolder;

			RestMetroSummary listing = listings.get(position);
			
			// Bars are scaled relative to the highest month
			if(listing.curMonthMealsDonated > highestCurMonthMealsDonated) {
				highestCurMonthMealsDonated = listing.curMonthMealsDonated;
			}
			
			// If every month is 0 this is 0.0 / 0, which is NaN, and casting NaN to int below
			// gives a height of 0.
			double mealsDonatedPercent = (double) listing.curMonthMealsDonated / highestCurMonthMealsDonated;
			
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated without a parent, so the caller's LinearLayout params replace whatever
				// the layout root declared.
				view = inflater.inflate(textViewResourceId, null);
				
				viewHolder = new ViewHolder();
				
				viewHolder.tvThermometer = (TextView) view.findViewById(R.id.tvThermometer);
				viewHolder.tvMealsDonatedMonth = (TextView) view.findViewById(R.id.tvMealsDonatedMonth);
				viewHolder.tvMealsDonatedNumber = (TextView) view.findViewById(R.id.tvMealsDonatedNumber);
				
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			
			viewHolder.tvMealsDonatedMonth.setText(DateFormat.format("MMM", listing.date));
			// Integer division truncates: 12,345 meals shows as 12k, and anything under 1,000
			// shows as 0k.
			viewHolder.tvMealsDonatedNumber.setText(String.valueOf(listing.curMonthMealsDonated / 1000) + "k");
			
			// Full bar height is 125 dp converted to pixels, e.g. 250 pixels at density 2.0; a
			// month at half the maximum then gets 125 pixels.
			int thermHeight = (int) (125 * getResources().getDisplayMetrics().density);
			
			// The cast requires tvThermometer to sit directly inside a RelativeLayout in the item
			// layout.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewHolder.tvThermometer.getLayoutParams();
			lp.height = (int) (thermHeight * mealsDonatedPercent);
			viewHolder.tvThermometer.setLayoutParams(lp);
			
			return view;
		}
		
        /**
         * Caches the three label views on the item's tag so a reused convertView skips
         * findViewById.
         */
        public class ViewHolder{
        	private TextView tvMealsDonatedMonth;
        	private TextView tvMealsDonatedNumber;
        	private TextView tvThermometer;
        }
	}
}
