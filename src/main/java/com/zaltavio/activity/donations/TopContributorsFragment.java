/*
 * Shows a metro's leaderboard of top meal contributors, either restaurants or members, as rows
 * stacked in a LinearLayout. newInstance stores the metro id and type in the arguments, and
 * onCreateView reads them back and starts one of two background tasks that ask the shared client
 * for 5 or 25 entries. On success a task clears the container, its list and the running maximum,
 * then calls its adapter's getView for each position and adds each returned row directly to the
 * container. Each row bind raises the shared maximum, and a one-shot layout listener later sizes
 * that row's amount bar against it.
 */
package com.zaltavio.activity.donations;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltavio.R;
import com.zaltavio.activity.business.BusinessProfileActivity;
import com.zaltavio.activity.profile.ProfileActivity;
import com.zaltavio.api.v2.model.RestBusinessTxSummary;
import com.zaltavio.api.v2.model.RestMeta;
import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.api.v2.model.RestResults;
import com.zaltavio.api.v2.model.RestUserTxSummary;
import com.zaltavio.service.DownloadImageAsyncTask;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;
import com.zaltavio.util.ClientTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TopContributorsFragment extends Fragment {

    /**
     * Client shared by both tasks' doInBackground. It is fetched when the fragment object is
     * constructed and cast to the extended type that offers metroTopBusinesses and metroTopUsers.
     */
    private ExtendedMoglClient client = (ExtendedMoglClient) MOGLService.getClient();
    /**
     * Argument keys written by newInstance and read back in onCreateView.
     */
    public static final String METRO_ID = "METRO_ID";
    public static final String TYPE = "TYPE";
    /**
     * Created in onCreate and handed by reference to the restaurant adapter, which stores the same
     * list object rather than a copy. It outlives a recreated view, which is why success clears it
     * before refilling.
     */
    private ArrayList<RestBusinessTxSummary> topRestaurantsList;
    private ArrayList<RestUserTxSummary> topMembersList;
    /**
     * Running maximum across every row bound in the current load; each row's bar width is scaled
     * against it. Each load starts it again from 0.
     */
    private double highestDonationAmtLast90 = 0;
    /**
     * Re-bound in every onCreateView, so a task's success writes into whichever view is current
     * when it runs.
     */
    private LinearLayout llTopContributors;

    //used inside adapters to hold view values for recyclable listView
    private class ViewHolder{
        private LinearLayout container;
        private ImageView picture;
        private TextView name;
        private ImageView ribbon;
        private TextView rank;
        private TextView cashBack;
    }

    public static final TopContributorsFragment newInstance(int metroId, String type){
        TopContributorsFragment f = new TopContributorsFragment();
        Bundle bdl = new Bundle(2);
        bdl.putInt(METRO_ID, metroId);
        bdl.putString(TYPE, type);
        f.setArguments(bdl);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        topRestaurantsList = new ArrayList<RestBusinessTxSummary>();
        topMembersList = new ArrayList<RestUserTxSummary>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        int metroId = getArguments().getInt(METRO_ID);
        String type = getArguments().getString(TYPE);
        // newInstance does not store this key, and Bundle.getBoolean returns false for an absent
        // key, so a fragment made only through the factory requests 5 entries.
        Boolean allResults = getArguments().getBoolean("allResults");
        View v = inflater.inflate(R.layout.top_contributors_fragment_layout, container, false);

        llTopContributors = (LinearLayout)v.findViewById(R.id.llTopContributors);

        // Only the exact string "Restaurants" selects the business leaderboard; any other type
        // value loads members. THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks
        // instead of waiting on the default serial executor.
        if (type.contentEquals("Restaurants")) {
            new GetTopRestaurantContributorsAsyncTask(metroId, allResults)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        } else {
            new GetTopMemberContributorsAsyncTask(metroId, allResults)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }

        return v;
    }

    /**
     * Used here as a row factory. success calls getView with a null convertView and a null parent
     * for every index, so each call inflates a fresh row.
     */
    public class TopRestaurantContributorsAdapter extends ArrayAdapter<RestBusinessTxSummary> {

        int textViewResourceId;
        ArrayList<RestBusinessTxSummary> bizSummaryList = new ArrayList<RestBusinessTxSummary>();

        public TopRestaurantContributorsAdapter(Context context, int textViewResourceId, ArrayList<RestBusinessTxSummary> objects) {
            super(context, textViewResourceId, objects);
            this.textViewResourceId = textViewResourceId;
            bizSummaryList = objects;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view = convertView;
            final ViewHolder viewHolder;
            final RestBusinessTxSummary bizSummary = bizSummaryList.get(position);

            // A null convertView gets a newly inflated row whose child views are cached in a
            // ViewHolder set as the view's tag. A reused view takes its holder back from that tag
            // instead of searching again.
            if(view == null){

                LayoutInflater inflater = getActivity().getLayoutInflater();
                view = inflater.inflate(textViewResourceId, null);
                viewHolder = new ViewHolder();
                viewHolder.container = (LinearLayout)view.findViewById(R.id.llCashbackLeaderboardContainer);
                viewHolder.picture = (ImageView)view.findViewById(R.id.imgCashbackLeaderboardPicture);
                viewHolder.name = (TextView)view.findViewById(R.id.tvCashbackLeaderboardName);
                viewHolder.ribbon = (ImageView)view.findViewById(R.id.imgCashbackLeaderboardRibbon);
                viewHolder.rank = (TextView)view.findViewById(R.id.tvCashbackLeaderboardRanking);
                viewHolder.cashBack = (TextView)view.findViewById(R.id.tvCashbackLeaderboardCashback);
                view.setTag(viewHolder);

            }else{
                viewHolder = (ViewHolder)view.getTag();
            }

            viewHolder.name.setText(bizSummary.business.name);
            viewHolder.cashBack.setText(String.valueOf(bizSummary.mealsDonated90));

            // The thumbnail URL is kept on the image view's tag and read back as the download
            // argument. If starting the download throws, the error is logged and the row is still
            // shown without its picture.
            viewHolder.picture.setTag(bizSummary.business.thumbnailUrl.toString());

            try{
                DownloadImageAsyncTask imageDownloadTask = new DownloadImageAsyncTask(viewHolder.picture, true);
                imageDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, viewHolder.picture.getTag().toString());
            }catch(Exception e){
                Log.e("MOGL", "Error downloading image.");
            }

            // Rank is 1-based and follows the server's result order. For example, position 0 shows
            // "1" with the first-place ribbon, while positions 3 and beyond get the plain ribbon.
            viewHolder.rank.setText(String.valueOf(position+1));

            switch(position){
                case 0:
                    viewHolder.ribbon.setImageResource(R.drawable.icon_place_first);
                    break;
                case 1:
                    viewHolder.ribbon.setImageResource(R.drawable.icon_place_second);
                    break;
                case 2:
                    viewHolder.ribbon.setImageResource(R.drawable.icon_place_third);
                    break;
                default:
                    viewHolder.ribbon.setImageResource(R.drawable.icon_place_none);
                    break;
            }

            // Every row is bound inside one success call, before the layout pass that fires the
            // listeners below. So by the time any bar is sized, the maximum covers the whole load.
            if(bizSummary.mealsDonated90 > highestDonationAmtLast90) {
                highestDonationAmtLast90 = bizSummary.mealsDonated90;
            }

            // Runs once, at the cash-back view's first layout, and sets its width to its right
            // edge times amount/max. For example, with a maximum of 120 and this row at 60, the
            // fraction is 0.5, and a right edge of 480 gives a width of 240. Under 20% (e.g.
            // 20/120 ≈ 0.17) it falls back to WRAP_CONTENT so the number still fits.
            viewHolder.cashBack.addOnLayoutChangeListener( new View.OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View v, int left, int top, int right,
                                           int bottom, int oldLeft, int oldTop,
                                           int oldRight, int oldBottom) {

                    double mealsDonated = bizSummary.mealsDonated90;
                    double mealsDonatedPercent = mealsDonated / highestDonationAmtLast90;

                    if(mealsDonatedPercent < .2)
                        v.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    else
                        v.getLayoutParams().width = (int) (right * mealsDonatedPercent);

                    v.setLayoutParams(v.getLayoutParams());

                    // setLayoutParams requests another layout. A listener still attached would
                    // scale the already-reduced right edge again on every pass, shrinking the bar
                    // each time.
                    v.removeOnLayoutChangeListener(this);

                }
            });

            // The business id is kept on the container's tag. The click reads it back and opens
            // BusinessProfileActivity with it as the "businessId" extra.
            viewHolder.container.setTag(bizSummary.business.id.toString());
            viewHolder.container.setOnClickListener( new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), BusinessProfileActivity.class);
                    intent.putExtra("businessId", v.getTag().toString());
                    startActivity(intent);
                }
            });

            return view;

        }
    }

    /**
     * Builds rows the same way as the restaurant adapter. It shows donationLast90 instead of
     * mealsDonated90 and opens a member profile on click.
     */
    public class TopMemberContributorsAdapter extends ArrayAdapter<RestUserTxSummary> {

        int textViewResourceId;
        ArrayList<RestUserTxSummary> userSummaryList = new ArrayList<RestUserTxSummary>();

        public TopMemberContributorsAdapter(Context context, int textViewResourceId, ArrayList<RestUserTxSummary> objects) {
            super(context, textViewResourceId, objects);
            this.textViewResourceId = textViewResourceId;
            userSummaryList = objects;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view = convertView;
            final ViewHolder viewHolder;
            final RestUserTxSummary userSummary = userSummaryList.get(position);

            if(view == null){

                LayoutInflater inflater = getActivity().getLayoutInflater();
                view = inflater.inflate(textViewResourceId, null);
                viewHolder = new ViewHolder();
                viewHolder.container = (LinearLayout)view.findViewById(R.id.llCashbackLeaderboardContainer);
                viewHolder.picture = (ImageView)view.findViewById(R.id.imgCashbackLeaderboardPicture);
                viewHolder.name = (TextView)view.findViewById(R.id.tvCashbackLeaderboardName);
                viewHolder.ribbon = (ImageView)view.findViewById(R.id.imgCashbackLeaderboardRibbon);
                viewHolder.rank = (TextView)view.findViewById(R.id.tvCashbackLeaderboardRanking);
                viewHolder.cashBack = (TextView)view.findViewById(R.id.tvCashbackLeaderboardCashback);
                view.setTag(viewHolder);

            }else{
                viewHolder = (ViewHolder)view.getTag();
            }

            // Shows the first name plus the last name's first letter; for example "Ana" and
            // "Lopez" give "Ana L".
            viewHolder.name.setText(userSummary.user.firstname + " " + userSummary.user.lastname.substring(0, 1));
            viewHolder.cashBack.setText(String.valueOf(userSummary.donationLast90));

            viewHolder.picture.setTag(userSummary.user.thumbnailUrl.toString());

            try{
                DownloadImageAsyncTask imageDownloadTask = new DownloadImageAsyncTask(viewHolder.picture, true);
                imageDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, viewHolder.picture.getTag().toString());
            }catch(Exception e){
                Log.e("MOGL", "Error downloading image.");
            }

            viewHolder.rank.setText(String.valueOf(position+1));

            switch(position){
                case 0:
                    viewHolder.ribbon.setImageResource(R.drawable.icon_place_first);
                    break;
                case 1:
                    viewHolder.ribbon.setImageResource(R.drawable.icon_place_second);
                    break;
                case 2:
                    viewHolder.ribbon.setImageResource(R.drawable.icon_place_third);
                    break;
                default:
                    viewHolder.ribbon.setImageResource(R.drawable.icon_place_none);
                    break;
            }

            // Writes the same shared maximum as the restaurant adapter. Each view starts only one
            // of the two tasks, so one load never mixes the two amounts.
            if(userSummary.donationLast90 > highestDonationAmtLast90)
                highestDonationAmtLast90 = userSummary.donationLast90;

            // Same sizing rule as the restaurant rows, with donationLast90 measured against the
            // shared maximum.
            viewHolder.cashBack.addOnLayoutChangeListener( new View.OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View v, int left, int top, int right,
                                           int bottom, int oldLeft, int oldTop,
                                           int oldRight, int oldBottom) {

                    double mealsDonated = userSummary.donationLast90;
                    double mealsDonatedPercent = mealsDonated / highestDonationAmtLast90;

                    if(mealsDonatedPercent < .2)
                        v.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    else
                        v.getLayoutParams().width = (int) (right * mealsDonatedPercent);

                    v.setLayoutParams(v.getLayoutParams());

                    v.removeOnLayoutChangeListener(this);

                }
            });

            // The user id travels on the container's tag and is passed as the "userId" extra to
            // ProfileActivity.
            viewHolder.container.setTag(userSummary.user.id.toString());
            viewHolder.container.setOnClickListener( new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ProfileActivity.class);
                    intent.putExtra("userId", v.getTag().toString());
                    startActivity(intent);
                }
            });

            return view;
        }
    }

    /**
     * Loads the restaurant leaderboard for the metro id and result-size flag fixed at
     * construction.
     */
    private class GetTopRestaurantContributorsAsyncTask extends ClientTask<RestResults<RestBusinessTxSummary>>{

        int metroId;
        Boolean allResults;

        public GetTopRestaurantContributorsAsyncTask(int metroId, Boolean allResults){
            this.metroId = metroId;
            this.allResults = allResults;
        }

        @Override
        public void success(RestResults<RestBusinessTxSummary> response) {
            // A fragment the user has left has no activity to build rows in.
            if (getActivity() == null) return;
            // Clears earlier rows, their list and maximum, or an earlier no-results message
            // before the new content is added; a recreated view loads again.
            llTopContributors.removeAllViews();
            topRestaurantsList.clear();
            highestDonationAmtLast90 = 0;
            // hits decides between rows and the message. If hits is positive but results is empty,
            // nothing is added and the container stays empty.
            if(response.hits > 0){

                for (RestBusinessTxSummary summary : response.results) {
                    topRestaurantsList.add(summary);
                }

                if (!topRestaurantsList.isEmpty()) {

                    TopRestaurantContributorsAdapter adapter = new TopRestaurantContributorsAdapter(getActivity(),
                            R.layout.month_jackpot_cashback_leaderboard_item, topRestaurantsList);

                    // Passing a null convertView forces a fresh row per index, and rows are
                    // appended in rank order.
                    for(int i=0; i<adapter.getCount(); i++ ){
                        llTopContributors.addView(adapter.getView(i, null, null));
                    }
                }
            }else{
                //there are no results
                TextView tvNoResults = new TextView(getActivity());
                tvNoResults.setText("There are no restaurants that have contributed meals yet.");
                LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvParams.gravity = Gravity.CENTER;
                tvNoResults.setLayoutParams(tvParams);
                llTopContributors.addView(tvNoResults);
            }
        }

        @Override
        public void fail(RestMeta meta) {
            // Toast needs a Context, which a detached fragment no longer has.
            if (getActivity() == null) return;
            Toast.makeText(getActivity(), "Couldn't load Top Restaurant Contributors", Toast.LENGTH_SHORT).show();
        }

        @Override
        public RestResponse<RestResults<RestBusinessTxSummary>> doInBackground(){
            Map<String, Object> topBusinessesParams = new HashMap<String, Object>();
            // Asks for 25 entries for the full list and 5 otherwise.
            if(allResults)topBusinessesParams.put("numResults", 25);
            else topBusinessesParams.put("numResults", 5);
            return client.metroTopBusinesses(metroId, topBusinessesParams);
        }

    }

    /**
     * Loads the member leaderboard. Its flow matches the restaurant task, except that row building
     * sits inside a try block.
     */
    private class GetTopMemberContributorsAsyncTask extends ClientTask<RestResults<RestUserTxSummary>>{

        int metroId;
        Boolean allResults;

        public GetTopMemberContributorsAsyncTask(int metroId, Boolean allResults){
            this.metroId = metroId;
            this.allResults = allResults;
        }

        @Override
        public void success(RestResults<RestUserTxSummary> response) {
            // Same reset as the restaurant task: it drops earlier rows, entries and maximum before
            // adding the new ones.
            if (getActivity() == null) return;
            llTopContributors.removeAllViews();
            topMembersList.clear();
            highestDonationAmtLast90 = 0;
            if(response.hits > 0){
                for(RestUserTxSummary summary : response.results){
                    topMembersList.add(summary);
                }

                // An exception while building a row is printed and ends the loop. Rows already
                // added stay, and the later ones are never shown.
                try{
                    TopMemberContributorsAdapter adapter = new TopMemberContributorsAdapter(getActivity(),
                            R.layout.month_jackpot_cashback_leaderboard_item, topMembersList);
                    for(int i=0; i<adapter.getCount(); i++ ){
                        llTopContributors.addView(adapter.getView(i, null, null));
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }else{
                //there are no results
                TextView tvNoResults = new TextView(getActivity());
                tvNoResults.setText("There are no users who have contributed meals yet.");
                LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvParams.gravity = Gravity.CENTER;
                tvNoResults.setLayoutParams(tvParams);
                llTopContributors.addView(tvNoResults);
            }
        }

        @Override
        public void fail(RestMeta meta) {
            // Skipped once the fragment has no activity to show the toast in.
            if (getActivity() == null) return;
            Toast.makeText(getActivity(), "Couldn't load Top Member Contributors", Toast.LENGTH_SHORT).show();
        }

        @Override
        public RestResponse<RestResults<RestUserTxSummary>> doInBackground(){
            // Same 25-or-5 entry count as the restaurant request, sent through metroTopUsers.
            Map<String, Object> topMemberParams = new HashMap<String, Object>();
            if(allResults)
                topMemberParams.put("numResults", 25);
            else
                topMemberParams.put("numResults", 5);
            return client.metroTopUsers(metroId, topMemberParams);
        }
    }

}
