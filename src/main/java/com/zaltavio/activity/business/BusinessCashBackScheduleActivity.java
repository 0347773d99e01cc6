/*
 * Fills a business's cash-back screen from two lookups started side by side on each resume. A
 * photo lookup fills the header image and reports back through imageViewSet. A venue lookup fills
 * the business name and logo and builds the schedule list in code. The list has one row per
 * variable reward: active rewards are green and carry a CURRENTLY label above their time range,
 * while inactive ones are gray. Rows are separated by dividers, and a business with no rewards
 * gets a single "All Day" row at its default discount.
 */
package com.zaltavio.activity.business;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltavio.R;
import com.zaltavio.activity.MoglFragmentActivity;
import com.zaltavio.api.v2.model.RestBusiness;
import com.zaltavio.api.v2.model.RestMeta;
import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.api.v2.model.RestVariableReward;
import com.zaltavio.service.BusinessPhotoLookupAsyncTask;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;
import com.zaltavio.util.ClientTask;
import com.zaltavio.util.FormatCashBackTime;
import com.zaltavio.util.ImageDownloadListener;
import com.zaltavio.widget.MoglFontTextView;

import java.util.Date;

/**
 * Shows a business's cash-back reward times under today's date. The loading dialog is closed by
 * the photo callback, or by a failed reward lookup.
 */
public class BusinessCashBackScheduleActivity extends MoglFragmentActivity implements ImageDownloadListener {
	
	/**
	 * Shared API client whose venueLookup call runs in the lookup task's doInBackground.
	 */
	private ExtendedMoglClient client;

    /**
     * Stays null when the launching intent has no "businessId" extra; both lookups use it as
     * given.
     */
    private String businessId;
    /**
     * The activity itself, kept so the inner task and its views can be built with it.
     */
    private Context context;
	
	private ImageView imgCashBackBusiness;
    private ImageView imgCashBackLogo;

	private TextView tvCashBackBusiness;
    private TextView tvCashBackDate;

    private LinearLayout llCashBackSchedule;
	
