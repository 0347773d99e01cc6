/*
 * Acts as a bridge screen for a transaction alert: it reads the alert id from its Intent and looks
 * up the donation for that transaction in the background, behind a spinner that cannot be
 * cancelled, then forwards to the screen that handles it. A donation without a fundraiser id goes
 * to the selection screen, started for a result that this activity passes back before closing. A
 * donation with a fundraiser goes to the fundraiser alert screen. In both cases the donation is
 * posted as a sticky EventBus event, which stays available to subscribers that register later,
 * while the ids travel in the Intent.
 */
package com.zaltavio.activity.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.zaltavio.activity.MainActivity;
import com.zaltavio.activity.donations.TransactionDonateSelection;
import com.zaltavio.activity.fundraisers.FundraiserAlertActivity;
import com.zaltavio.api.v2.model.RestMeta;
import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.api.v2.model.RestUserDonation;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;
import com.zaltavio.util.ClientTask;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class TxAlertLoadingActivity extends Activity {

	private ExtendedMoglClient client;
	private Context context;
	private Long alertId;
	private ProgressDialog progressDialog;
	private GetAlertDetailsTask alertDetailsTask;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		client = (ExtendedMoglClient) MOGLService.getClient();
		context = this;
		// A push can open this screen first, before anything has read the stored token.
		client.getAccessToken(context);

		// A missing extra gives 0, which is still sent to the lookup as the transaction.
		alertId = getIntent().getLongExtra("alertId", 0);

		alertDetailsTask = new GetAlertDetailsTask(alertId);
		// Runs on the thread pool rather than the default serial executor, so it does not wait
		// behind other AsyncTasks.
		alertDetailsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

	}

	private class GetAlertDetailsTask extends ClientTask<RestUserDonation> {

		Long alertId;

		public GetAlertDetailsTask(Long alertId) {
			this.alertId = alertId;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(TxAlertLoadingActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setTitle("Loading...");
			progressDialog.setMessage("Requesting transaction information, please wait...");
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}

		@Override
		public RestResponse<RestUserDonation> doInBackground() {
			Map<String, Object> donateParams = new HashMap<String, Object>();
			donateParams.put("transaction", alertId);
			return client.donateLookup(donateParams);
		}

		@Override
		public void success(RestUserDonation restDonate) {
			progressDialog.dismiss();

			Intent intent;

			// A null fundraiser and a fundraiser with a null id both count as no fundraiser.
			if (restDonate.fundraiser == null || restDonate.fundraiser.id == null) {
				intent = new Intent(context, TransactionDonateSelection.class);
				EventBus.getDefault().postSticky(restDonate);
				intent.putExtra("alertId", alertId);
				// Started for a result so that onActivityResult can relay it; this screen stays
				// underneath until then.
				startActivityForResult(intent, 0);
			} else {
				intent = new Intent(context, FundraiserAlertActivity.class);
				
				intent.putExtra("alertId", alertId);
				intent.putExtra("fundraiserId", restDonate.fundraiser.id);

				EventBus.getDefault().postSticky(restDonate);
				startActivity(intent);
			}
		}

		@Override
		public void fail(RestMeta meta) {
			progressDialog.dismiss();
			Toast.makeText(context, "Couldn't get information from server, please try again later.", Toast.LENGTH_SHORT).show();

			Intent intent = new Intent(context, MainActivity.class);
			// Clearing the task leaves no loading screen behind MainActivity after a failed
			// lookup.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}
	}

	/**
	 * A lookup still running belongs to this instance: its result is dropped with its dialog, and a
	 * recreated screen (after a rotation, say) runs its own.
	 */
	@Override
	protected void onDestroy() {
		alertDetailsTask.cancel(false);
		progressDialog.dismiss();
		super.onDestroy();
	}

	/** Hands the donation screen's result (205 after a donation) back to the header and closes. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		setResult(resultCode);
		finish();
	}
}
