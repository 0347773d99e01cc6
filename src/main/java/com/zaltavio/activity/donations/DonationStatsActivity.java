/*
 * Shows a summary after a donation: the meals just donated, the user's friends leaderboard, a
 * metro hunger tracker and the user's place in a business jackpot. onResume writes the meals count
 * and starts LoadUserInfoAsyncTask. Its success stores the user id in the shared userId field and
 * then launches the other three tasks on thread pool executors. In each task, doInBackground
 * returns the client response, and success or fail updates views; three of them show a toast on
 * failure. The jackpot task reads the outer userId, so it must only start after user info loads,
 * and this chaining ensures that.
 */
package com.zaltavio.activity.donations;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltavio.R;
import com.zaltavio.activity.MoglFragmentActivity;
import com.zaltavio.activity.profile.ProfileActivity;
import com.zaltavio.api.v2.model.RestBusinessUserTotal;
import com.zaltavio.api.v2.model.RestMeta;
import com.zaltavio.api.v2.model.RestMetro;
import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.api.v2.model.RestResults;
import com.zaltavio.api.v2.model.RestUser;
import com.zaltavio.api.v2.model.RestUserTxSummary;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;
import com.zaltavio.util.ClientTask;
import com.zaltavio.util.OrdinalSuffix;
import com.zaltavio.widget.FriendLeaderboardAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DonationStatsActivity extends MoglFragmentActivity {

    private Context context;
    private ExtendedMoglClient client;
    private ImageView imgMetro, imgBusinessLogo;
    private TextView tvMetroName, tvBusinessName, tvBusinessPlace, tvFriendsLeaderboardMealsDonated, tvMealsDonated ;
    private TableLayout tblMonthFriendsLeaderboard;
    private String mealsDonated, businessId;
    private ProgressBar pbMealsDoanted;
    private Button btnDone;
    private ArrayList<RestUserTxSummary> friendsLeaderboards;
    private FriendLeaderboardAdapter friendLeaderboardAdapter;
    private int userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.donation_stats_activity);

        // Extras are read only when present. Without mealsDonated the summary shows "+ null".
        if(getIntent().hasExtra("mealsDonated")){
            this.mealsDonated = getIntent().getExtras().getString("mealsDonated");
        }

        if(getIntent().hasExtra("businessId")){
            this.businessId = getIntent().getExtras().getString("businessId");
        }

        this.context = this;
        this.client = (ExtendedMoglClient) MOGLService.getClient();
        this.imgMetro = (ImageView)findViewById(R.id.imgMetro);
        this.tvMetroName = (TextView)findViewById(R.id.tvMetroName);
        this.pbMealsDoanted = (ProgressBar) findViewById(R.id.pbMealsDoanted);
        this.tvFriendsLeaderboardMealsDonated = (TextView)findViewById(R.id.tvFriendsLeaderboardMealsDonated);
        this.tvMealsDonated = (TextView)findViewById(R.id.tvMealsDonated);
        this.tblMonthFriendsLeaderboard = (TableLayout)findViewById(R.id.tblMonthFriendsLeaderboard);
        this.imgBusinessLogo = (ImageView)findViewById(R.id.imgBusinessLogo);
        this.tvBusinessName = (TextView)findViewById(R.id.tvBusinessName);
        this.tvBusinessPlace = (TextView)findViewById(R.id.tvBusinessPlace);
        this.btnDone = (Button)findViewById(R.id.btnDone);

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        trackPageView("Transaction Cash-Back Summary");
    }

    @Override
    protected void onResume(){

        super.onResume();
        // All loads rerun on each resume, so returning from a profile screen refreshes every
        // section.
        this.tvMealsDonated.setText("+ " + this.mealsDonated);

        new LoadUserInfoAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);

    }

    /**
     * Finds the current user's entry among the business totals and shows their rank, the business
     * name and the business logo.
     */
    public class GetBusinessJackpotAsyncTask extends ClientTask<RestResults<RestBusinessUserTotal>> {

        @Override
        public void success(RestResults<RestBusinessUserTotal> response) {

            OrdinalSuffix os = new OrdinalSuffix();

            // Skipped when hits is zero. Otherwise every result is checked, and if several match
            // userId, the values from the last match stay on screen.
            if(response.hits > 0){
                for(RestBusinessUserTotal rbut : response.results){
                    if(rbut.user.id.intValue() == userId){
                        tvBusinessPlace.setText("You are in " + os.getPlaceSuffix(rbut.rank) + " place");
                        tvBusinessName.setText(rbut.business.name + " Jackpot");
                        mImageFetcher.loadImage(rbut.business.thumbnailUrl.toString(), imgBusinessLogo, true);
                    }
                }
            }

        }

        @Override
        public void fail(RestMeta meta) {

        }

        @Override
        public RestResponse<RestResults<RestBusinessUserTotal>> doInBackground() {
            // businessId is the extra read in onCreate, and the second argument is passed as null.
            return client.userVenueTotals(businessId, null);
        }
    }


    private class LoadUserFriendsLeaderboardAsyncTask extends ClientTask<RestResults<RestUserTxSummary>> {

        /**
         * Taken from the outer userId when the task is built and handed to the adapter along with
         * "self".
         */
        private int userId;

        public LoadUserFriendsLeaderboardAsyncTask(Integer userId){
            this.userId = userId;
        }

        @Override
        public void success(RestResults<RestUserTxSummary> response) {

            tblMonthFriendsLeaderboard.setVisibility(View.VISIBLE);

            // The list and adapter are rebuilt on each success, and the table is emptied before
            // rows are added. A reload therefore replaces the old rows rather than appending to
            // them.
            friendsLeaderboards = new ArrayList<RestUserTxSummary>();

            for (RestUserTxSummary fl : response.results) {
                friendsLeaderboards.add(fl);
            }

            friendLeaderboardAdapter = new FriendLeaderboardAdapter(context, R.layout.month_jackpot_friends_leaderboard_item, friendsLeaderboards, "self", this.userId);

            tblMonthFriendsLeaderboard.removeAllViews();

            if(friendLeaderboardAdapter.getCount() > 0){

                // Rows go straight into the TableLayout. Each one is built by the adapter's
                // getView with no recycled view and no parent.
                for(int i = 0; i < friendLeaderboardAdapter.getCount(); i++){
                    View rowView = new View(context);
                    rowView = friendLeaderboardAdapter.getView(i, null, null);
                    tblMonthFriendsLeaderboard.addView(rowView);

                    rowView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(context, ProfileActivity.class);
                            // The profile screen receives the user id as a string, taken from the
                            // tag on the row's llFriendLeaderboardContainer.
                            i.putExtra("userId", v.findViewById(R.id.llFriendLeaderboardContainer).getTag().toString());
                            startActivity(i);
                        }
                    });

                }
            }
            else{

                // With no entries, a single invite row fills the table instead.
                View rowView = getLayoutInflater().inflate(R.layout.month_jackpot_friends_leaderboard_invite_friend, null);
                tblMonthFriendsLeaderboard.addView(rowView);

            }

        }

        @Override
        public void fail(RestMeta meta) {
            Toast.makeText(context, "Couldn't load Friends Leaderboard", Toast.LENGTH_SHORT).show();
        }

        @Override
        public RestResponse<RestResults<RestUserTxSummary>> doInBackground() {
            // The query sends the fixed values offset -1 and numResults 1 for the "self" user.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("offset", -1);
            params.put("numResults", 1);
            return client.userFriendsLeaderboard("self", params);
        }


    }




    private class LoadHungerTrackerAsyncTask extends ClientTask<RestMetro> {

        /**
         * Kept so a tap on the metro name can open MetroDonationsActivity for the same metro.
         */
        private int metroId;

        public LoadHungerTrackerAsyncTask(Integer metroId){
            this.metroId = metroId;
        }

        @Override
        public void success(RestMetro response) {

            tvMetroName.setText(response.name);
            tvMetroName.setOnClickListener(v -> startActivity(new Intent(context, MetroDonationsActivity.class).putExtra("metroId", metroId)));
            mImageFetcher.loadImage(response.imageUrl.toString(), imgMetro, false);

            // gapPercent is scaled as a fraction and truncated: 0.375 gives 37, which sets the
            // bar's progress and the "37%" label.
            int beatenPercent = (int)(response.gapPercent * 100);
            pbMealsDoanted.setProgress(beatenPercent);

            tvFriendsLeaderboardMealsDonated.setText(beatenPercent + "%");

            // The label is sized to the filled part of the bar. At 37% of a 400 px bar it becomes
            // 148 px wide.
            tvFriendsLeaderboardMealsDonated.getLayoutParams().width =
                    (int)(((float)beatenPercent / 100) * pbMealsDoanted.getWidth());

            // Setting the params again makes the view lay out again, so the changed width takes
            // effect.
            tvFriendsLeaderboardMealsDonated.setLayoutParams(tvFriendsLeaderboardMealsDonated.getLayoutParams());

        }

        @Override
        public void fail(RestMeta meta) {
            Toast.makeText(context, "Couldn't load Hunger Tracker data", Toast.LENGTH_SHORT).show();
        }

        @Override
        public RestResponse<RestMetro> doInBackground() {
            return client.getMetro(metroId);
        }
    }



    private class LoadUserInfoAsyncTask extends ClientTask<RestUser> {

        @Override
        public void success(RestUser response) {

            // Stored in the field before the jackpot task starts, because that task matches
            // results against it.
            userId = response.id;
            new LoadUserFriendsLeaderboardAsyncTask(userId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);

            // The metro id comes from the user's address. The three tasks run in parallel and may
            // finish in any order, each updating only its own views.
            new LoadHungerTrackerAsyncTask(response.address.metroId).executeOnExecutor(ClientTask.THREAD_POOL_EXECUTOR, (Void[])null);

            new GetBusinessJackpotAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);

        }

        @Override
        public void fail(RestMeta meta) {
            Toast.makeText(context, "Couldn't load user data", Toast.LENGTH_SHORT).show();
        }

        @Override
        public RestResponse<RestUser> doInBackground() {
            // Requests the user under the id "self".
            return client.userGet("self");
        }

    }

}
