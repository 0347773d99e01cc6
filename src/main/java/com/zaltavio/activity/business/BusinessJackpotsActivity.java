/*
 * Shows a business's cash-back leaderboard for the current and the previous month, loaded by a
 * chain of background requests. onResume starts both spinners and looks up the logged-in user's
 * id. That task's always() starts the current-month fetch, which then starts the previous-month
 * fetch whether it succeeds or fails. The current month is drawn by AddCurrentUserToListAsyncTask,
 * which may add the user's own row below the returned rows. Both lists get their rows from
 * BusinessJackpotsAdapter, and the rows are added straight into LinearLayouts inside a ScrollView,
 * not a ListView.
 */
package com.zaltavio.activity.business;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltavio.R;
import com.zaltavio.activity.MoglFragmentActivity;
import com.zaltavio.activity.profile.ProfileActivity;
import com.zaltavio.api.v2.model.RestBusinessTxSummary;
import com.zaltavio.api.v2.model.RestBusinessUserTotal;
import com.zaltavio.api.v2.model.RestMeta;
import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.api.v2.model.RestResults;
import com.zaltavio.api.v2.model.RestUser;
import com.zaltavio.service.DownloadImageAsyncTask;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;
import com.zaltavio.util.ClientTask;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BusinessJackpotsActivity extends MoglFragmentActivity
{
    
    private Context context;
    /**
     * Read from the "businessId" intent extra and passed to every totals request, so a missing
     * extra sends null.
     */
    private String businessId;
    private ExtendedMoglClient client;
    private TextView tvCurrentMonthJackpot, tvPreviousMonthJackpot;
    private LinearLayout llCurrentMonthJackpotList, llPreviousMonthJackpotList;
    private ImageView imgCurrentMonthJackpotLoading, imgPreviousMonthJackpotLoading;
    /**
     * After onCreate this holds the previous month, not the present time.
     * GetPreviousMonthBusinessJackpotsAsyncTask reads its month and year to build the request
     * date.
     */
    private Time currentTime;
    private RestBusinessTxSummary bizTxSummary;
    private ScrollView svScroller;
    /** The list of users to display in the jackpot */
    private ArrayList<RestBusinessUserTotal> jackpotUserList;
    /** The currently logged in user's id */
    private int ownUserId = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.business_jackpots_activity);
        
        context = this;
        
        // get business id from intent object
        final Intent intent = getIntent();
        businessId = intent.getStringExtra("businessId");
        

        svScroller = (ScrollView) findViewById(R.id.svScroller);
        tvCurrentMonthJackpot = (TextView) findViewById(R.id.tvCurrentMonthJackpot);
        llCurrentMonthJackpotList = (LinearLayout) findViewById(R.id.llCurrentMonthJackpotList);
        tvPreviousMonthJackpot = (TextView) findViewById(R.id.tvPreviousMonthJackpot);
        llPreviousMonthJackpotList = (LinearLayout) findViewById(R.id.llPreviousMonthJackpotList);

        imgCurrentMonthJackpotLoading = (ImageView) findViewById(R.id.imgCurrentMonthJackpotLoading);
        imgPreviousMonthJackpotLoading = (ImageView) findViewById(R.id.imgPreviousMonthJackpotLoading);

        client = (ExtendedMoglClient) MOGLService.getClient();

        currentTime = new Time();
        currentTime.setToNow();
        // The current-month label is set before the month is moved back; %B gives the full month
        // name.
        tvCurrentMonthJackpot.setText(currentTime.format("%B") + " Jackpot");

        // Only the month field changes and the year stays as it is. Time.format reads the month
        // field directly, so the next label shows the previous month's name.
        currentTime.month--;

        // January (0) wraps to December (11) without the year changing. The previous-month request
        // makes up for this by using year - 1 when month is 11.
        if (currentTime.month < 0)
        {
                currentTime.month = 11;
        }

        tvPreviousMonthJackpot.setText(currentTime.format("%B") + " Jackpot");
        trackPageView("Business Jackpot Leaderboard");
        
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // One Animation instance drives both spinners. Each task's always() stops its own spinner
        // separately.
        final Animation loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.loading);

        // start loading indicator spinners
        imgCurrentMonthJackpotLoading.startAnimation(loadingAnimation);
        imgPreviousMonthJackpotLoading.startAnimation(loadingAnimation);

        // call AsyncTasks to get data from API
        new GetOwnUserIdAsyncTask().execute();

    }
    
    
    /**
     * Fetches the logged-in user so that ownUserId is known before the current-month rows are
     * checked for that user.
     */
    private class GetOwnUserIdAsyncTask extends ClientTask<RestUser> {

        @Override
        public void success(RestUser response)
        {
            Log.d("jackpot", "response: " + response);
            // This is the only place ownUserId is set; on failure it keeps 0.
            ownUserId = response.id;
        }

        @Override
        public void fail(RestMeta meta)
        {
            Log.d("jackpot", "GetOwnUserIdAsyncTask meta: " + meta);
        }
        
        @Override
        public void always()
        {
            // always() runs after both success and failure, so the current-month fetch starts even
            // when the user lookup fails.
            super.always();
            new GetCurrentMonthBusinessJackpotsAsyncTask()
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }

        @Override
        public RestResponse<RestUser> doInBackground
            ()
        {
            // The "self" key asks for the logged-in user rather than a specific id.
            return client.userGet("self");
        }
    
    }

    /**
     * Fetches the current month's totals with no date parameter and notes whether the logged-in
     * user is among them. It hands the rows to AddCurrentUserToListAsyncTask to draw, then starts
     * the previous-month fetch.
     */
    public class GetCurrentMonthBusinessJackpotsAsyncTask extends ClientTask<RestResults<RestBusinessUserTotal>>
    {
        private ArrayList<RestBusinessUserTotal> jackpotMonthData = new ArrayList<RestBusinessUserTotal>();
        /**
         * Set when any returned row belongs to ownUserId.
         */
        private boolean userIsInTop10 = false;
        @Override
        public void success(RestResults<RestBusinessUserTotal> response)
        {

            // The list is cleared here, but its rows are added later by
            // AddCurrentUserToListAsyncTask's onPostExecute.
            llCurrentMonthJackpotList.removeAllViews();
                if (response.hits > 0)
                {
                        // add each item to the list
                        for (RestBusinessUserTotal userTotal : response.results)
                        {
                                jackpotMonthData.add(userTotal);
                                // Check if user is in list returned
                                if (userTotal.user.id ==  ownUserId){
                                    
                                    userIsInTop10 = true;
                                }
                        }
                        // The extra lookup happens only when the user is known (id above 0) and
                        // missing from the returned rows. With false, the follow-up task repeats
                        // the unfiltered request instead.
                        if (!userIsInTop10 && ownUserId > 0){
                            // Look up the logged in user's total
                            new AddCurrentUserToListAsyncTask(jackpotMonthData,true).execute();
                        }
                        else{
                            // Show the list without a separate lookup
                            new AddCurrentUserToListAsyncTask(jackpotMonthData,false).execute();
                        }
                }
                else
                {
                        // no results, put up message
                        TextView tvNoResults = new TextView(context);
                        tvNoResults.setText("There are no customers that earned cash-back here");
                        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        tvParams.gravity = Gravity.CENTER;
                        tvNoResults.setLayoutParams(tvParams);
                        llCurrentMonthJackpotList.addView(tvNoResults);
                }

                // now get last month's data
                new GetPreviousMonthBusinessJackpotsAsyncTask().execute();
        }

        @Override
        public void fail(RestMeta meta)
        {
                Toast.makeText(context, "Couldn't get current month Jackpot data", Toast.LENGTH_SHORT)
                                .show();
                // last month's data is still wanted
                new GetPreviousMonthBusinessJackpotsAsyncTask().execute();
        }

        @Override
        public RestResponse<RestResults<RestBusinessUserTotal>> doInBackground()
        {
                // A null parameter map asks for totals without a date; this activity shows them
                // under the current month's label.
                return client.userVenueTotals(businessId, null);
        }
        
        @Override
        public void always()
        {
                super.always();
                // Runs after both success and failure, so the spinner never stays on screen once
                // the request ends.
                imgCurrentMonthJackpotLoading.setVisibility(View.GONE);
                imgCurrentMonthJackpotLoading.clearAnimation();
        }
    }

    /**
     * Fetches and draws the previous month's totals. It is the last request in the chain started
     * by onResume.
     */
    public class GetPreviousMonthBusinessJackpotsAsyncTask extends
                    ClientTask<RestResults<RestBusinessUserTotal>>
    {
        private ArrayList<RestBusinessUserTotal> jackpotMonthData = new ArrayList<RestBusinessUserTotal>();
        @Override
        public void success(RestResults<RestBusinessUserTotal> response)
        {

                // Unlike the current month, this list is drawn right here and never gets the
                // user's own row added.
                llPreviousMonthJackpotList.removeAllViews();
                if (response.hits > 0)
                {
                        // add each item to the list
                        for (RestBusinessUserTotal userTotal : response.results)
                        {
                                jackpotMonthData.add(userTotal);
                        }

                        // Create the listViewAdapter to convert the array to views
                        final BusinessJackpotsAdapter adapter = new BusinessJackpotsAdapter(context,
                                        R.layout.month_jackpot_cashback_leaderboard_item, jackpotMonthData);

                        for (int i = 0; i < adapter.getCount(); i++)
                        {
                                llPreviousMonthJackpotList.addView(adapter.getView(i, null, null));
                        }
                }
                else
                {
                        // no results, put up message
                        TextView tvNoResults = new TextView(context);
                        tvNoResults.setText("There are no customers that earned cash-back here");
                        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        tvParams.gravity = Gravity.CENTER;
                        tvNoResults.setLayoutParams(tvParams);
                        llPreviousMonthJackpotList.addView(tvNoResults);
                }
        }

        @Override
        public void fail(RestMeta meta)
        {
                Toast.makeText(context, "Couldn't get previous month Jackpot data", Toast.LENGTH_SHORT)
                                .show();
        }

        @Override
        public void always()
        {
                super.always();
                imgPreviousMonthJackpotLoading.setVisibility(View.GONE);
                imgPreviousMonthJackpotLoading.clearAnimation();
        }

        @Override
        public RestResponse<RestResults<RestBusinessUserTotal>> doInBackground()
        {
                Map<String, Object> totalParams = new HashMap<String, Object>();

                // currentTime holds the previous month (0-based)
                if (currentTime.month == 11)
                {
                        totalParams.put("date", "12/1/" + (currentTime.year - 1));
                }
                else
                {
                        totalParams.put("date", (currentTime.month + 1) + "/1/" + currentTime.year);
                }

                return client.userVenueTotals(businessId, totalParams);
        }
    }

    /**
     * Keeps a row's child views in the row's tag, so a reused convertView skips the findViewById
     * lookups.
     */
    private class UserTotalViewHolder
    {
        private LinearLayout container;
        private ImageView picture, ribbon;
        private TextView name, rank, cashBack;
    }
    
    
    /**
     * Binds each RestBusinessUserTotal to a leaderboard row. This activity only calls getView with
     * a null convertView and parent, so each call inflates a new row.
     */
    public class BusinessJackpotsAdapter extends ArrayAdapter<RestBusinessUserTotal>
    {
        int textViewResourceId;
        // the highest collected amount to compare the rest to
        private Double highestCashback = 0.0;
        ArrayList<RestBusinessUserTotal> userTotals = new ArrayList<RestBusinessUserTotal>();

        public BusinessJackpotsAdapter(Context context, int textViewResourceId,
                        ArrayList<RestBusinessUserTotal> objects)
        {
                super(context, textViewResourceId, objects);
                this.textViewResourceId = textViewResourceId;
                userTotals = objects;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {

                View view = convertView;
                final UserTotalViewHolder viewHolder;
                // userTotals is the same list handed to super, so position indexes match getCount.
                final RestBusinessUserTotal userTotal = userTotals.get(position);

                if (view == null)
                {
                        LayoutInflater inflater = getLayoutInflater();
                        // Inflated with no parent because the caller adds the returned view to a
                        // LinearLayout itself.
                        view = inflater.inflate(textViewResourceId, null);
                        viewHolder = new UserTotalViewHolder();
                        viewHolder.container = (LinearLayout) view
                                        .findViewById(R.id.llCashbackLeaderboardContainer);
                        viewHolder.picture = (ImageView) view
                                        .findViewById(R.id.imgCashbackLeaderboardPicture);
                        viewHolder.name = (TextView) view.findViewById(R.id.tvCashbackLeaderboardName);
                        viewHolder.ribbon = (ImageView) view
                                        .findViewById(R.id.imgCashbackLeaderboardRibbon);
                        viewHolder.rank = (TextView) view.findViewById(R.id.tvCashbackLeaderboardRanking);
                        viewHolder.cashBack = (TextView) view
                                        .findViewById(R.id.tvCashbackLeaderboardCashback);
                        view.setTag(viewHolder);
                }
                else
                {
                        viewHolder = (UserTotalViewHolder) view.getTag();
                }

                // If the user Id matches the current logged in user's Id, highlight the row
                if (userTotal.user.id.equals(ownUserId)){
                    
                    viewHolder.container.setBackgroundColor(getContext().getResources().getColor(R.color.trans_green));
                    viewHolder.name.setText("You");
                }
                else{
                                             
                    viewHolder.name.setText(userTotal.user.firstname);
                             
                }
                
                // Always two decimal places with the default locale's grouping. For example,
                // 1234.5 shows as $1,234.50 under a US locale.
                NumberFormat formatter = NumberFormat.getNumberInstance();
                formatter.setMaximumFractionDigits(2);
                formatter.setMinimumFractionDigits(2);

                viewHolder.cashBack.setText("$" + formatter.format(userTotal.curMonthCashback));

                // Download the user's picture
                viewHolder.picture.setTag(userTotal.user.thumbnailUrl.toString());
                try {
                    // The thumbnail URL is kept as the ImageView's tag and given to the download
                    // task. If starting the task throws, the default user drawable is shown
                    // instead.
                    DownloadImageAsyncTask imageDownloadTask = new DownloadImageAsyncTask(
                                        viewHolder.picture, true);

                        imageDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                        viewHolder.picture.getTag().toString());
                        
                    
                }
                catch (Exception e)
                {
                    Log.e("MOGL", "Error downloading image.");
                    viewHolder.picture.setImageDrawable(getResources().getDrawable(R.drawable.user));
                }
                

                viewHolder.rank.setText(String.valueOf(userTotal.rank));

                // Ranks 1 to 3 get their own ribbon. Any other rank, including 0 or a negative
                // one, gets the empty ribbon.
                switch (userTotal.rank)
                {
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
                    viewHolder.rank.setText(String.valueOf(userTotal.rank));
                }
                
                // Updated during the binding loop, so rows bound later can raise the value earlier
                // rows will see.
                if (userTotal.curMonthCashback > highestCashback )
                {
                    highestCashback = userTotal.curMonthCashback;
                }
                
                // scale the cash-back bar relative to the highest amount
                viewHolder.cashBack.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
                {
                    // Runs at the label's first layout. All rows are bound in one loop on the UI
                    // thread before that layout pass, so highestCashback is then the list's
                    // maximum. Example: a highest of 50.00 and a row of 25.00 give 0.5, so the
                    // width becomes half the view's right coordinate. A row of 5.00 gives 0.1,
                    // which is below 0.2, so that label keeps its natural width.
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
                    {
                        double cashback = userTotal.curMonthCashback;
                        double cashbackPercent = (cashback / (double)highestCashback);
                                              
                        if(cashbackPercent < .2){
                            v.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
                        }
                        else{
                            v.getLayoutParams().width = (int)(right*cashbackPercent);
                        }
                        
                        v.setLayoutParams(v.getLayoutParams());
                        // Removed after one run, so the layout set off by the new width doesn't
                        // scale the label again.
                        v.removeOnLayoutChangeListener(this);
                    }
                }
                );
                

               

                // create an on click listener to go the user's profile
                viewHolder.container.setTag(userTotal.user.id.toString());
                // On a click, the user id is read back from the container's tag and sent to
                // ProfileActivity as the "userId" extra.
                viewHolder.container.setOnClickListener(new View.OnClickListener()
                {
                        @Override
                        public void onClick(View v)
                        {
                                final Intent intent = new Intent(context, ProfileActivity.class);
                                intent.putExtra("userId", v.getTag().toString());
                                startActivity(intent);
                        }
                });

                return view;

        }

    }

    /**
     * Finishes the current-month list. It may ask for the logged-in user's own total and add it
     * when ranked below the top ten, then draws all rows on the UI thread.
     */
    public class AddCurrentUserToListAsyncTask extends AsyncTask<Void, Void, Void>
    {
        private ArrayList<RestBusinessUserTotal> jackpotMonthData = new ArrayList<RestBusinessUserTotal>();
        private boolean doLookup;
        RestResponse<RestResults<RestBusinessUserTotal>> ownUserVenueTotal = new RestResponse<RestResults<RestBusinessUserTotal>>();
        Map<String, Object> summaryParams = new HashMap<String, Object>();

        public AddCurrentUserToListAsyncTask(ArrayList<RestBusinessUserTotal> jackpotMonthData, boolean doLookup)
        {
            // The list is shared with the calling task and changed on the background thread.
            // onPostExecute reads it only after doInBackground has finished.
            this.jackpotMonthData = jackpotMonthData;
            this.doLookup = doLookup;

        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Get transaction summary for logged in user
            if (doLookup)
            {
                // The user filter is added only for a lookup. Otherwise the map becomes null, so
                // the request matches the unfiltered current-month call.
                summaryParams.put("user", ownUserId);
            }
            else
            {
                summaryParams = null;
            }
        }
        
        @Override
        protected Void doInBackground(Void... params)
        {
            ownUserVenueTotal = client.userVenueTotals(businessId, summaryParams);
            // A failed request has no response; the list is then shown as it is.
            if (ownUserVenueTotal.response != null && ownUserVenueTotal.response.hits > 0 )
            {
                // Only a rank above 10 is added, so a row already shown is not listed twice.
                // Example: rank 14 adds the row, and rank 3 leaves the list unchanged.
                if (ownUserVenueTotal.response.results.get(0).rank > 10){
                    jackpotMonthData.add(ownUserVenueTotal.response.results.get(0));
                }
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // Create the listViewAdapter to convert the array to views
            final BusinessJackpotsAdapter adapter = new BusinessJackpotsAdapter(context,
                            R.layout.month_jackpot_cashback_leaderboard_item, jackpotMonthData);
            // Rows go into the list cleared by the current-month task, in list order, including
            // any added own row at the end.
            for (int i = 0; i < adapter.getCount(); i++)
            {
                llCurrentMonthJackpotList.addView(adapter.getView(i, null, null));
            }
        }
    }
}
