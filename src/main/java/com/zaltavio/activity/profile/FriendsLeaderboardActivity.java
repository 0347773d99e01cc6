/*
 * Shows a friends cash-back leaderboard for one user, the signed-in user by default. onCreate
 * takes the user id from the userId extra or falls back to "self", then starts
 * LoadUserFriendsLeaderboardAsyncTask. Its background step fetches the leaderboard, and for "self"
 * also the caller's own numeric id. Its success step rebuilds the table row by row from
 * FriendLeaderboardAdapter, and each row opens that friend's profile.
 */
package com.zaltavio.activity.profile;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TableLayout;
import android.widget.Toast;

import com.zaltavio.R;
import com.zaltavio.activity.MoglFragmentActivity;
import com.zaltavio.api.v2.model.RestMeta;
import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.api.v2.model.RestResults;
import com.zaltavio.api.v2.model.RestUserTxSummary;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;
import com.zaltavio.util.ClientTask;
import com.zaltavio.widget.FriendLeaderboardAdapter;

import java.util.ArrayList;

public class FriendsLeaderboardActivity extends MoglFragmentActivity
{
	private String userId;
	private TableLayout tblMonthFriendsLeaderboard;
	private FriendLeaderboardAdapter friendLeaderboardAdapter;
	private Context context;
	private ExtendedMoglClient client;
	/**
	 * Replaced with a fresh list on each successful load.
	 */
	private ArrayList<RestUserTxSummary> friendsLeaderboards;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friends_leaderboard_activity);

		if (getIntent().hasExtra("userId"))
		{
			userId = getIntent().getExtras().getString("userId");
		}

		context = this;
		client = (ExtendedMoglClient)MOGLService.getClient();
		tblMonthFriendsLeaderboard = (TableLayout)findViewById(R.id.tblMonthFriendsLeaderboard);

		// Run on the shared thread pool rather than the default serial executor, so it does not
		// queue behind other AsyncTasks the app has started.
		new LoadUserFriendsLeaderboardAsyncTask(userId != null ? userId : "self").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
		trackPageView("Friends cash back Leaderboard");
	}

	private class LoadUserFriendsLeaderboardAsyncTask extends ClientTask<RestResults<RestUserTxSummary>>
	{
		private String userId;
		// The signed-in user's id, so the adapter can show their own row as "You".
		private int selfId;

		public LoadUserFriendsLeaderboardAsyncTask(String userId)
		{
			this.userId = userId;
		}

		@Override
		public void success(RestResults<RestUserTxSummary> response)
		{
			tblMonthFriendsLeaderboard.setVisibility(View.VISIBLE);

			// Copies response.results into a new ArrayList, which the adapter then reads.
			friendsLeaderboards = new ArrayList<RestUserTxSummary>();
			for (RestUserTxSummary userSummary : response.results)
				friendsLeaderboards.add(userSummary);

			// selfId stays 0 unless this task was built with "self", since only then does
			// doInBackground look it up.
			friendLeaderboardAdapter = new FriendLeaderboardAdapter(context, R.layout.month_jackpot_friends_leaderboard_item, friendsLeaderboards, userId, selfId);
			tblMonthFriendsLeaderboard.removeAllViews();

			// With no entries, the table shows a single invite-friend view instead of rows.
			if (friendLeaderboardAdapter.getCount() > 0)
			{
				for (int i = 0; i < friendLeaderboardAdapter.getCount(); i++)
				{
					View friendsLeaderboardItem = new View(context);
					friendsLeaderboardItem = friendLeaderboardAdapter.getView(i, null, null);

					tblMonthFriendsLeaderboard.addView(friendsLeaderboardItem);

					friendsLeaderboardItem.setOnClickListener(new View.OnClickListener()
					{							
						@Override
						public void onClick(View v)
						{
							Intent intent = new Intent(context, ProfileActivity.class);
							// The target user id is read from the tag on the clicked row's
							// container view and passed as the userId extra, the same key this
							// activity reads in onCreate.
							intent.putExtra("userId", v.findViewById(R.id.llFriendLeaderboardContainer).getTag().toString());
							startActivity(intent);
						}
					});	
				}
			}
			else
			{
				View noRankingsView = getLayoutInflater().inflate(R.layout.month_jackpot_friends_leaderboard_invite_friend, null);

				tblMonthFriendsLeaderboard.addView(noRankingsView);
			}
		}

		@Override
		public void fail(RestMeta meta)
		{
			Toast.makeText(context, "Couldn't load Friends Leaderboard", Toast.LENGTH_SHORT).show();
		}

		@Override
		public RestResponse<RestResults<RestUserTxSummary>> doInBackground()
		{
			// For "self" this makes two requests in sequence: userGet's response id is stored in
			// selfId before the leaderboard call runs.
			if (userId.equals("self"))
				selfId = client.userGet("self").response.id;
			return client.userFriendsLeaderboard(userId, null);
		}
	}
}
