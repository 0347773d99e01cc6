/*
 * Shows a donation alert: the donation, its fundraiser and venue, and the fundraiser's progress
 * toward its goal. The donation is read from a sticky event bus post in onCreate.
 * GetFundraiserAsyncTask then fills the views from that donation and fetches the fundraiser
 * summary, which gives the total raised. onCreate starts this fetch, and onResume starts it again.
 * The success step of that fetch shows the total and the goal and sizes a thermometer bar to the
 * completed share through a one-shot layout listener. DonateLookupAsyncTask looks the donation up
 * by alertId instead, fills the same views and then starts the same summary fetch.
 */
package com.zaltavio.activity.fundraisers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltavio.R;
import com.zaltavio.activity.MainActivity;
import com.zaltavio.activity.MoglFragmentActivity;
import com.zaltavio.api.v2.model.RestFundraiserSummary;
import com.zaltavio.api.v2.model.RestMeta;
import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.api.v2.model.RestUserDonation;
import com.zaltavio.service.DownloadImageAsyncTask;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;
import com.zaltavio.util.ClientTask;
import com.zaltavio.util.ImageDownloadListener;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class FundraiserAlertActivity extends MoglFragmentActivity implements ImageDownloadListener {

	/**
	 * Sent as the "transaction" parameter by DonateLookupAsyncTask.
	 */
	private long alertId;
	private long fundraiserId;
	/**
	 * Written by the summary task's success and read later by the layout listener, once the bar's
	 * width is known.
	 */
	private int completedPercent;
	/**
	 * Must be set before a summary success divides by it; the summary task's onPreExecute and the
	 * lookup's success both set it.
	 */
	private Double fundraiserGoalAmount;
	
	private DecimalFormat decimalFormat;
	
	private Context context;
	private ExtendedMoglClient client;
	
	private TextView tvFundraiserAmtDonated;
	private TextView tvFundraiserGoalAmt;
	private TextView tvFundraiserBusinessName;
    private TextView tvFundraiserAlertDonationAmount;
	private TextView tvFundraiserAlertThermometer;
	private TextView tvAlertFundraiserName;
	private ImageView imgFundraiserAlert;
	
	private NumberFormat currencyFormat;
    private RestUserDonation restUserDonation;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Totals use the device locale's currency format.
		currencyFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
		// The donation amount always shows two decimals but no leading zero: 12.5 becomes "12.50",
		// and 0.5 becomes ".50".
		decimalFormat = new DecimalFormat("#.00");
		decimalFormat.setMaximumFractionDigits(2);
		
		context = this;
		client = (ExtendedMoglClient) MOGLService.getClient();
		setContentView(R.layout.transaction_fundraiser_alert_layout);

        // The sticky event is read and left in place, so the screen recreated after a rotation
        // reads it again; the next alert posts its own. It must be posted before this screen
        // starts, or the next line has no donation to read.
        restUserDonation = EventBus.getDefault().getStickyEvent(RestUserDonation.class);
        new GetFundraiserAsyncTask(restUserDonation.fundraiser.id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		
		trackPageView("transaction alert (fundraiser)");
	}

	@Override
	public void imageViewSet(Bitmap bizImage) {
		
	}

	@Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so the first display starts two fetches; each
        // one rebinds the same views.
        new GetFundraiserAsyncTask(restUserDonation.fundraiser.id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }
	
	private class DonateLookupAsyncTask extends ClientTask<RestUserDonation> {

        private float donatePercent = 0.6f;

        public DonateLookupAsyncTask() {
        }
        
        @Override
        protected void onPreExecute() {
        	super.onPreExecute();
        }

        @Override
        public RestResponse<RestUserDonation> doInBackground() {
            Map<String, Object> donateParams = new HashMap<String, Object>();
            donateParams.put("transaction", alertId);

            return client.donateLookup(donateParams);
        }

        @Override
        public void success(RestUserDonation response) {

            // The views are looked up here because onCreate keeps no references to them.
            imgFundraiserAlert = (ImageView) findViewById(R.id.imgFundraiserAlert);
            tvFundraiserAlertDonationAmount = (TextView) findViewById(R.id.tvFundraiserAlertDonationAmount);
            tvAlertFundraiserName = (TextView) findViewById(R.id.tvFundraiserAlertFundraiserName);
            tvFundraiserBusinessName = (TextView) findViewById(R.id.tvFundraiserBusinessName);

            try {
                imgFundraiserAlert.setTag(response.fundraiser.thumbnailUrl.toString());
                DownloadImageAsyncTask imageDownloadTask = new DownloadImageAsyncTask(imgFundraiserAlert, false);
                imageDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imgFundraiserAlert.getTag().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            tvAlertFundraiserName.setText("To: "+response.fundraiser.name);
            tvFundraiserBusinessName.setText("@ "+response.transaction.venue.name);
            tvFundraiserAlertDonationAmount.setText(decimalFormat.format(response.cashValue));
            fundraiserGoalAmount = response.fundraiser.goalAmount;
            // Chains into the summary fetch using the fundraiser id returned by the lookup.
            new GetFundraiserAsyncTask(response.fundraiser.id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
        
        @Override
        public void fail(RestMeta meta) {
        	
    		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
	 
	        // Setting Dialog Title
	        alertDialog.setTitle("Couldn't load Transaction data");
	 
	        // Setting Dialog Message
	        alertDialog.setMessage("Unable to load this transaction's data at this time. Please try selecting it from the menu navigation dropdown \"Alerts\" section.");
	 
	        // On pressing OK button
	        alertDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog,int which) {
	            	// OK opens the main screen and finishes this one, so Back does not return to
	            	// the failed alert.
	            	Intent intent = new Intent(FundraiserAlertActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
	            }
	        });
	 
	        // Showing Alert Message
	        AlertDialog dialog = alertDialog.create();
	        dialog.show();
        }

        @Override
        public void always() {
            super.always();
        }

    }
	
	private class GetFundraiserAsyncTask extends ClientTask<RestFundraiserSummary> {
		
		/**
		 * This field hides the outer long fundraiserId, so the click handler's extra is put as
		 * this int.
		 */
		private int fundraiserId;
		public GetFundraiserAsyncTask(int fundraiserId) {
			this.fundraiserId = fundraiserId;
		}
		
		@Override
        protected void onPreExecute() {
        	super.onPreExecute();

            // onPreExecute runs on the UI thread before the request, so the donation's details
            // appear at once and the goal amount is ready when success computes the percentage.
            imgFundraiserAlert = (ImageView) findViewById(R.id.imgFundraiserAlert);
            tvFundraiserAlertDonationAmount = (TextView) findViewById(R.id.tvFundraiserAlertDonationAmount);
            tvAlertFundraiserName = (TextView) findViewById(R.id.tvFundraiserAlertFundraiserName);
            tvFundraiserBusinessName = (TextView) findViewById(R.id.tvFundraiserBusinessName);
            tvFundraiserAlertThermometer = (TextView) findViewById(R.id.tvFundraiserAlertThermometer);

            try {
                imgFundraiserAlert.setTag(restUserDonation.fundraiser.thumbnailUrl.toString());
                DownloadImageAsyncTask imageDownloadTask = new DownloadImageAsyncTask(imgFundraiserAlert, false);
                imageDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imgFundraiserAlert.getTag().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            tvAlertFundraiserName.setText("To: "+restUserDonation.fundraiser.name);
            tvFundraiserBusinessName.setText("@ "+restUserDonation.transaction.venue.name);
            tvFundraiserAlertDonationAmount.setText(decimalFormat.format(restUserDonation.cashValue));
            fundraiserGoalAmount = restUserDonation.fundraiser.goalAmount;
        }

		@Override
        public RestResponse<RestFundraiserSummary> doInBackground() {
            return client.getFundraiserSummary(this.fundraiserId);
        }

        @Override
        public void success(RestFundraiserSummary response) {
			// Tapping the fundraiser name opens its landing page.
			tvAlertFundraiserName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, FundraiserLandingPageActivity.class);
					intent.putExtra("fundraiserId", fundraiserId);
					startActivity(intent);
				}
			});
			
			tvFundraiserAmtDonated = (TextView) findViewById(R.id.tvFundraiserAlertAmtDonated);
			tvFundraiserGoalAmt = (TextView) findViewById(R.id.tvFundraiserAlertGoalAmt);

            // Truncates toward zero: 149.9 raised of 1000 gives 14.99, shown as 14. A goal of 0
            // divides to Infinity, which the cast turns into Integer.MAX_VALUE.
            completedPercent = (int)((response.totalCashback / fundraiserGoalAmount)*100);

			tvFundraiserAmtDonated.setText(currencyFormat.format(response.totalCashback));
			tvFundraiserGoalAmt.setText(currencyFormat.format(fundraiserGoalAmount));

			// Gives the label text, such as "15% ".
			String completedPercentage = completedPercent+"% ";
			tvFundraiserAlertThermometer.setText(completedPercentage);
	
			// size the thermometer bar to the completed share once its width is known
			tvFundraiserAlertThermometer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {						
				@Override
				public void onLayoutChange(View v, int left, int top, int right,int bottom, 
											int oldLeft, int oldTop, int oldRight, int oldBottom) {	
				
					// At 4% or less the bar wraps its own text so the label stays readable. Above
					// that the width is the parent's width times the share: a parent of 600 at 15%
					// gives 90, however narrow an earlier fetch left the bar.
					if(completedPercent <= 4) {
						v.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
					} else {
						double percentage = completedPercent/(double)100;
						v.getLayoutParams().width = (int) (((View) v.getParent()).getWidth() * percentage);
					}
					
					v.setLayoutParams(v.getLayoutParams());
					// The listener removes itself because applying the new width triggers another
					// layout, which would run it again.
					v.removeOnLayoutChangeListener(this);
				}
			});
				
        }

        @Override
        public void always() {
            super.always();
			// Setting the bar's own layout params again requests a layout, which runs the listener
			// added in success.
			tvFundraiserAlertThermometer.setLayoutParams(tvFundraiserAlertThermometer.getLayoutParams());
        }

        @Override
        public void fail(RestMeta meta) {
            // On failure the bar and totals keep whatever an earlier fetch showed.
            Toast.makeText(context, "Could't load Fundraiser data", Toast.LENGTH_SHORT).show();
        }

    }
}
