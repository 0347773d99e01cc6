/*
 * Opens the full leaderboard for one metro. It reads metroId and contributorType from the intent
 * and builds a TopContributorsFragment with those values and allResults set. It then titles the
 * screen, logs the matching page view, and places the fragment in frameTopContributors.
 */
package com.zaltavio.activity.donations;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;

import com.zaltavio.R;
import com.zaltavio.activity.MoglFragmentActivity;

public class TopContributorsActivity extends MoglFragmentActivity {
	
	private TextView tvContributorType;
	
	private int metroId;
	private String contributorType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.top_contributors_activity_layout);
		
		// Missing metroId falls back to 1, the same default MetroDonationsActivity uses.
		metroId = getIntent().getIntExtra("metroId", 1);
		contributorType = getIntent().getStringExtra("contributorType");
		
		tvContributorType = (TextView) findViewById(R.id.tvContributorType);
		
		TopContributorsFragment newFragment = new TopContributorsFragment();
		Bundle args = new Bundle();
		args.putInt("METRO_ID", metroId);
		args.putBoolean("allResults", true);
		
		// contributorType must be present, since a null extra would throw here; any value other
		// than "Restaurants" is treated as Members.
		if(contributorType.contentEquals("Restaurants")) {
			args.putString("TYPE", "Restaurants");
			tvContributorType.setText("Top Restaurant Contributors");
			
			trackPageView("Top Businesses Leaderboard");
		} else {
			args.putString("TYPE", "Members");
			tvContributorType.setText("Top Member Contributors");
			
			trackPageView("Top Members Leaderboard");
		}
		
		newFragment.setArguments(args);
		
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		transaction.replace(R.id.frameTopContributors, newFragment);

		transaction.commit();
	}
}
