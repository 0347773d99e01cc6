/*
 * Shows the user's fundraiser, lets them change their donate percent, and lets them leave the
 * fundraiser. GetUserTask, run on create and again on each resume, fills the seek bar, percentage
 * label and fundraiser name. It also stores the user and fundraiser ids in fields that the leave
 * button, the name link and the leave task read later. The seek bar holds whole percents, which
 * UpdateUserDonatePercentAsyncTask sends as a fraction, and leaving sends the user to
 * MainActivity. A layout listener, replaced on each resume, places the average marker 60% of the
 * way across the seek bar.
 */
package com.zaltavio.activity.settings;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltavio.R;
import com.zaltavio.activity.HeaderFragment;
import com.zaltavio.activity.MainActivity;
import com.zaltavio.activity.MoglFragmentActivity;
import com.zaltavio.activity.fundraisers.FundraiserLandingPageActivity;
import com.zaltavio.api.v2.model.RestMeta;
import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.api.v2.model.RestUser;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;
import com.zaltavio.util.ClientTask;

import java.util.HashMap;
import java.util.Map;

public class FundraiserSettingsActivity extends MoglFragmentActivity {

	private TextView tvDonatePercent, tvFundraiserSettingsFundraiserName, tvAvg, tvSeparator;
	private SeekBar sbDonationAmount;
	private Button btnSubmit, btnLeave;
	private Context context;
	private ExtendedMoglClient client;
	private HeaderFragment headerFrag;
	/**
	 * Both are 0 until GetUserTask succeeds, then hold the fetched user's id and their
	 * fundraiser's id for the click handlers.
	 */
	private int fundraiserId, userId;
	/**
	 * Kept in a field so that onResume can remove the listener added by the previous resume.
	 */
	private View.OnLayoutChangeListener avgPlacer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fundraiser_settings_layout);
		client = (ExtendedMoglClient)MOGLService.getClient();
		context = this;
		// onResume starts the same task, so the first showing of the screen fetches the user
		// twice.
		new GetUserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		headerFrag = (HeaderFragment)getSupportFragmentManager().findFragmentById(R.id.header);
		
		// Donate Percent
		tvDonatePercent = (TextView)findViewById(R.id.tvDonatePercent);
		
		// Fundraiser Name
		tvFundraiserSettingsFundraiserName = (TextView)findViewById(R.id.tvFundraiserSettingsFundraiserName);
		
		// Moving TextView Average
		tvAvg = (TextView)findViewById(R.id.tvAvg);
		tvSeparator = (TextView)findViewById(R.id.tvSeparator);
		
		sbDonationAmount  = (SeekBar)findViewById(R.id.sbDonationAmount);
		sbDonationAmount.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)  {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
				// progress is a whole percent; the label follows both user drags and the
				// setProgress call in GetUserTask, since fromUser is not checked.
				tvDonatePercent.setText(progress + "%");
			}
		});

	    btnSubmit = (Button)findViewById(R.id.btnFundraiserSettingsSubmit);
	    btnLeave = (Button)findViewById(R.id.btnFundraiserSettingsLeave);
	    
	    btnLeave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// fundraiserId stays 0, the int default, until GetUserTask has succeeded.
				new DisassociateUserFromFundraiserAsyncTask(fundraiserId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
	    
	    btnSubmit.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				// The seek bar's current whole percent is passed as is; the task divides it by 100
				// before sending.
				new UpdateUserDonatePercentAsyncTask(sbDonationAmount.getProgress()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		new GetUserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		// The previous resume's listener goes, so one runs on each layout.
		sbDonationAmount.removeOnLayoutChangeListener(avgPlacer);
		avgPlacer = new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// Centres tvAvg on the point 60% across the seek bar: for a 500-pixel bar and a
				// 40-pixel label, leftMargin = 300 - 20 = 280.
				llp.leftMargin = (int)((right - left) * 0.6) - tvAvg.getWidth()/2;
				tvAvg.setLayoutParams(llp);
				// The separator is given the same params object, so it gets the same left margin
				// as tvAvg.
				tvSeparator.setLayoutParams(llp);
			}
		};
		sbDonationAmount.addOnLayoutChangeListener(avgPlacer);
		
	}
	
	private class DisassociateUserFromFundraiserAsyncTask extends ClientTask<Boolean>{

		int fundraiserId;
		
		public DisassociateUserFromFundraiserAsyncTask(int fundraiserId){
			this.fundraiserId = fundraiserId;
		}
		
		@Override
	    public void success(Boolean response){
			Toast.makeText(context, "Fundraiser disassociated successfully", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(context, MainActivity.class);
			// Passes the id GetUserTask stored, which is 0 if that task has not succeeded.
			intent.putExtra("userId", userId);
			startActivity(intent);
			// Closes this screen so that pressing back from MainActivity does not return to the
			// fundraiser the user left.
			finish();
		}
		
		@Override
		public void fail(RestMeta meta){
			Toast.makeText(context, "Unable to reach the server, please try again later", Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public RestResponse<Boolean> doInBackground(){
			return client.leaveFundraiser(fundraiserId);
		}
	}
	
	private class UpdateUserDonatePercentAsyncTask extends ClientTask<RestUser>{
		
		int updatedDonatePercent;
		
		public UpdateUserDonatePercentAsyncTask(int updatedDonatePercent){
			this.updatedDonatePercent = updatedDonatePercent;
		}
		
		@Override
		public void success(RestUser response){
			Toast.makeText(context, "Donate Percent updated successfully", Toast.LENGTH_SHORT).show();
			finish();
		}
		
		@Override
		public void fail(RestMeta meta){
		}
		
		@Override
		public RestResponse<RestUser> doInBackground(){
			Map<String, Object> updateParams = new HashMap<String, Object>();
			// Converts the whole percent to a fraction: 25 becomes 0.25f.
			updateParams.put("donatePercent", this.updatedDonatePercent / 100.0f);
			return client.userUpdate(updateParams);
		}
	}
	
	private class GetUserTask extends ClientTask<RestUser> {
		
		public GetUserTask(){
		}
		
		@Override
        public void fail(RestMeta meta){
			Toast.makeText(context, "Couldn't get user donation amount", Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public RestResponse<RestUser> doInBackground(){
			return client.userGet("self");
		}
		
		@Override
		public void success(RestUser response){
			userId = response.id;
			// Reverses the fraction: 0.25 becomes 25, rounded to the nearest percent.
			int donatePercent = (int) Math.round(response.donatePercent * 100.0f);
			sbDonationAmount.setProgress(donatePercent);
			tvDonatePercent.setText(donatePercent + "%");
			// Stores the id that the leave button and the name link send.
			fundraiserId = response.fundraiser.id;
			tvFundraiserSettingsFundraiserName.setText(response.fundraiser.name);
			tvFundraiserSettingsFundraiserName.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View view){
					Intent intent = new Intent(context, FundraiserLandingPageActivity.class);
					// The field is read at click time, so the link uses the id from the latest
					// GetUserTask success.
					intent.putExtra("fundraiserId", fundraiserId);
					startActivity(intent);
				}
			});
		}
	}
}
