package com.zaltavio.activity.friends;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltavio.R;
import com.zaltavio.activity.HeaderFragment;
import com.zaltavio.activity.MoglFragmentActivity;
import com.zaltavio.activity.profile.ProfileActivity;
import com.zaltavio.activity.settings.FacebookConnectedActivity;
import com.zaltavio.api.v2.model.RestCompactUser;
import com.zaltavio.api.v2.model.RestFriendship;
import com.zaltavio.api.v2.model.RestMeta;
import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.api.v2.model.RestResults;
import com.zaltavio.model.User;
import com.zaltavio.service.Constants;
import com.zaltavio.service.DownloadImageAsyncTask;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;
import com.zaltavio.util.ClientTask;
import com.zaltavio.util.FriendSorter;
import com.zaltavio.widget.MoglFontTextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that shows a users current friends and allows for user to accept / deny requests
 */
public class FriendsActivity extends MoglFragmentActivity
{
	// Actitiy for startActivityForResult
	private final int PICK_FRIENDS_ACTIVITY = 1;
	
	// Discplay a large number for readablity
	private static NumberFormat numberFormat;
	
	// Ways to invite friends
	static final String[] INVITE_TYPES = new String[] { "Facebook", "Contacts", "Email or Text" };
	
	// Invite area
	private TableLayout tblFriendsInviteTypes;
	
	// Facebook sign on name
	private String nameResults = "";
	
	// Whether the user has connected Facebook
	private boolean isFbConnected = false;
	
	/**
	 * Set to this in onCreate; the inner tasks and adapters use it for toasts, inflation and
	 * intents.
	 */
	private Context context;
	private ImageView imgFriendsSearch;
	// Linear layouts wher ewe will add the friends and friends requests
	private LinearLayout llFriendsRequest;
	private LinearLayout llFriends;
	// Views that hold new views to be added to a linear layout
	protected static class FriendRequestViewHolder
	{
		LinearLayout llFriendContainer;
		ImageView imgFriend;
		TextView tvFriendName;
		ImageView imgDeny;
		ImageView imgAdd;
	}
	
	/**
	 * Fetched in onCreate; every task's doInBackground reads it, so no task may start before
	 * onCreate.
	 */
	private ExtendedMoglClient client;
	
	// Number of FWB
	private Integer numFwb;
	private Integer numPendingFwb = 0;
	
	// Arraylist of friend requests
	private List<RestCompactUser> friendRequestsList;
	private List<RestCompactUser> friendList;
	private User user;
	
	private TextView tvFriendsMealsDonated;
	private TextView tvNumberFriends;
	private ImageView imgFriendsRequestLoading;
	private ImageView imgFriendsLoading;
	
	// Setup LayoutParams for no results text so that we can add them and see them all easily.
	private LinearLayout.LayoutParams noResultsParams;
	
	// Activity onCreate
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Call Super activity
		super.onCreate(savedInstanceState);
		// Must come before the findViewById calls below, or they return null.
		setContentView(R.layout.friends_layout);
		
		// Get client
		client = (ExtendedMoglClient) MOGLService.getClient();
		
		context = this;
		
		// Find Views
		imgFriendsSearch = (ImageView) this.findViewById(R.id.imgFriendsSearch);
		llFriendsRequest = (LinearLayout) this.findViewById(R.id.llFriendsRequest);
		llFriends = (LinearLayout) this.findViewById(R.id.llFriends);
		tvNumberFriends = (TextView) this.findViewById(R.id.tvNumberFriends);
		imgFriendsRequestLoading = (ImageView) this.findViewById(R.id.imgFriendsRequestLoading);
		imgFriendsLoading = (ImageView) this.findViewById(R.id.imgFriendsLoading);
		tblFriendsInviteTypes = (TableLayout) this.findViewById(R.id.tblFriendsInviteTypes);
		// Emptied first so the table holds only the rows built from INVITE_TYPES.
		tblFriendsInviteTypes.removeAllViews();
		
