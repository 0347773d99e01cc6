/*
 * Shows one fundraiser and lets the signed-in user join it. onCreate starts a background load of
 * the user and sets up a two-page pager whose Donations and Members buttons stay in step with the
 * selected page. Each onResume refetches the combined fundraiser info and fills in the image,
 * currency amounts, description, organizer, name and a progress bar. The join button is hidden
 * when the loaded user is null or already belongs to this fundraiser; otherwise a click runs a
 * join task. On success that task sets the user's fundraiser to the one the last fetch stored.
 */
package com.zaltavio.activity.fundraisers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltavio.R;
import com.zaltavio.activity.MoglFragmentActivity;
import com.zaltavio.api.v2.model.RestFundraiser;
import com.zaltavio.api.v2.model.RestMeta;
import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.api.v2.model.RestUser;
import com.zaltavio.model.FundraiserCombinedInfo;
import com.zaltavio.service.DownloadImageAsyncTask;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;
import com.zaltavio.util.ClientTask;
import com.zaltavio.util.adapters.TopContributorsPageAdapter;
import com.zaltavio.widget.MoglFontButton;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FundraiserLandingPageActivity extends MoglFragmentActivity {

	private LinearLayout llFundraiserImageLayout;
	private Button btnNumMembers;
	private Button btnDonations;
	private MoglFontButton btnJoinFundraiser;

	private ImageView imgFundraiser;
	private TextView tvFundraiserAmtDonated;
	private TextView tvFundraiserDonatedText;
	private TextView tvFundraiserGoalAmt;
	private TextView tvFundraiserGoalText;
	private TextView tvFundraiserBlurb;
	private TextView tvFundraiserOrganizer;
	private TextView tvFundraiserName;
	private int fundraiserId;
	private Context context;
	private ExtendedMoglClient client;
	private RestFundraiser fundraiser;
	private RestUser user;
	private TextView tvFundraiserLandingPageThermometer;
	private int completedPercent;
	private Double currentDonatedAmount;
	private Double goalAmount;
	private ViewPager pager;

	private TopContributorsPageAdapter topContributorsPageAdapter;

	/**
	 * Page order matters: index 0 must be Donations and index 1 Members, because the pager
	 * listener and both buttons map positions to tabs by these indexes.
	 */
	private List<Fragment> getFragments() {
		List<Fragment> fList = new ArrayList<Fragment>();
		fList.add(TopFundraisersFragment.newInstance(fundraiserId,
				"Donations"));
		fList.add(TopFundraisersFragment.newInstance(fundraiserId,
				"Members"));

		return fList;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fundraiser_landing_page_layout);
		context = this;
		client = (ExtendedMoglClient) MOGLService.getClient();
		new LoadUserAsyncTask().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		// Falls back to id 1 when the intent carries no "fundraiserId" extra.
		fundraiserId = getIntent().getIntExtra("fundraiserId", 1);

		btnNumMembers = (Button) findViewById(R.id.btnNumMembers);
		btnDonations = (Button) findViewById(R.id.btnDonations);
		btnJoinFundraiser = (MoglFontButton) findViewById(R.id.btnJoinFundraiser);

		// Marks the Donations tab active to match the pager's first page before any page-change
		// event arrives.
		btnDonations.setActivated(true);

		imgFundraiser = (ImageView) findViewById(R.id.imgFundraiser);
		tvFundraiserAmtDonated = (TextView) findViewById(R.id.tvFundraiserAmtDonated);
		tvFundraiserGoalAmt = (TextView) findViewById(R.id.tvFundraiserGoalAmt);
		tvFundraiserBlurb = (TextView) findViewById(R.id.tvFundraiserBlurb);
		tvFundraiserOrganizer = (TextView) findViewById(R.id.tvFundraiserOrganizer);
		tvFundraiserName = (TextView) findViewById(R.id.tvFundraiserName);
		tvFundraiserLandingPageThermometer = (TextView) findViewById(R.id.tvFundraiserLandingPageThermometer);

		pager = (ViewPager) findViewById(R.id.viewpagerFlp);
		List<Fragment> fragments = getFragments();
		topContributorsPageAdapter = new TopContributorsPageAdapter(
				getSupportFragmentManager(), fragments);
		pager.setAdapter(topContributorsPageAdapter);

		ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {

			public void onPageSelected(int position) {
				// Position 0 activates Donations; any other position activates Members.
				if (position == 0) {
					btnDonations.setActivated(true);
					btnNumMembers.setActivated(false);
				} else {
					btnDonations.setActivated(false);
					btnNumMembers.setActivated(true);
				}
			}

			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		};

		pager.setOnPageChangeListener(listener);

		btnDonations.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pager.setCurrentItem(0, true);
			}
		});

		btnNumMembers.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pager.setCurrentItem(1, true);
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetching on every resume, not once in onCreate, refreshes the totals and bar after the
		// user comes back to this screen.
		new GetFundraiserAsyncTask().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	private class GetFundraiserAsyncTask extends
			ClientTask<FundraiserCombinedInfo> {
		public void success(FundraiserCombinedInfo response) {
			try {
				// The thumbnail URL is stored as the view's tag and then read back as the download
				// argument. Any exception here, such as a null URL, is caught and printed so that
				// the text fields below are still filled.
				imgFundraiser.setTag(response.getThumbnailUrl().toString());
				DownloadImageAsyncTask imageDownloadTask = new DownloadImageAsyncTask(
						imgFundraiser, false);
				imageDownloadTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, imgFundraiser.getTag()
								.toString());

			} catch (Exception e) {
				e.printStackTrace();
			}
			fundraiser = response.getFundraiser();
			completedPercent = response.getIntegerCompletionPercentage();
			if(completedPercent>=12){
				int percent = completedPercent;
				
			}
			// Currency format of the device's default locale
			NumberFormat form = NumberFormat.getCurrencyInstance(Locale
					.getDefault());
			// Formats in the device locale's currency; for example 1234.5 under a US locale
			// becomes "$1,234.50".
			tvFundraiserAmtDonated.setText(form.format(response
					.getTotalCashback()));
			tvFundraiserGoalAmt.setText(form.format(response.getGoalAmount()));
			tvFundraiserBlurb.setText(response.getDescription());
			String last = new String();

			// Only the first letter of the last name is shown. A null or empty last name leaves
			// last empty, so the text ends in a trailing space.
			if (response.getOrganizer().lastname != null
					&& response.getOrganizer().lastname.length() > 0) {
				last = last + response.getOrganizer().lastname.charAt(0);
			}
			tvFundraiserOrganizer.setText("Organized by: "
					+ response.getOrganizer().firstname + " " + last);
			tvFundraiserName.setText(response.getName());
			// The bar label is the whole-number percent plus a space, for example "37% ".
			final String completedPercentage = completedPercent + "% ";
			tvFundraiserLandingPageThermometer.setText(completedPercentage);
			
			// The bar width can only be scaled once layout has given its parent a width. At 4% or
			// less it wraps its content so the label still fits. Above that, width = parent width ×
			// percent / 100, e.g. 800 at 25% gives 200, however narrow an earlier resume left the
			// bar. The listener removes itself after one pass.
			tvFundraiserLandingPageThermometer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				
				@Override
				public void onLayoutChange(View v, int left, int top, int right,
						int bottom, int oldLeft, int oldTop, int oldRight,
						int oldBottom) {
					if(completedPercent<=4){
						v.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
					}
					else{
						// Casting before dividing keeps the fraction: in int arithmetic 25/100
						// would be 0 and the bar would collapse.
						double percentage = (double)completedPercent/(double)100;
						v.getLayoutParams().width = (int)(((View) v.getParent()).getWidth() * percentage);
					}
					
					// Setting the same params object back is what makes the view request a new
					// layout, so the changed width takes effect.
					v.setLayoutParams(v.getLayoutParams());
					v.removeOnLayoutChangeListener(this);
				}
			});

		}

		@Override
		public void always() {
			super.always();
			tvFundraiserLandingPageThermometer
					.setLayoutParams(tvFundraiserLandingPageThermometer
							.getLayoutParams());
		}

		@Override
		public void fail(RestMeta meta) {
			Toast.makeText(context, "Could't load Fundraiser data",
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public RestResponse<FundraiserCombinedInfo> doInBackground() {
			return client.getFullFundraiserInfo(fundraiserId);
		}

	}

	private class JoinUserToFundraiserAsyncTask extends ClientTask<Boolean> {
		/**
		 * Takes its own copy of the id when the button is clicked, not reading the activity field
		 * when the request runs.
		 */
		int fundraiserId;

		public JoinUserToFundraiserAsyncTask(int fundraiserId) {
			this.fundraiserId = fundraiserId;
		}

		public void success(Boolean response) {

			Toast.makeText(context, "Fundraiser joined successfully",
					Toast.LENGTH_SHORT).show();
			// Hiding the button and updating the cached user keeps the screen in line with the
			// join without reloading the user. user is non-null here, because this task is only
			// started from the listener installed when the loaded user was non-null.
			btnJoinFundraiser.setVisibility(View.GONE);
			user.fundraiser = fundraiser;
		}

		@Override
		public void fail(RestMeta meta) {
			Toast.makeText(context,
					"Unable to reach the server, please try again later",
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public RestResponse<Boolean> doInBackground() {
			return client.joinFundraiser(fundraiserId);
		}

	}

	private class LoadUserAsyncTask extends ClientTask<RestUser> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		public void success(RestUser response) {

			user = response;
			// A null user, or one whose fundraiser id equals this page's id, gets no join button.
			// Any other user keeps it visible and gets the click action.
			if (response == null
					|| (response != null && response.fundraiser != null && response.fundraiser.id == fundraiserId)) {
				btnJoinFundraiser.setVisibility(View.GONE);
			} else {
				btnJoinFundraiser.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						new JoinUserToFundraiserAsyncTask(fundraiserId)
								.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										(Void[]) null);
					}

				});
			}
		}

		/**
		 * On failure the button keeps its layout visibility and has no click listener, so tapping
		 * it does nothing.
		 */
		@Override
		public void fail(RestMeta meta) {
		}

		@Override
		public RestResponse<RestUser> doInBackground() {
			// Requests the currently signed-in user through the "self" alias.
			return client.userGet("self");
		}
	}
}
