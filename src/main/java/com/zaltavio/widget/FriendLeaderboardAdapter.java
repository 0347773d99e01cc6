/*
 * Shows a friends leaderboard in which each RestUserTxSummary row gets the friend's picture, a
 * short name, a rank ribbon and a bar whose width is the friend's donationLast90 relative to the
 * highest seen so far. When the adapter was built for "self" and a row's user id equals
 * userIdNumber, that row is tinted green and named "You". Row views are cached in a ViewHolder
 * kept under a tag key on the row. The picture loads in a background task, and the bar is sized
 * once the row has been laid out.
 */
package com.zaltavio.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltavio.R;
import com.zaltavio.api.v2.model.RestUserTxSummary;
import com.zaltavio.service.DownloadImageAsyncTask;

import java.util.ArrayList;

public class FriendLeaderboardAdapter extends ArrayAdapter<RestUserTxSummary> {

	private Context context;
	private int textViewResourceId;

	private String userId;
	private ArrayList<RestUserTxSummary> listings;
	/**
	 * Largest donationLast90 among the rows this adapter has bound so far, and never lowered; the
	 * bars are scaled against it.
	 */
	private Double highestDonationAmtLast90 = 0.0;
	/**
	 * Stays 0 when the four-argument constructor is used.
	 */
	private Integer userIdNumber = 0;

	public FriendLeaderboardAdapter(Context context, int textViewResourceId,
									ArrayList<RestUserTxSummary> friendsLeaderboards, String userId) {
		super(context, textViewResourceId, friendsLeaderboards);

		this.context = context;
		this.textViewResourceId = textViewResourceId;
		this.listings = friendsLeaderboards;
		this.userId = userId;
	}
	
	/**
	 * Adds the viewing user's number, which is compared against each row's user id to find the
	 * user's own row.
	 */
	public FriendLeaderboardAdapter(Context context, int textViewResourceId,
			ArrayList<RestUserTxSummary> friendsLeaderboards, String userId, int userIdNumber) {
		super(context, textViewResourceId, friendsLeaderboards);

		this.context = context;
		this.textViewResourceId = textViewResourceId;
		this.listings = friendsLeaderboards;
		this.userId = userId;
		this.userIdNumber = userIdNumber;
	}

	/**
	 * Views of one row, found once at inflation.
	 */
	public class ViewHolder {
		private LinearLayout container;
		private ImageView icon;
		private TextView mealsDonated;
		private TextView name;
		private ImageView ribbon;
		private TextView rank;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewHolder;
		final RestUserTxSummary listing = listings.get(position);

		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(textViewResourceId, null);
			
			viewHolder = new ViewHolder();
			viewHolder.container = (LinearLayout) view
					.findViewById(R.id.llFriendLeaderboardContainer);
			viewHolder.icon = (ImageView) view
					.findViewById(R.id.imgFriendLeaderboardIcon);
			viewHolder.name = (TextView) view
					.findViewById(R.id.tvFriendLeaderboardName);
			viewHolder.ribbon = (ImageView) view
					.findViewById(R.id.imgFriendLeaderboardRibbon);
			viewHolder.rank = (TextView) view
					.findViewById(R.id.tvFriendsLeaderboardRanking);
			viewHolder.mealsDonated = (TextView) view
					.findViewById(R.id.tvFriendsLeaderboardMealsDonated);

			// The row is the container itself, whose plain tag holds the user id, so the holder
			// goes under a key.
			view.setTag(R.id.llFriendLeaderboardContainer, viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag(R.id.llFriendLeaderboardContainer);
		}

		viewHolder.container.setTag(listing.user.id.toString());

		if (this.userId.contentEquals("self") && listing.user.id.equals(userIdNumber)) {
			viewHolder.container.setBackgroundColor(getContext().getResources()
					.getColor(R.color.trans_green));

			viewHolder.name.setText("You");
		} else {
			// Other friends show their first name plus last initial with no period, so "Ana Lee"
			// becomes "Ana L".
			if (listing.user.lastname.length() > 0) {
				viewHolder.name.setText(listing.user.firstname + " " + listing.user.lastname.substring(0, 1));	
			} else {
				viewHolder.name.setText(listing.user.firstname);
			}
		}

		viewHolder.icon.setTag(listing.user.thumbnailUrl.toString());
		try {
			DownloadImageAsyncTask imageDownloadTask = new DownloadImageAsyncTask(
					viewHolder.icon, true);
			// Runs on the shared thread pool so several pictures can load at once; a failure to
			// start is logged and the row goes on binding.
			imageDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,viewHolder.icon.getTag().toString());
		} catch (Exception e) {
			Log.e("MOGL", "Error downloading image.");
		}

		viewHolder.rank.setText(listing.rank.toString());
		viewHolder.mealsDonated.setText(String.valueOf(listing.donationLast90));
		
		// Updated before the listener below runs, so this row's own amount is counted and its
		// share is at most 1.
		if (listing.donationLast90 > highestDonationAmtLast90)
			highestDonationAmtLast90 = listing.donationLast90;

		// A recycled row's bar still has the earlier friend's width: back to the full width, laid
		// out again, so that the listener below reads the whole bar.
		viewHolder.mealsDonated.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		viewHolder.mealsDonated.requestLayout();

		viewHolder.mealsDonated.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
									   int bottom, int oldLeft, int oldTop, int oldRight,
									   int oldBottom) {
				double mealsDonated = listing.donationLast90;
				// For example, a highest of 50 and a row of 20 give 0.4, so with a right edge of
				// 500 the bar is 200 pixels; a row of 5 gives 0.1 and wraps its text.
				double mealsDonatedPercent = mealsDonated / highestDonationAmtLast90;
				
				// Under 20% of the highest, or when no one has donated (0 / 0), the view sizes to
				// its text instead.
				if (mealsDonatedPercent < .2 || Double.isNaN(mealsDonatedPercent)) {
					v.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
				} else {
					v.getLayoutParams().width = (int) (right * mealsDonatedPercent);
				}

				// A request for the new width made during this layout would be dropped, so it is
				// posted to run after it.
				v.post(() -> v.setLayoutParams(v.getLayoutParams()));
				
				// Removed after one call so the posted layout does not run it again and shrink the
				// bar a second time.
				v.removeOnLayoutChangeListener(this);
			}
		});
		

		// Ranks 1 to 3 get their place ribbons and every other rank gets the plain one, so a
		// recycled row never keeps an earlier ribbon.
		switch (listing.rank) {
			case 1:
				viewHolder.ribbon.setImageResource(R.drawable.icon_place_first);
				break;
			case 2:
				viewHolder.ribbon.setImageResource(R.drawable.icon_place_second);
				break;
			case 3:
				viewHolder.ribbon.setImageResource(R.drawable.icon_place_third);
				break;
			default:
				viewHolder.ribbon.setImageResource(R.drawable.icon_place_none);
		}

		return view;
	}

}
