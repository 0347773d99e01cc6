/*
 * Lets the user set their donate percent with a seek bar whose whole-percent position is shown in
 * a label beside it. On each resume the current user is fetched, and its stored fraction becomes
 * the bar's position. Pressing submit sends the bar's position back as a fraction and closes the
 * screen once the update succeeds. Both requests are ClientTask subclasses started on the shared
 * thread-pool executor, and both write to the views held in the activity's fields.
 */
package com.zaltavio.activity.settings;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltavio.R;
import com.zaltavio.activity.MoglFragmentActivity;
import com.zaltavio.api.v2.model.RestMeta;
import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.api.v2.model.RestUser;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;
import com.zaltavio.util.ClientTask;

import java.util.HashMap;
import java.util.Map;

public class MyRewardsActivity extends MoglFragmentActivity {

	private Context context;
	private ExtendedMoglClient client;

	private TextView tvDonatePercent, tvAvg, tvSeparator;
	private SeekBar sbDonationAmount;
	private Button btnSubmit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_rewards_layout);
		context = this;
		// The shared client must be an ExtendedMoglClient, because this cast throws
		// ClassCastException for any other type.
		client = (ExtendedMoglClient) MOGLService.getClient();
		tvDonatePercent = (TextView) findViewById(R.id.tvDonatePercent);
		tvAvg = (TextView) findViewById(R.id.tvAvg);
		tvSeparator = (TextView)findViewById(R.id.tvSeparator);
		sbDonationAmount = (SeekBar) findViewById(R.id.sbDonationAmount);
		sbDonationAmount
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// fromUser is not checked, so the label follows the bar for drags and also
						// for the setProgress call in GetUserAsyncTask.
						tvDonatePercent.setText(progress + "%");

					}
				});

		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The progress is read when the button is pressed and handed to the task's
				// constructor, so later drags do not change the value being sent.
				new UpdateUserDonatePercentAsyncTask(sbDonationAmount
						.getProgress()).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

			}
		});
		trackPageView("My Rewards");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetching here rather than in onCreate reloads the stored percent each time the screen
		// comes back to the front.
		new GetUserAsyncTask().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

		sbDonationAmount.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

				// Place the average marker at 60% of the seek bar width
				LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				// Subtracting half the label width centres tvAvg on the 60% point; e.g. a 500 px
				// bar and a 40 px label give 300 - 20 = 280. tvSeparator shares the same params
				// object and so gets the same margin.
				llp.leftMargin = (int)((right - left)*.6)-tvAvg.getWidth()/2;
				tvAvg.setLayoutParams(llp);
				tvSeparator.setLayoutParams(llp);

			}
		});

	}

	/**
	 * Requests the "self" user and moves the bar and label to its stored donate percent.
	 */
	private class GetUserAsyncTask extends ClientTask<RestUser> {

		@Override
		public void success(RestUser response) {
			// The server stores a fraction from 0 to 1, and the seek bar uses whole percents, e.g.
			// 0.25 becomes 25, rounded to the nearest percent.
			int donatePercent = (int) Math.round(response.donatePercent * 100);
			sbDonationAmount.setProgress(donatePercent);
			tvDonatePercent.setText(donatePercent + "%");
		}

		@Override
		public void fail(RestMeta meta) {
			// On failure the bar keeps its current position and only a toast reports the problem.
			Toast.makeText(context, "Couldn't get user donation amount",
					Toast.LENGTH_SHORT).show();

		}

		@Override
		public RestResponse<RestUser> doInBackground() {
			return client.userGet("self");
		}

	}

	/**
	 * Sends one donate-percent update. The field holds the whole percent captured when the button
	 * was pressed.
	 */
	private class UpdateUserDonatePercentAsyncTask extends
			ClientTask<RestUser> {

		int updatedDonatePercent;

		public UpdateUserDonatePercentAsyncTask(int updatedDonatePercent) {
			super();
			this.updatedDonatePercent = updatedDonatePercent;
		}

		@Override
		public void success(RestUser response) {

			Toast.makeText(context, "Donate Percent updated successfully",
					Toast.LENGTH_SHORT).show();
			// The screen closes only after the server accepts the update; on failure it stays
			// open.
			finish();
		}

		@Override
		public void fail(RestMeta meta) {

		}

		@Override
		public RestResponse<RestUser> doInBackground() {
			Map<String, Object> updateParams = new HashMap<String, Object>();
			// Float division by 100f turns the whole percent into the fraction the server stores,
			// e.g. 25 becomes 0.25, whereas integer division 25 / 100 would give 0.
			updateParams.put("donatePercent", updatedDonatePercent / 100f);
			return client.userUpdate(updateParams);
		}

	}

}
