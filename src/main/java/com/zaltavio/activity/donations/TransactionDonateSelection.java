/*
 * Shows the cash-back alert for one transaction and lets the user donate part of it as meals.
 * onCreate reads the sticky RestUserDonation and starts two tasks: a user-summary task that fills
 * the header and payday thermometer, and a donation lookup for the alertId extra. When the lookup
 * succeeds it refills the header from the server's copy, shows the meal count, wires the donate
 * button and starts the summary task again. The summary task also reruns on every onResume. The
 * donate task reads the meal count back from its TextView, posts the donation, then opens the
 * share or stats screen.
 */
package com.zaltavio.activity.donations;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltavio.R;
import com.zaltavio.activity.MainActivity;
import com.zaltavio.activity.MoglFragmentActivity;
import com.zaltavio.api.v2.model.RestMeta;
import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.api.v2.model.RestUserDonation;
import com.zaltavio.api.v2.model.RestUserTxSummary;
import com.zaltavio.service.BusinessPhotoLookupAsyncTask;
import com.zaltavio.service.Constants;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;
import com.zaltavio.util.ClientTask;
import com.zaltavio.util.ImageDownloadListener;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionDonateSelection extends MoglFragmentActivity implements ImageDownloadListener {

	private ExtendedMoglClient client;
	private Context context;
	/**
	 * Transaction id from the "alertId" extra, 0 when the extra is absent; both the lookup and the
	 * donate request send it as "transaction".
	 */
	private Long alertId;
	private RestUserDonation restUserDonation;
	private ProgressDialog dialog;
	private ProgressDialog imageLoadingDialog;
	private NumberFormat form;
	private TextView tvTxAlertBusiness,tvTxAlertCashBack,tvTxAlertYouJust,tvTxAlertEarnThisMuchBeforePayday,tvTxAlertLineTwoPaydayTextBlurb,tvTxAlertThermometer;
	private ImageView imgTxAlertBusiness;
	private int userId;
	/**
	 * Written by the summary task's success and read later by the layout listener it adds, so the
	 * listener sizes the bar from the latest result.
	 */
	private int completedPercent;
	private TextView tvMealsDonated,tvDonatePercent;
	/**
	 * Filled only by a successful donation lookup and passed on to the next screen after donating.
	 */
	private String businessId,businessName;
	Double cbAmount;
	/**
	 * True when the intent carries a "pushNotification" extra of any value.
	 */
	private Boolean isPushNotification = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		form = NumberFormat.getCurrencyInstance(Locale.getDefault());
		context = this;
		client = (ExtendedMoglClient)MOGLService.getClient();
		setContentView(R.layout.new_transaction_alert_layout);
		// The activity must be started after a RestUserDonation was posted as a sticky event;
		// it is read and left in place, so the screen recreated after a rotation reads it again,
		// and the next alert posts its own.
		restUserDonation = EventBus.getDefault().getStickyEvent(RestUserDonation.class);
		userId = restUserDonation.transaction.user.id;
		new LoadUserSummaryAsyncTask(userId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		alertId = getIntent().getLongExtra("alertId", 0L);
		new DonateLookupAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		if (getIntent().hasExtra("pushNotification")) {
			isPushNotification = true;
		}

		trackPageView("Transaction Cash-Back");
	}


	@Override
	protected void onResume() {
		super.onResume();
		if (isPushNotification) {
			if (client.getAccessToken(context) == null) {
				client.getAccessToken(context);
			}
		}
		new LoadUserSummaryAsyncTask(userId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Loads the signed-in user's summary ("self"); the userId field is stored but the request does
	 * not use it.
	 */
	private class LoadUserSummaryAsyncTask extends ClientTask<RestUserTxSummary> {
		private LoadUserSummaryAsyncTask() {}
		private int userId;
		public LoadUserSummaryAsyncTask(int userId) {
			super();
			this.userId = userId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The header is filled here, before the request, from the sticky event, so it shows
			// even if the summary or lookup fails.
			imgTxAlertBusiness = (ImageView) findViewById(R.id.imgTxAlertBusiness);

			BusinessPhotoLookupAsyncTask businessPhotoLookupAsyncTask = new BusinessPhotoLookupAsyncTask(context,
					String.valueOf(restUserDonation.transaction.venue.id), imgTxAlertBusiness, mImageFetcher,
					TransactionDonateSelection.this, false);
			businessPhotoLookupAsyncTask.executeOnExecutor(THREAD_POOL_EXECUTOR);

			tvTxAlertYouJust = (TextView) findViewById(R.id.tvTxAlertYouJust);
			tvTxAlertYouJust.setText("You Just Mogl'd");
			tvTxAlertCashBack = (TextView) findViewById(R.id.tvTxAlertCashBack);
			tvTxAlertCashBack.setText(form.format(restUserDonation.transaction.cashbackAmount));
			tvTxAlertBusiness = (TextView) findViewById(R.id.tvTxAlertBusiness);
			tvTxAlertBusiness.setText("@ " + restUserDonation.transaction.venue.name);
			tvTxAlertThermometer = (TextView) findViewById(R.id.tvTxAlertThermometer);

		}

		@Override
		public void success(RestUserTxSummary response) {
			tvTxAlertEarnThisMuchBeforePayday = (TextView) findViewById(R.id.tvTxAlertEarnThisMuchBeforePayday);
			tvTxAlertLineTwoPaydayTextBlurb = (TextView) findViewById(R.id.tvTxAlertLineTwoPaydayTextBlurb);

			Double nextPayPeriodAmt = response.nextPayPeriodAmount;

			// $10 is the payday threshold; for example 3.50 shows "Earn $6.50 more", and
			// completedPercent becomes (int)(3.50/10*100) = 35.
			if (nextPayPeriodAmt < 10D) {
				Double earnMe = 10D - nextPayPeriodAmt;
				tvTxAlertEarnThisMuchBeforePayday.setText("Earn " + form.format(earnMe) + " more to get paid!");
				tvTxAlertLineTwoPaydayTextBlurb.setText("Once you've earned $10 or more, you'll get paid");
				completedPercent = (int) ((nextPayPeriodAmt/Double.valueOf(10D))*100);
				String completedPercentage = completedPercent + "%";
				tvTxAlertThermometer.setText(completedPercentage);
				// The bar width depends on the parent's measured width, which is only known once
				// layout runs, so it is set from a layout-change listener rather than here.
				tvTxAlertThermometer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
											   int oldBottom) {
						// small percentages keep the text's own width
						if(completedPercent <=4) {
							v.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
						} else {
							// convert the whole-number percent back to a fraction
							double percentage = (double)completedPercent/100;
							// the bar spans its parent when full, so a 600 px parent at 35% gives a
							// 210 px bar, however narrow an earlier load left the bar.
							v.getLayoutParams().width = (int)(((View) v.getParent()).getWidth()*percentage);
						}
						v.setLayoutParams(v.getLayoutParams());
						// The listener is removed after its first call because setLayoutParams
						// triggers another layout, which would otherwise run it again on each pass.
						v.removeOnLayoutChangeListener(this);
					}
				});
			} else {
				tvTxAlertEarnThisMuchBeforePayday.setText("Payday!");
				tvTxAlertLineTwoPaydayTextBlurb.setText("Looks like you have a payday of " + form.format(nextPayPeriodAmt) + "!");
				tvTxAlertThermometer.setText("100% ");
				// At or above $10 the bar always fills the parent's full width and reads "100%".
				tvTxAlertThermometer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
											   int oldBottom) {
						v.getLayoutParams().width = ((View) v.getParent()).getWidth();
						v.setLayoutParams(v.getLayoutParams());
						v.removeOnLayoutChangeListener(this);
					}
				});
			}
		}

		@Override
		public void fail(RestMeta meta) {
			// The header is already filled in onPreExecute, so a failure leaves the thermometer
			// text and width unchanged.
			Toast.makeText(context, "Couldn't load user summary data", Toast.LENGTH_SHORT).show();
			
		}

		@Override
		public RestResponse<RestUserTxSummary> doInBackground() {
			return client.userSummary("self");
		}

		@Override
		public void always() {
			super.always();
			// Reapplying the same params requests a new layout pass, which lets a listener added
			// in success run even if nothing else changed.
			tvTxAlertThermometer.setLayoutParams(tvTxAlertThermometer.getLayoutParams());
		}
	}

	@Override
	public void imageViewSet(Bitmap bizImage) {
		try {
			Log.d("image", "TransDonate imageViewSet");
			imageLoadingDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class DonateLookupAsyncTask extends ClientTask<RestUserDonation> {
		/**
		 * Fixed share of the cash value given as meals; it is shown as "60%" and used for the meal
		 * count.
		 */
		private float donatePercent = .6F;
		public DonateLookupAsyncTask() {
			super();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public void success(RestUserDonation response) {
			imgTxAlertBusiness = (ImageView) findViewById(R.id.imgTxAlertBusiness);

			// Repeats the header setup from the summary task, now using the server's response
			// rather than the sticky event.
			BusinessPhotoLookupAsyncTask businessPhotoLookupAsyncTask = new BusinessPhotoLookupAsyncTask(context,
					String.valueOf(response.transaction.venue.id), imgTxAlertBusiness, mImageFetcher,
					TransactionDonateSelection.this, false);
			businessPhotoLookupAsyncTask.executeOnExecutor(THREAD_POOL_EXECUTOR);

			tvTxAlertYouJust = (TextView) findViewById(R.id.tvTxAlertYouJust);
			tvTxAlertYouJust.setText("You Just Mogl'd");
			tvTxAlertCashBack = (TextView) findViewById(R.id.tvTxAlertCashBack);
			tvTxAlertCashBack.setText(form.format(response.transaction.cashbackAmount));
			tvTxAlertBusiness = (TextView) findViewById(R.id.tvTxAlertBusiness);
			tvTxAlertBusiness.setText("@ " + response.transaction.venue.name);
			businessId = String.valueOf(response.transaction.venue.id);
			businessName = response.transaction.venue.name;
			tvMealsDonated = (TextView) findViewById(R.id.tvMealsDonated);
			// One meal per 0.20 of donated value: a cashValue of 2.00 gives 2 × 0.6 / 0.2 = 6
			// meals, and the cast drops any fraction.
			tvMealsDonated.setText(String.valueOf((int) (response.cashValue * donatePercent / .2)));
			tvDonatePercent = (TextView) findViewById(R.id.tvDonatePercent);
			tvDonatePercent.setText((int) (donatePercent * 100) + "%");
			// The button is wired only after a successful lookup, so the donate task always finds
			// tvMealsDonated filled.
			findViewById(R.id.btnDonate).setOnClickListener(v -> new DonateAsyncTask().execute());
			int userId = response.transaction.user.id;
			// Runs the summary again with the response's user; the request itself still asks for
			// "self".
			new LoadUserSummaryAsyncTask(userId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		@Override
		public void fail(RestMeta meta) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
			alertDialog.setTitle("Couldn't load Transaction data");
			alertDialog.setMessage("Unable to load this transaction's data at this time. Please try selecting it from the " +
					"menu navigation dropdown \"Alerts\" section.");
			alertDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// On a failed lookup the only way out is the OK button, which opens
					// MainActivity and closes this screen.
					Intent intent = new Intent(TransactionDonateSelection.this, MainActivity.class);
					startActivity(intent);
					finish();
				}
			});
			AlertDialog dialog = alertDialog.create();
			dialog.show();
		}

		@Override
		public RestResponse<RestUserDonation> doInBackground() {
			Map<String, Object> donateParams = new HashMap<String, Object>();
			donateParams.put("transaction", alertId);
			return client.donateLookup(donateParams);
		}

		@Override
		public void always() {
			super.always();
		}
	}




	private class DonateAsyncTask extends ClientTask<RestUserDonation> {
		/**
		 * Set on the UI thread in onPreExecute and read in doInBackground, so the value sent is
		 * fixed once the task starts.
		 */
		private Double donationAmount = 0D;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(context, AlertDialog.THEME_HOLO_LIGHT);
			dialog.setMessage("Submitting Donation...");
			dialog.show();
			// Turns the displayed meal count back into money, 0.20 per meal: 6 meals gives about
			// 1.20, so the amount sent is a whole number of meals and not the raw cash value.
			donationAmount = Double.valueOf((tvMealsDonated.getText().toString())) * .2D;
			// The result code is set before the request, so the caller receives it whether the
			// donation succeeds or fails.
			setResult(Constants.TRANSACTION_DONATION_RESULT);
		}

		@Override
		public void success(RestUserDonation response) {
			Toast.makeText(context, "Donation submitted, Thank You!", Toast.LENGTH_SHORT).show();

			try {
				JSONObject props = new JSONObject();
				props.put("Meals Donated", tvMealsDonated.getText().toString());
				props.put("Percent Donated", tvDonatePercent.getText().toString());



			} catch (JSONException e) {
				e.printStackTrace();
			}

			Intent intent;
			// The meal text was written from an int, so it parses back; a count above zero leads
			// to the share screen with the business name, and zero leads to the stats screen.
			if(Integer.valueOf(tvMealsDonated.getText().toString())>0) {
				intent = new Intent(context, DonationShareActivity.class);
				intent.putExtra("businessName", businessName);
			} else {
				intent = new Intent(context, DonationStatsActivity.class);
			}
			intent.putExtra("mealsDonated", tvMealsDonated.getText().toString());
			intent.putExtra("businessId", businessId);
			startActivity(intent);
			finish();
			trackPageView("Transaction Cash-Back Processed");

		}

		@Override
		public void fail(RestMeta meta) {
			StringBuilder message = new StringBuilder();
			// With a null meta an empty key set is used, the loop never runs, and the alert shows
			// an empty message.
			Set<String>keys = (meta == null ? new HashMap<String, String>() : meta.errorDetails).keySet();
			for(String error:keys) {
				// Each server error detail becomes its own line starting with "-".
				message.append("-"+meta.errorDetails.get(error)+"\n");
			}
			new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setTitle("Cannot complete donation").setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						finish();
					}
				}).show();
		}

		@Override
		public RestResponse<RestUserDonation> doInBackground() {
			Map<String, Object> donateParams = new HashMap<String, Object>();
			donateParams.put("transaction", alertId);
			donateParams.put("donationValue", donationAmount);
			// Sends the alert's transaction id together with the money value derived from the meal
			// count.
			return client.donate(donateParams);
		}

		@Override
		public void always() {
			super.always();
			// Dismisses the progress dialog created in onPreExecute after both success and
			// failure.
			dialog.dismiss();
		}
	}


}
