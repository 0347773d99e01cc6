/*
 * Lists the businesses a user has visited, each with its logo, star rating, month and year of last
 * visit, and visit count; without a userId extra it shows the signed-in user's places. onResume
 * starts LoadPlacesAsyncTask, which registers itself in loadPlacesAsyncTask, shows a progress
 * dialog and fetches userVenueHistory in the background. On success it sets the header from the
 * first result and binds PlacesArrayAdapter to the list. onDestroy uses the registered task to
 * close its dialog, and a row tap opens BusinessProfileActivity with the business id stored on the
 * row.
 */
package com.zaltavio.activity.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltavio.R;
import com.zaltavio.activity.MoglFragmentActivity;
import com.zaltavio.activity.business.BusinessProfileActivity;
import com.zaltavio.api.v2.model.RestBusinessUserTotal;
import com.zaltavio.api.v2.model.RestMeta;
import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.api.v2.model.RestResults;
import com.zaltavio.service.DownloadImageAsyncTask;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;
import com.zaltavio.util.ClientTask;
import com.zaltavio.util.StarRatings;

import java.util.List;

public class PlacesActivity extends MoglFragmentActivity
{
	private ExtendedMoglClient client;
	private String userId;
	private TextView tvPlacesUserName;
	private TextView tvNumberOfPlaces;
	private TextView tvPlacesNoResults;
	private ListView listView;
	private PlacesArrayAdapter arrayAdapter;
	/**
	 * Set by each task's onPreExecute to the latest started task, so onDestroy can reach its
	 * dialog; stays null if no load has begun.
	 */
	private LoadPlacesAsyncTask loadPlacesAsyncTask;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.places_layout);

		if (getIntent().hasExtra("userId"))
		{
			userId = getIntent().getExtras().getString("userId");
		}

		client = (ExtendedMoglClient)MOGLService.getClient();
		listView = (ListView)findViewById(R.id.lvPlaces);

		tvPlacesUserName = (TextView)findViewById(R.id.tvPlacesUserName);
		tvNumberOfPlaces = (TextView)findViewById(R.id.tvNumberOfPlaces);		
		tvPlacesNoResults = (TextView)findViewById(R.id.tvPlacesNoResults);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent(PlacesActivity.this, BusinessProfileActivity.class);
				intent.putExtra("businessId", view.findViewById(R.id.tvPlacesName).getTag().toString());
				startActivity(intent);
			}
		});	
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Runs on every resume, so returning from a business profile reloads the list.
		if (userId != null)
		{
			new LoadPlacesAsyncTask(userId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
			trackPageView("Places");
		}
		else
		{
			new LoadPlacesAsyncTask("self").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
			trackPageView("My Places");
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A load still running closes its dialog with the screen, so the window does not outlive it.
		if (loadPlacesAsyncTask != null)
			loadPlacesAsyncTask.dialog.dismiss();
	}

	private class LoadPlacesAsyncTask extends ClientTask<RestResults<RestBusinessUserTotal>>
	{
		private String userId;
		/**
		 * Created in onPreExecute and dismissed by always or, if the activity goes first, by
		 * onDestroy.
		 */
		ProgressDialog dialog;

		public LoadPlacesAsyncTask(String userId)
		{
			this.userId = userId;
		}

		@Override
		public void always()
		{
			dialog.dismiss();
		}

		@Override
		protected void onPreExecute()
		{
			// Registered before the dialog exists, yet onDestroy can count on dialog being set
			// whenever this field is non-null, because both assignments happen in this one
			// UI-thread call.
			loadPlacesAsyncTask = this;
			dialog = new ProgressDialog(PlacesActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
			dialog.setMessage("Loading...");
			dialog.show();
		}

		@Override
		public void success(RestResults<RestBusinessUserTotal> response)
		{
			if (response.hits == 0)
			{
				tvPlacesNoResults.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);

				// Only a user id other than "self" replaces the layout's default empty text.
				if (!userId.contains("self"))
					tvPlacesNoResults.setText("This user has not yet visited any Restaurants.");
			}
			else
			{
				// The owner's name is taken from the first result's user, so firstname "Ana" gives
				// "Ana's Places".
				tvPlacesUserName.setText(response.results.get(0).user.firstname + "'s Places");
				tvNumberOfPlaces.setText(String.valueOf(response.hits));

				arrayAdapter = new PlacesArrayAdapter(PlacesActivity.this, R.layout.places_row_layout, response.results);
				listView.setAdapter(arrayAdapter);
			}
		}

		@Override
		public void fail(RestMeta meta)
		{
			Toast.makeText(PlacesActivity.this, "Couldn't load Places data", Toast.LENGTH_SHORT).show();
		}

		@Override
		public RestResponse<RestResults<RestBusinessUserTotal>> doInBackground()
		{
			return (userId != null ? client.userVenueHistory(userId, null) : client.userVenueHistory("self", null));
		}
	}

	/**
	 * Binds each RestBusinessUserTotal to a row and reuses recycled rows through a
	 * PlacesViewHolder kept in the row's tag, so child views are looked up only once per inflated
	 * row.
	 */
	public class PlacesArrayAdapter extends ArrayAdapter<RestBusinessUserTotal> {

		private Context context;
		private int textViewResourceId;
		private List<RestBusinessUserTotal> businessUserTotals;

		public PlacesArrayAdapter(Context context, int textViewResourceId,
				List<RestBusinessUserTotal> objects)
		{
			super(context, textViewResourceId, objects);

			this.context = context;
			this.businessUserTotals = objects;
			this.textViewResourceId = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;

			RestBusinessUserTotal businessTotal = this.businessUserTotals.get(position);
			PlacesViewHolder holder = null;

			if (row == null)
			{
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				// Inflated with no parent, so the root's layout params from the row layout are not
				// resolved against one here.
				row = inflater.inflate(textViewResourceId, null);

				holder = new PlacesViewHolder();

				holder.imgPlacesLogo = (ImageView)row.findViewById(R.id.imgPlacesLogo);
				holder.tvPlacesName = (TextView)row.findViewById(R.id.tvPlacesName);
				holder.business_stars = (ImageView)row.findViewById(R.id.imgBusinessStars);
				holder.tvPlacesLastVisit = (TextView)row.findViewById(R.id.tvPlacesLastVisit);
				holder.tvPlacesVisits = (TextView)row.findViewById(R.id.tvPlacesVisits);

				row.setTag(holder);
			}
			else
			{
				holder = (PlacesViewHolder) row.getTag();
			}

			// This tag is what the list's click listener in onCreate reads as the businessId
			// extra.
			holder.tvPlacesName.setTag(businessTotal.business.id.toString());

			try
			{
				// A null thumbnailUrl makes toString throw, which sends control to the catch
				// below; the tag set here is also the URL the download task is given.
				holder.imgPlacesLogo.setTag(businessTotal.business.thumbnailUrl.toString());
				DownloadImageAsyncTask imageDownloadTask = new DownloadImageAsyncTask(holder.imgPlacesLogo, true);
				imageDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder.imgPlacesLogo.getTag().toString());
			}
			catch(Exception ex)
			{
				// A business without a thumbnail shows no logo: neither the one this recycled row
				// held nor the one its earlier business's download, still running, would paint.
				holder.imgPlacesLogo.setTag("");
				holder.imgPlacesLogo.setImageDrawable(null);
				Log.e("MOGL", "Error downloading image.");
			}

			holder.tvPlacesName.setText(businessTotal.business.name);

			// The StarRatings object is not kept; constructing it with the image view and the
			// rating is the whole call.
			new StarRatings(holder.business_stars, businessTotal.business.rating);

			// Formats lastVisit twice, as the full month name and as the four-digit year, joined
			// by a space.
			holder.tvPlacesLastVisit.setText(DateFormat.format("MMMM", businessTotal.lastVisit) + " " + DateFormat.format("yyyy", businessTotal.lastVisit));
			holder.tvPlacesVisits.setText(String.valueOf(businessTotal.numVisits));

			return row;

		}	
	}

	/**
	 * Caches a row's child views; PlacesArrayAdapter stores it as the row's tag.
	 */
	protected static class PlacesViewHolder {
		public ImageView imgPlacesLogo;
		public TextView tvPlacesName;
		public ImageView business_stars;
		public TextView tvPlacesLastVisit;
		public TextView tvPlacesVisits;
		public RelativeLayout rlPlacesRowContainer;
	}
}