		// Build friend invite type view
		ArrayAdapter<String> friendInviteAdapter = new FriendInviteArrayAdapter(this, INVITE_TYPES);
		if (friendInviteAdapter.getCount() > 0)
		{
			for (int i = 0; i < friendInviteAdapter.getCount(); i++)
			{
				// Rows are built once and added straight to the table; the adapter is never
				// attached to a list view, so no view is ever recycled.
				View adapterView = friendInviteAdapter.getView(i, null, null);
				tblFriendsInviteTypes.addView(adapterView);
			}
		}
		
		// Init arraylist of friendRequests
		friendRequestsList = new ArrayList<RestCompactUser>();
		friendList = new ArrayList<RestCompactUser>();
		
		// Setup LayoutParams for no results text so that we can add them and see them all easily.
		noResultsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// One params object is shared by every "no results" label; topMargin is in pixels, not dp.
		noResultsParams.gravity = Gravity.CENTER;
		noResultsParams.topMargin = 10;
		
		// Click events
		imgFriendsSearch.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(context, SearchFriendsActivity.class);
				startActivity(intent);
			}
		});
		
		// Track Friends pageview
		trackPageView("Friends");
	}
	
	/**
	 * Builds one clickable row per entry in INVITE_TYPES, with an icon picked by its position.
	 */
	public class FriendInviteArrayAdapter extends ArrayAdapter<String>
	{
		
		private final Context context;
		private final String[] inviteTypes;
		
		public FriendInviteArrayAdapter(Context context, String[] inviteTypes)
		{
			
			super(context, R.layout.friend_invite_type, inviteTypes);
			this.context = context;
			this.inviteTypes = inviteTypes;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.friend_invite_type, parent, false);
			
			// Get ImageView
			ImageView image = (ImageView) rowView.findViewById(R.id.imgInviteType);
			
			// Get Strings
			TextView tvType = (TextView) rowView.findViewById(R.id.tvInviteType);
			tvType.setText(inviteTypes[position]);
			
			// Positions match INVITE_TYPES order (0 Facebook, 1 Contacts, 2 Email or Text);
			// reordering the array means changing this switch and the click switch below.
			switch (position)
			{
				case 0:
					image.setImageResource(R.drawable.icon_facebook);
					break;
				case 1:
					image.setImageResource(R.drawable.icon_contacts);
					break;
				case 2:
					image.setImageResource(R.drawable.icon_settings_notifications);
					break;
			}
			
			// Click events
			rowView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Implement Sharing with a switch.
					switch (position)
					{
						case 0:
							// Runs on the thread pool so it is not queued behind other AsyncTasks
							// on the serial executor.
							new CheckFacebookConnectedAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
							break;
						case 1:
							Intent inviteContactsIntent = new Intent(context, InviteContactsActivity.class);
							context.startActivity(inviteContactsIntent);
							break;
						case 2:
							Intent inviteEmailIntent = new Intent(context, InviteEmailActivity.class);
							context.startActivity(inviteEmailIntent);
							break;
					}
				}
			});
			return rowView;
		}
	}
	// On Resume
	@Override
	protected void onResume()
	{
		super.onResume();
		// Both lists are reloaded every time the activity resumes, for example when returning from
		// a profile or search screen.
		Log.d("face", "Resuming FriendsActivity.");
		
		// Start animations
		Animation loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.loading);
		// One Animation instance drives both spinners.
		imgFriendsRequestLoading.startAnimation(loadingAnimation);
		imgFriendsLoading.startAnimation(loadingAnimation);
		
		// Both loads run at the same time; each clears only its own list and layout in
		// onPreExecute, so they do not overwrite each other.
		new LoadFriendsRequestAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		
		new LoadFriendsAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// Load Friend Requests
	private class LoadFriendsRequestAsyncTask extends ClientTask<RestResults<RestFriendship>>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			// Clear friend requests list
			FriendsActivity.this.friendRequestsList.clear();
			
			// Clear linear layout
			llFriendsRequest.removeAllViews();
		}
		

		@Override
		public void always()
		{
			super.always();
			//Stop Animation
			imgFriendsRequestLoading.setVisibility(View.GONE);
			imgFriendsRequestLoading.clearAnimation();
		}
		
		@Override
		public void success(RestResults<RestFriendship> response)
		{
			// A second load of this list (another approve or deny) may have filled it meanwhile.
			friendRequestsList.clear();
			llFriendsRequest.removeAllViews();
			// Add friend requests from response
			for (RestFriendship friendRequest : response.results)
			{
				// Only the other user in each friendship is kept.
				friendRequestsList.add(friendRequest.friend);
			}
			
			// Build friend request view
			ArrayAdapter<RestCompactUser> friendRequestAdapter = new FriendArrayAdapter(context, R.layout.friends_invite_or_request_layout, friendRequestsList,false);
			if (friendRequestAdapter.getCount() > 0)
			{
				for (int i = 0; i < friendRequestAdapter.getCount(); i++)
				{
					// A null convertView makes getView inflate a new row for every item.
					View adapterView = friendRequestAdapter.getView(i, null, null);
					llFriendsRequest.addView(adapterView);
				}
			}
			else 
			{
				MoglFontTextView noResults = new MoglFontTextView(context);
				noResults.setLayoutParams(noResultsParams);
				noResults.setText("You don't have any Pending Friends");
				llFriendsRequest.addView(noResults);
			}
		}
		
		@Override
		public void fail(RestMeta meta)
		{
			MoglFontTextView noResults = new MoglFontTextView(context);
			noResults.setLayoutParams(noResultsParams);
			noResults.setText("Couldn't load Pending Friends");
			llFriendsRequest.addView(noResults);
		}
		
		@Override
		public RestResponse<RestResults<RestFriendship>> doInBackground()
		{
			Map<String, Object> friendParams = new HashMap<String, Object>();
			// Same endpoint as the friends load, filtered to requests that are not yet accepted.
			friendParams.put("state", "PENDING");
			return client.userFriends("self", friendParams);
		}
	}
	
	/**
	 * Shared by the request list and the friends list; confirmedFriends hides the accept button
	 * for friends, while deny stays visible on both.
	 */
	public class FriendArrayAdapter extends ArrayAdapter<RestCompactUser>
	{
		ArrayList<RestCompactUser> users = new ArrayList<RestCompactUser>();
		
		private Context context;
		private int textViewId;
		private boolean confirmedFriends;
		
		public FriendArrayAdapter(Context context, int textViewResourceId, List<RestCompactUser> objects, boolean confirmedFriends)
		{
			// Constructor
			super(context, textViewResourceId, objects);
			this.context = context;
			textViewId = textViewResourceId;
			// The cast needs an ArrayList and throws ClassCastException otherwise. Both callers
			// pass the activity's own list, so clearing that list in onPreExecute empties this
			// adapter too.
			users = (ArrayList<RestCompactUser>) objects;
			
			// State of Friendship
			this.confirmedFriends = confirmedFriends;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			final RestCompactUser user = users.get(position);
			
			// Holder pattern to avoid traversal of view hierarchy.
			FriendRequestViewHolder viewHolder;
			
			if (view == null)
			{
				// Inflate the view
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(textViewId, null);
				
				// Create a new ViewHolder and save all views to it
				viewHolder = new FriendRequestViewHolder();
				viewHolder.llFriendContainer = (LinearLayout) view.findViewById(R.id.llFriendContainer);
				viewHolder.imgFriend = (ImageView) view.findViewById(R.id.imgFriend);
				viewHolder.tvFriendName = (TextView) view.findViewById(R.id.tvFriendName);
				viewHolder.imgDeny = (ImageView) view.findViewById(R.id.imgDeny);
				viewHolder.imgAdd = (ImageView) view.findViewById(R.id.imgAdd);
				
				// Set the viewHolder as a tag of the view so it can be easily saved.
				view.setTag(viewHolder);
			}
			else
			{
				// View we are recycling. Save the views we are using.
				viewHolder = (FriendRequestViewHolder) view.getTag();
			}
			
			// Done saving our views.
			
			viewHolder.llFriendContainer.setTag(user.id.toString());
			// The click reads the user id from the view's tag rather than from the captured user,
			// so it always opens the user the row currently shows.
			viewHolder.llFriendContainer.setOnClickListener(new OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(context, ProfileActivity.class);
					intent.putExtra("userId", v.getTag().toString());
					startActivity(intent);
				}
			});
			
			// What to add to each linear layout
			// Set the user name and image
			
			viewHolder.tvFriendName.setText(user.firstname + " " + user.lastname);
			
			// A null thumbnailUrl throws at toString(), which the catch absorbs; the download is
			// then skipped and the row keeps its default image.
			try
			{
				// Only download and set the image if we have a url to set.
				viewHolder.imgFriend.setTag(user.thumbnailUrl.toString());
				DownloadImageAsyncTask imageDownloadTask = new DownloadImageAsyncTask(viewHolder.imgFriend, true);
				imageDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, viewHolder.imgFriend.getTag().toString());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			//Deny button
			viewHolder.imgDeny.setTag(user.id.toString());
			viewHolder.imgDeny.setOnClickListener(new OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					// Uses the serial executor, so several deny clicks run one after another.
					new DenyFriendAsyncTask(v.getTag().toString()).execute();
				}
			});
			// Friends get no accept button; pending requests get one that approves the user id
			// stored in its tag.
			if(confirmedFriends){
				viewHolder.imgAdd.setVisibility(View.GONE);
			}
			else {
//Accept button
				viewHolder.imgAdd.setTag(user.id.toString());
				viewHolder.imgAdd.setOnClickListener(new OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						new ApproveFriendAsyncTask(v.getTag().toString()).execute();
					}
				});
			}
			return view;
		}
	}
	
	//Check whether Facebook is connected; if not, send the user to connect it.
	public class CheckFacebookConnectedAsyncTask extends ClientTask<ArrayList<String>>{
		
		@Override
		public void success(ArrayList<String> response){
			// Exact match on the provider name in the list returned by listOAuth.
			if (response.contains("FACEBOOK"))
			{
				isFbConnected = true;
				startActivity(new Intent(context, InviteFacebookActivity.class));
			}
			else
			{
				// If not connected to Facebook, redirect to Facebook connected.
				Toast.makeText(context, "You must first be connected to Facebook.", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(context, FacebookConnectedActivity.class);
				// The same code is passed as the extra and as the request code; it is not
				// PICK_FRIENDS_ACTIVITY (1).
				intent.putExtra("requestCode",Constants.FACEBOOK_CONNECT_THROUGH_FRIENDSACTIVITY);
				startActivityForResult(intent, Constants.FACEBOOK_CONNECT_THROUGH_FRIENDSACTIVITY);
			}
		}
		public void fail(RestMeta meta)
		{
			Log.d("facebook", "CheckFacebookConnectedAsyncTask meta: " + meta);
		}
		
		public RestResponse<ArrayList<String>> doInBackground()
		{
			return client.listOAuth();
		}
	}
	
	/**
	 * Accepts the pending request from userId, then reloads both lists.
	 */
	private class ApproveFriendAsyncTask extends ClientTask<RestFriendship>
	{
		String userId;
		public ApproveFriendAsyncTask(String userId){
		this.userId=userId;
	}
		public void success(RestFriendship response)
		{
			Toast.makeText(context, "Added " + response.friend.firstname + " successfully", Toast.LENGTH_SHORT).show();
			try
			{
				JSONObject props = new JSONObject();
				// Needs a HeaderFragment under R.id.header with a user. Otherwise the cast or .id
				// throws, and the JSONException catch does not catch that.
				props.put("User ID", ((HeaderFragment)getSupportFragmentManager().findFragmentById(R.id.header)).getUser().id);
				props.put("Friend ID", userId);
				props.put("Action Type", "Approved");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			// Calling onResume() reruns both loads, so an accepted user moves from the request
			// list to the friends list.
			onResume();
		}
		public void fail(RestMeta meta)
		{
			Toast.makeText(context, "Couldn't add friend", Toast.LENGTH_SHORT).show();
		}
		
		public RestResponse<RestFriendship> doInBackground()
		{
			return client.userApprove(userId);
		}
	}
	
	/**
	 * Rejects a request, or removes a friend, for userId; the server answers with a Boolean.
	 */
	private class DenyFriendAsyncTask extends ClientTask<Boolean>
	{
		String userId;
	
		public DenyFriendAsyncTask(String userId){
			this.userId=userId;
		}
		public void success(Boolean response)
		{			
			
			// Unboxing a null response here would throw; only true reloads the lists.
			if (response)
			{
				//If true, display a success toast and reload the lists
				Toast.makeText(context, "Removed user successfully", Toast.LENGTH_SHORT).show();
				try
				{
					JSONObject props = new JSONObject();
					props.put("User ID", ((HeaderFragment)getSupportFragmentManager().findFragmentById(R.id.header)).getUser().id);
					props.put("Friend ID", userId);
					props.put("Action Type", "Denied");
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				onResume();
			}
			else
			{
				Toast.makeText(context, "Couldn't remove user", Toast.LENGTH_SHORT).show();
			}
		}
		public void fail(RestMeta meta)
		{
			Toast.makeText(context, "Couldn't remove user", Toast.LENGTH_SHORT).show();
		}
		
		public RestResponse<Boolean> doInBackground()
		{
			return client.userDeny(userId);
		}
	}
	// Load Friends
	private class LoadFriendsAsyncTask extends ClientTask<RestResults<RestFriendship>>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			// Clear friends list
			friendList.clear();
			
			// Clear linear layout
			llFriends.removeAllViews();
		}
		

		@Override
		public void always()
		{
			super.always();
			
			//Stop Animation
			imgFriendsLoading.setVisibility(View.GONE);
			imgFriendsLoading.clearAnimation();
		}
		
		@Override
		public void success(RestResults<RestFriendship> response)
		{
			// A second load of this list (another approve or deny) may have filled it meanwhile.
			friendList.clear();
			llFriends.removeAllViews();
			// Add friends from response
			for (RestFriendship friendRequest : response.results)
			{
				friendList.add(friendRequest.friend);
			}
			
			//Sort friends by name
			FriendSorter fs=new FriendSorter();
			Collections.sort(friendList,fs);
			
			// Set the number of friends
			tvNumberFriends.setText(response.hits + " Friends");
			
			// Build friend view
			ArrayAdapter<RestCompactUser> friendAdapter = new FriendArrayAdapter(context, R.layout.friends_invite_or_request_layout, friendList,true);
			if (friendAdapter.getCount() > 0)
			{
				for (int i = 0; i < friendAdapter.getCount(); i++)
				{
					View adapterView = friendAdapter.getView(i, null, null);
					llFriends.addView(adapterView);
				}
			}			
			else 
			{
				MoglFontTextView noResults = new MoglFontTextView(context);
				noResults.setLayoutParams(noResultsParams);
				noResults.setText("You don't have any Friends on Mogl yet!");
				llFriends.addView(noResults);
			}
		}
		
		@Override
		public void fail(RestMeta meta)
		{
			MoglFontTextView noResults = new MoglFontTextView(context);
			noResults.setLayoutParams(noResultsParams);
			noResults.setText("Couldn't load Friends");
			llFriends.addView(noResults);
		}
		
		@Override
		public RestResponse<RestResults<RestFriendship>> doInBackground()
		{
			Map<String, Object> friendParams = new HashMap<String, Object>();
			// Same request as the pending load, but only for confirmed friends.
			friendParams.put("state", "CONFIRMED");
			return client.userFriends("self", friendParams);
		}
	}
}