	/**
	 * Opened only in onCreate, while onResume starts new lookups on every resume, so later resumes
	 * run without a visible dialog.
	 */
	private ProgressDialog loadingDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.business_cashback_schedule_activity_layout);
		
		// upon create, check intent for Business Info passed from previous activity
		if(getIntent().hasExtra("businessId"))
			this.businessId = getIntent().getStringExtra("businessId");

        // Must be set before the dialog below is built, because the dialog is created with this
        // field.
        this.context = this;
		
		//initialize MOGL-API Client to be used
		client = (ExtendedMoglClient) MOGLService.getClient();

		// These views must be bound here, because onResume and the lookup callbacks write to them.
		imgCashBackBusiness = (ImageView) findViewById(R.id.imgCashBackBusiness);
        imgCashBackLogo = (ImageView) findViewById(R.id.imgCashBackLogo);
        tvCashBackBusiness = (TextView) findViewById(R.id.tvCashBackBusiness);
        tvCashBackDate = (TextView) findViewById(R.id.tvCashBackDate);
        llCashBackSchedule = (LinearLayout) findViewById(R.id.llCashBackSchedule);
	
		// loading dialog to indicate progress
		loadingDialog = new ProgressDialog(context, AlertDialog.THEME_HOLO_LIGHT);
		
		// The dialog stays up until imageViewSet or the lookup's fail handler dismisses it.
		loadingDialog.setMessage("Loading...");
		loadingDialog.show();

        // register this view for page tracking
		this.trackPageView("Business Cash-Back Schedule");
	}
	
	/**
	 * Each resume starts fresh lookups; success clears the schedule before rebuilding, so repeated
	 * resumes do not stack rows.
	 */
	@Override
	protected void onResume() {
		super.onResume();

        // display business photo
        new BusinessPhotoLookupAsyncTask(this.context, businessId, imgCashBackBusiness, this.mImageFetcher, this, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

        // Runs in parallel with the photo task on the shared thread pool, so the two can finish in
        // either order.
        new BusinessInfoLookupAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

        // Uses the device locale's short date format for the current date, so the label follows
        // the user's date settings.
        tvCashBackDate.setText("Cash-Back on " + DateFormat.getDateFormat(context).format(new Date()));
	}
	
	/**
	 * Handle marking the loading dialog as ready
	 */
	@Override
    public void imageViewSet(Bitmap bizImage) {
        // The bitmap is not used; only the callback's arrival matters.
        loadingDialog.dismiss();
	}
	
	/**
	 * Looks up the business, then rebuilds the schedule list from its rewards on success.
	 */
	private class BusinessInfoLookupAsyncTask extends ClientTask<RestBusiness> {

		/**
		 * Rebuilds llCashBackSchedule from scratch and removes all existing rows before adding the
		 * new ones.
		 */
		@Override
		public void success(final RestBusiness response) {
            tvCashBackBusiness.setText("Cash-Back @ " + response.name);

            // The logo goes into a separate view from the header photo that the photo task fills.
            mImageFetcher.loadImage(response.thumbnailUrl.toString(),
                    imgCashBackLogo, true);

            // getDimension returns pixels as a float, and the cast drops the fraction, so 16.5 px
            // becomes 16.
            final int padding = (int) getResources().getDimension(R.dimen.content_view_padding);

            // ALL DAY time
            final MoglFontTextView tvTime = new MoglFontTextView(context);
            // This view and tvPercent below are used only in the no-rewards "All Day" row.
            tvTime.setGravity(Gravity.CENTER_VERTICAL);
            // A 150 by 150 pixel slot on the right with a 20-pixel margin; the same params object
            // is given to every active row's percent circle and to the All Day circle.
            final RelativeLayout.LayoutParams tvCurrentPercentParams = new RelativeLayout.LayoutParams(150, 150);
            tvCurrentPercentParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            tvCurrentPercentParams.rightMargin = 20;
            // CURRENT
            final MoglFontTextView tvPercent = new MoglFontTextView(context);
            tvPercent.setTextSize(20);
            tvPercent.setGravity(Gravity.CENTER);

            // Fixed 75-pixel height. In active rows the label receives reward.id as its id so the
            // time text can be placed below it.
            final RelativeLayout.LayoutParams tvCurrentlyParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 75);
            tvCurrentlyParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            final MoglFontTextView tvCurrently = new MoglFontTextView(context);
                tvCurrently.setText("CURRENTLY");
                tvCurrently.setTextColor(getResources().getColor(R.color.green));
                tvCurrently.setGravity(Gravity.BOTTOM);
                tvCurrently.setIncludeFontPadding(false);
                tvCurrently.setLayoutParams(tvCurrentlyParams);

            //removes current schedule view
            llCashBackSchedule.removeAllViews();

            // With no rewards the else branch shows one All Day row; otherwise each reward adds
            // one row in list order.
            if(response.rewards.size() > 0) {
                for(final RestVariableReward reward : response.rewards) {
                    // Each row gets its own RelativeLayout, so the reward.id given to a label is
                    // resolved only inside that row.
                    RelativeLayout rl = new RelativeLayout(context);
                    rl.setPadding(padding, padding, padding, padding);


                    // Active rows get a green label, green time and green circle, and inactive
                    // rows get gray text with no label or circle.
                    if(reward.active) {
                        final MoglFontTextView tvTime2 = new MoglFontTextView(context);
                        final MoglFontTextView tvPercent2 = new MoglFontTextView(context);
                        //CUSTOM TIME
                        tvTime2.setText(new FormatCashBackTime().formatCashBackTime(reward.startsAt) + " - " + new FormatCashBackTime().formatCashBackTime(reward.endsAt));

                        //CURRENT PERCENT
                        final Integer percent = Double.valueOf(reward.discount).intValue();
                        // Double.valueOf(...).intValue() truncates, so a discount of 12.75 shows
                        // as "12%".
                        tvPercent2.setText(percent + "%");
                        tvPercent2.setGravity(Gravity.CENTER);
                        tvPercent2.setTextSize(18);
                        tvPercent2.setTypeface(null, Typeface.BOLD);


                        RelativeLayout.LayoutParams tvTimeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        tvTimeParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        // Places the time under the label with id reward.id, which is assigned to
                        // tvCurrently2 below.
                        tvTimeParams.addRule(RelativeLayout.BELOW, reward.id);
                        //CUSTOM TIME PARAMS
                        tvTime2.setLayoutParams(tvTimeParams);
                        // Each active row gets its own "CURRENTLY" label.
                        final MoglFontTextView tvCurrently2 = new MoglFontTextView(context);
                        tvCurrently2.setText("CURRENTLY");
                        tvCurrently2.setTextColor(getResources().getColor(R.color.green));
                        tvCurrently2.setGravity(Gravity.BOTTOM);
                        tvCurrently2.setIncludeFontPadding(false);
                        tvCurrently2.setLayoutParams(tvCurrentlyParams);
                        // This id links the label to the time text's BELOW rule; without it the
                        // time would not sit under the label.
                        tvCurrently2.setId(reward.id);
//DRAWABLES
                        tvPercent2.setTextColor(getResources().getColor(R.color.white));
                        // White text on a green circle marks the reward as the current one.
                        tvPercent2.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_green));


                        // RL
                        tvPercent2.setLayoutParams(tvCurrentPercentParams);
                        tvTime2.setTextColor(getResources().getColor(R.color.green));
                        // The label is added first, then the time and the percent, and the
                        // RelativeLayout rules set their final positions.
                        rl.addView(tvCurrently2);
                        rl.addView(tvTime2);
                        rl.addView(tvPercent2);



                    } else {
                        // Inactive rows are laid out without the label, so the time is only
                        // centered vertically.
                        final MoglFontTextView tvTime2 = new MoglFontTextView(context);
                        final MoglFontTextView tvPercent2 = new MoglFontTextView(context);
                            //CUSTOM TIME
                        tvTime2.setText(new FormatCashBackTime().formatCashBackTime(reward.startsAt) + " - " + new FormatCashBackTime().formatCashBackTime(reward.endsAt));

                        //CURRENT PERCENT
                        final Integer percent = Double.valueOf(reward.discount).intValue();
                        tvPercent2.setText(percent + "%");


                        RelativeLayout.LayoutParams tvTimeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                            tvTimeParams.addRule(RelativeLayout.CENTER_VERTICAL);

                            tvTime2.setLayoutParams(tvTimeParams);

                            // Unlike active rows, the percent has a fixed 150-pixel width but
                            // wraps its height, and it has no circle background.
                            final RelativeLayout.LayoutParams tvPercentParams = new RelativeLayout.LayoutParams(150, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            tvPercentParams.rightMargin = 20;
                            tvPercentParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                            tvPercent2.setLayoutParams(tvPercentParams);


                        // Gray marks the reward as not in effect now.
                        tvTime2.setTextColor(getResources().getColor(R.color.gray));
                        tvPercent2.setTextColor(getResources().getColor(R.color.gray));
                        tvPercent2.setGravity(Gravity.CENTER);
                        tvPercent2.setTextSize(18);
                        tvPercent2.setTypeface(null, Typeface.BOLD);

                        // Only two views are added here, so an inactive row is shorter than an
                        // active one.
                        rl.addView(tvTime2);
                        rl.addView(tvPercent2);

                    }
                    // A divider goes before every row but the first, so dividers sit between rows.
                    if(response.rewards.indexOf(reward) != 0)  {

                        // One pixel tall and full width; the params are set because the divider is
                        // inflated without a parent.
                        RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
                        TextView divider = (TextView) getLayoutInflater().inflate(R.layout.divider, null);
                        divider.setLayoutParams(dividerParams);

                        llCashBackSchedule.addView(divider);


                    }
                    // Each divider is added before its row, so the list alternates divider, row,
                    // divider, row.
                    llCashBackSchedule.addView(rl);


                }

            } else {
                // This single row stands for the whole day at the business's default discount.
                RelativeLayout rl = new RelativeLayout(context);
                rl.setPadding(padding, padding, padding, padding);

                // ALL DAY
                final RelativeLayout.LayoutParams tvAllDayParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 75);
                // Pins "All Day" to the bottom of the row; the CURRENTLY label sits at the top
                // left with its 75-pixel height.
                tvAllDayParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                tvTime.setText("All Day");
                tvTime.setTextColor(getResources().getColor(R.color.green));
                tvTime.setGravity(Gravity.TOP);
                tvTime.setIncludeFontPadding(false);
                tvTime.setLayoutParams(tvAllDayParams);



                // tvcurrentpercent


                tvPercent.setTextColor(getResources().getColor(R.color.white));
                tvPercent.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_green));




                // Shares the right-aligned 150 by 150 circle params with the active rows.
                tvPercent.setLayoutParams(tvCurrentPercentParams);

                // CURRENT PERCENT
                final Integer percent = Double.valueOf(response.defaultDiscount).intValue();
                // Truncated like the reward percents, so a default discount of 10.0 shows as
                // "10%".
                tvPercent.setText(percent + "%");
                tvPercent.setTextSize(20);
                tvPercent.setTypeface(null, Typeface.BOLD);


                //RL
                rl.addView(tvTime);
                // The label added here uses the shared tvCurrentlyParams with no id, because no
                // time view is placed below it.
                rl.addView(tvCurrently);
                rl.addView(tvPercent);
                llCashBackSchedule.addView(rl);



            }

        }

		@Override
		public void fail(RestMeta meta) {
            // The photo lookup fails too and never calls back, so the loading dialog is closed here.
            loadingDialog.dismiss();
            // The short toast is the only error feedback, and the schedule keeps whatever it
            // showed before.
            Toast.makeText(context, "Couldn't load business data", Toast.LENGTH_SHORT).show();
		}

		@Override
		public RestResponse<RestBusiness> doInBackground() {
			// Runs off the main thread with the businessId read in onCreate.
			return client.venueLookup(businessId);
		}
		
	}
	
}
