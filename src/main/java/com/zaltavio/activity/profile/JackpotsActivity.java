/*
 * Lists the jackpots a user has won, or the signed-in user's when no userId extra is given.
 * Loading happens in onResume, so the list is fetched again each time the screen returns to the
 * foreground. LoadJackpotsAsyncTask shows a progress dialog before the request and asks
 * userVenueHistory for jackpot entries only. On success it fills a JackpotsWonAdapter or shows the
 * empty message, and tapping a row opens that business's profile.
 */
package com.zaltavio.activity.profile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltavio.R;
import com.zaltavio.activity.MoglFragmentActivity;
import com.zaltavio.activity.business.BusinessProfileActivity;
import com.zaltavio.api.v2.model.RestBusinessUserTotal;
import com.zaltavio.api.v2.model.RestMeta;
import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.api.v2.model.RestResults;
import com.zaltavio.model.CashbackReward;
import com.zaltavio.model.User;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;
import com.zaltavio.util.ClientTask;
import com.zaltavio.widget.JackpotsWonAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JackpotsActivity extends MoglFragmentActivity
{
	private User user;
	private String userId;
	private TextView tvNumberOfJackpots;
	private TextView tvJackpotsNoResults;
	private ListView listView;
	private JackpotsWonAdapter cashbackArrayAdapter;
	private List<CashbackReward> jackpots = new ArrayList<CashbackReward>();
	private ExtendedMoglClient client;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.jackpots_layout);

		// Without the extra, userId stays null and onResume loads "self" instead.
		if (getIntent().hasExtra("userId"))
		{
			userId = getIntent().getExtras().getString("userId");
		}

		client = (ExtendedMoglClient)MOGLService.getClient();
		tvNumberOfJackpots = (TextView)findViewById(R.id.tvNumberOfJackpots);
		tvJackpotsNoResults = (TextView)findViewById(R.id.tvJackpotsNoResults);
		listView = (ListView)findViewById(R.id.lvJackpots);		

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent(JackpotsActivity.this, BusinessProfileActivity.class);
				// The business id comes from the tag on the row's business-name view, not from the
				// clicked position.
				intent.putExtra("businessId", view.findViewById(R.id.tvJackpotBusinessName).getTag().toString());
				startActivity(intent);
			}
		});		
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Either branch hands the task a non-null id, so inside the task userId is the extra's
		// value or "self"; only the tracked page name differs.
		if (userId != null)
		{
			new LoadJackpotsAsyncTask(userId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
			trackPageView("Jackpots Won");
		}
		else
		{
			new LoadJackpotsAsyncTask("self").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
			trackPageView("My Jackpots Won");
		}
	}

	private class LoadJackpotsAsyncTask extends ClientTask<RestResults<RestBusinessUserTotal>>
	{
		private String userId;
		ProgressDialog progressDialog;

		public LoadJackpotsAsyncTask(String userId)
		{
			this.userId = userId;
		}

		@Override
		public void always()
		{
			// Relies on onPreExecute having created progressDialog before the request ran.
			progressDialog.dismiss();
		}

		@Override
		protected void onPreExecute()
		{
			progressDialog = new ProgressDialog(JackpotsActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
			progressDialog.setMessage("Loading...");
			progressDialog.show();
		}

		@Override
		public void success(RestResults<RestBusinessUserTotal> response)
		{
			// Emptiness is judged by response.hits, the server's count, not by the size of
			// response.results.
			if (response.hits == 0)
			{
				tvJackpotsNoResults.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);

				// For the signed-in user the layout's own empty text is kept, while any other id
				// gets a message about "this user".
				if (!userId.contains("self"))
					tvJackpotsNoResults.setText("This user has not won any Jackpots.");
			}
			else
			{
				// The count shown is hits, not the number of rows the adapter holds.
				tvNumberOfJackpots.setText(String.valueOf(response.hits));
				cashbackArrayAdapter = new JackpotsWonAdapter(JackpotsActivity.this, R.layout.jackpot_row_layout, response.results);
				listView.setAdapter(cashbackArrayAdapter);
			}
		}

		@Override
		public void fail(RestMeta meta)
		{
			Toast.makeText(JackpotsActivity.this, "Couldn't load Jackpots data", Toast.LENGTH_SHORT).show();
		}
 		
		@Override
		public RestResponse<RestResults<RestBusinessUserTotal>> doInBackground()
		{
			Map<String, Object> historyParams = new HashMap<String, Object>();
			// jackpotsOnly narrows the same venue-history request that PlacesActivity sends
			// without parameters.
			historyParams.put("jackpotsOnly", true);
			
			return (userId != null ? client.userVenueHistory(userId, historyParams) : client.userVenueHistory("self", historyParams));
		}
	}
}
