/*
 * Lets the user search members by name and open the profile of a chosen result. Each edit to the
 * search field starts a background search for the current text, and a result is shown only if that
 * text is still in the field when it arrives. A successful search with hits builds a new adapter
 * over the returned users and puts it on the list; a search with no hits shows the empty-list
 * message instead. Each row stores its user's id in the name view's tag, and the item click
 * handler reads it back to open the profile. The views and the client are looked up once in
 * onCreate and shared by the watcher, the tasks and the click handler.
 */
package com.zaltavio.activity.friends;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltavio.R;
import com.zaltavio.activity.MoglFragmentActivity;
import com.zaltavio.activity.profile.ProfileActivity;
import com.zaltavio.api.v2.model.RestMeta;
import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.api.v2.model.RestSearch;
import com.zaltavio.api.v2.model.RestUser;
import com.zaltavio.service.DownloadImageAsyncTask;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;
import com.zaltavio.util.ClientTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SearchFriendsActivity extends MoglFragmentActivity {
	
	/**
	 * Holds the activity itself so the anonymous listeners and inner tasks can build intents,
	 * inflaters and toasts.
	 */
	private Context context;
	/**
	 * Obtained once in onCreate and used from each search task's background step.
	 */
	private ExtendedMoglClient client;
	/**
	 * Replaced by a new instance on every successful search with at least one hit.
	 */
	private FriendListAdapter friendListAdapter;
	private EditText etSearch;
	private TextView tvEmptyList;
	private ListView lvFriends;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.search_friends_layout);
		context = this;
	
		// The cast is what gives access to userSearch.
		client = (ExtendedMoglClient)MOGLService.getClient();
		
		tvEmptyList = (TextView) findViewById(R.id.tvEmptyList);
		etSearch = (EditText) findViewById(R.id.etSearch);
		
		lvFriends = (ListView) findViewById(R.id.lvFriends);
		lvFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {	
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The id comes from the tag that getView sets on this row's name view, so it
				// always matches the row shown.
				Intent intent = new Intent(context, ProfileActivity.class);
				intent.putExtra("userId", view.findViewById(R.id.tvFriendName).getTag().toString());
				startActivity(intent);
			}
		});
	
	    // Keeps the keyboard from opening on its own when the screen appears.
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	
	
		lvFriends.setTextFilterEnabled(true);
	
		// Registered here and removed again in onDestroy.
		etSearch.addTextChangedListener(filterTextWatcher);
		
		trackPageView("Mogl Member Search");
	}

	public TextWatcher filterTextWatcher = new TextWatcher() {

	    public void afterTextChanged(Editable s) {
	    	
	    	// An empty field starts no search, so clearing it leaves the last results on screen.
	    	// Each keystroke starts a separate task on the thread pool; they may finish in any
	    	// order, so a success only shows its results while its term is still in the field.
	    	if(s.length() > 0)
	    		new UserSearchAsyncTask(s.toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	    }

	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	    public void onTextChanged(CharSequence s, int start, int before, int count) {}
	};
	
	@Override 
	public void onDestroy() {
		super.onDestroy();
		etSearch.removeTextChangedListener(filterTextWatcher);
    }
	
	/**
	 * Caches a row's child views in the row's tag so recycled rows skip the findViewById lookups.
	 */
	protected static class FriendViewHolder {
		protected RelativeLayout rlFriendContainer;
		protected ImageView imgAdd;
		protected ImageView imgFriend;
		protected TextView tvFriendLocation;
		protected TextView tvFriendName;
	}
	
	public class FriendListAdapter extends ArrayAdapter<RestUser> implements Filterable
	{
		private Context context;
	    private int textViewResourceId;

	    ArrayList<RestUser> storedFriends = new ArrayList<RestUser>();
	    ArrayList<RestUser> filteredList = new ArrayList<RestUser>();
	    
	    /**
	     * The id passed here is the row layout that getView inflates for each item; the same user
	     * list backs both this adapter and its superclass.
	     */
	    public FriendListAdapter(Context context, int textViewResourceId, ArrayList<RestUser> friendList)
    	{
	    	 super(context, textViewResourceId, friendList);
		     this.context = context;
		     this.textViewResourceId = textViewResourceId;
		     this.storedFriends = friendList;
		}

	    @Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			FriendViewHolder viewHolder;
			// Rows are read straight from the list handed to the constructor, by position.
			RestUser friendData = storedFriends.get(position);
			
			// A null convertView means no recycled row is available, so a new row is inflated and
			// its holder built; otherwise the holder is taken from the recycled row's tag.
			if(view == null)
			{
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(textViewResourceId, null);
				
				viewHolder = new FriendViewHolder();
				viewHolder.rlFriendContainer = (RelativeLayout) view.findViewById(R.id.rlFriendContainer);
				viewHolder.tvFriendName = (TextView) view.findViewById(R.id.tvFriendName);
				viewHolder.imgFriend = (ImageView) view.findViewById(R.id.imgFriend);
		
				view.setTag(viewHolder);
			}
			else
			{
				viewHolder = (FriendViewHolder) view.getTag();
			}
			
			// the user id travels in the name view's tag for the item click handler
			viewHolder.tvFriendName.setTag(friendData.id.toString());
			// Shows the first name and the first letter of the last name: "Ana" and "Lopez" give
			// "Ana L".
			viewHolder.tvFriendName.setText(friendData.firstname+" "+friendData.lastname.substring(0, 1));
			
			try {
				// The thumbnail URL is kept in the image view's tag and handed to the download
				// task; any exception here, such as a missing URL, is printed and the row is still
				// returned.
				viewHolder.imgFriend.setTag(friendData.thumbnailUrl.toString());
				DownloadImageAsyncTask imageDownloadTask = new DownloadImageAsyncTask(viewHolder.imgFriend, true);
				imageDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, viewHolder.imgFriend.getTag().toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
			return view;
		}
	}
	
	/**
	 * One task per search term; the term is fixed when the task is created, so success can compare
	 * it with the field's current text.
	 */
	private class UserSearchAsyncTask extends ClientTask<RestSearch<RestUser>> {

		private String term;
        private AlertDialog.Builder dialog;

		public UserSearchAsyncTask(String term) {
			this.term = term;
		}

		@Override
		public RestResponse<RestSearch<RestUser>> doInBackground() {
            Map<String, Object> searchParams = new HashMap<String, Object>();
            // The term is sent as the only parameter, under the key "query".
            searchParams.put("query", term);

            return client.userSearch(searchParams);
        }

		@Override
		public void success(RestSearch<RestUser> response) {
			if (!term.equals(etSearch.getText().toString()))
				return;
			if(response.hits>0) {
				tvEmptyList.setVisibility(View.GONE);
				lvFriends.setVisibility(View.VISIBLE);
				
				// The results are cast to ArrayList because the adapter takes that type.
				friendListAdapter = new FriendListAdapter(context, R.layout.friends_search_item, (ArrayList<RestUser>)response.results);
				lvFriends.setAdapter(friendListAdapter);
				friendListAdapter.notifyDataSetChanged();
			} else {
				tvEmptyList.setVisibility(View.VISIBLE);
				lvFriends.setVisibility(View.GONE);
			}
		}
		
		@Override
		public void fail(RestMeta meta) {

			Toast.makeText(context, "Couldn't search for users", Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public void always() {
			super.always();
			// Swaps the "Loading..." text set in onPreExecute for the search hint.
			tvEmptyList.setText("Search for users based on their first and last name.");
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The empty view shows progress while the list keeps its previous results.
			tvEmptyList.setText("Loading...");
			tvEmptyList.setVisibility(View.VISIBLE);
		}
	}
}
