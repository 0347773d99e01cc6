/*
 * Binds a list of RestFundraiser search results to rows that show a thumbnail, the fundraiser
 * name, the organizer's first name with last initial, and a progress bar labelled with the percent
 * of the goal raised. Each bind starts a background image download into the row's image view,
 * resizes the bar once the view is laid out, and sets a row click that opens the fundraiser's
 * landing page with its id. Row views are looked up once and cached in a ViewHolder stored in the
 * row's tag. The count and items are read from the list passed in, which is the same list handed
 * to the superclass.
 */
package com.zaltavio.util.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zaltavio.R;
import com.zaltavio.activity.fundraisers.FundraiserLandingPageActivity;
import com.zaltavio.api.v2.model.RestFundraiser;
import com.zaltavio.service.DownloadImageAsyncTask;
import com.zaltavio.widget.CircularImageView;
import com.zaltavio.widget.MoglFontTextView;

import java.util.List;

public class FundraiserSearchListAdapter extends ArrayAdapter {

    private List<RestFundraiser> fundraiserList;
    private Activity activity;
    private Context context;
    private MoglFontTextView tvFundraiserSearchResultsItemFundraiserName;
    private MoglFontTextView tvFundraiserSearchResultsItemOrganizerName;
    private MoglFontTextView tvFundraiserSearchResultsThermometer;
    /**
     * Scratch value for the row being bound, overwritten by each getView call.
     */
    private int completedPercent;
    private ImageView imgFundraiserSearchResultItem;


    public FundraiserSearchListAdapter(final Context context, int textViewResourceId, Activity activity, final List<RestFundraiser> resultsList) {
        super(context, textViewResourceId, resultsList);
        this.activity = activity;
        this.context = context;
        this.fundraiserList = resultsList;
    }

    @Override
    public int getCount() {
        return fundraiserList.size();
    }

    @Override
    public RestFundraiser getItem(int position) {
        return fundraiserList.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Ids are positions, so an id follows the slot and not the fundraiser when the list
        // changes.
        return position;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {

        ViewHolder viewHolder;

        // Captured as final so the click listener reads this row's fundraiser.
        final RestFundraiser resultFundraiser = fundraiserList.get(position);

        if (v == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = activity.getLayoutInflater();
            // Always uses this item layout; the layout id given to the constructor only goes to
            // the superclass.
            v = inflater.inflate(R.layout.fundraiser_search_results_item_layout, null);

            // set up the view holder
            viewHolder.rlFundraiserSearchResultsItemContainer = (RelativeLayout) v
                    .findViewById(R.id.rlFundraiserSearchResultsItemContainer);
            viewHolder.tvFundraiserSearchResultsItemFundraiserName = (MoglFontTextView) v
                    .findViewById(R.id.tvFundraiserSearchResultsItemFundraiserName);
            viewHolder.tvFundraiserSearchResultsItemOrganizerName = (MoglFontTextView) v
                    .findViewById(R.id.tvFundraiserSearchResultsItemOrganizerName);
            viewHolder.tvFundraiserSearchResultsThermometer = (MoglFontTextView) v
                    .findViewById(R.id.tvFundraiserSearchResultsThermometer);
            viewHolder.imgFundraiserSearchResultItem = (CircularImageView) v
                    .findViewById(R.id.imgFundraiserSearchResultItem);

            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        // The image URL is put in the view's tag before the download starts and read back from it.
        // Any failure here, such as a null thumbnail URL, is printed, the row shows no image, and
        // the rest of the row still binds.
        try {
            viewHolder.imgFundraiserSearchResultItem.setTag(resultFundraiser.thumbnailUrl.toString());
            DownloadImageAsyncTask imageDownloadTask = new DownloadImageAsyncTask(
                    viewHolder.imgFundraiserSearchResultItem, true);
            // Runs on the shared thread pool instead of AsyncTask's serial default, so several
            // rows' thumbnails can load at once.
            imageDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, viewHolder.imgFundraiserSearchResultItem.getTag().toString());
        } catch (Exception e) {
            e.printStackTrace();
            // A recycled row: neither the earlier fundraiser's image nor its pending download stays.
            viewHolder.imgFundraiserSearchResultItem.setTag("");
            viewHolder.imgFundraiserSearchResultItem.setImageDrawable(null);
        }

        viewHolder.tvFundraiserSearchResultsItemFundraiserName
                .setText(resultFundraiser.name);

        String organizerNameFirstCapLastAbbr = new String();

        // For example, firstname "jane" with lastname "doe" gives "Organized by: jane D.", since
        // only the initial is upper-cased; a null or empty last name leaves the first name alone.
        if (resultFundraiser.organizer.lastname != null
                && resultFundraiser.organizer.lastname.length() > 0) {
            organizerNameFirstCapLastAbbr = "" + resultFundraiser.organizer.lastname.charAt(0);
            organizerNameFirstCapLastAbbr = organizerNameFirstCapLastAbbr.toUpperCase();
            organizerNameFirstCapLastAbbr = organizerNameFirstCapLastAbbr + ".";
            viewHolder.tvFundraiserSearchResultsItemOrganizerName
                    .setText("Organized by: " + resultFundraiser.organizer.firstname + " " + organizerNameFirstCapLastAbbr);
        } else {
            viewHolder.tvFundraiserSearchResultsItemOrganizerName
                    .setText("Organized by: " + resultFundraiser.organizer.firstname);
        }

        // The percent raised is truncated toward zero. A cashback of 45 on a goal of 200 gives
        // 0.225 * 100 = 22.5, shown as "22% ". A zero goal or zero cashback gives 0 without
        // dividing.
        if (0 != resultFundraiser.goalAmount.doubleValue() && 0 != resultFundraiser.fundraiserSummary.totalCashback) {
            completedPercent = (int) ((resultFundraiser.fundraiserSummary.totalCashback / resultFundraiser.goalAmount) * 100) ;
        } else {
            completedPercent = 0;
        }

        String completedPercentage = completedPercent + "% ";
        viewHolder.tvFundraiserSearchResultsThermometer.setText(completedPercentage);

        // Layout runs after other rows were bound, so keep this row's value
        final int rowPercent = completedPercent;

        // A recycled row's bar still has the earlier fundraiser's width: back to the full width,
        // laid out again, so that the listener below reads the whole bar.
        viewHolder.tvFundraiserSearchResultsThermometer.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        viewHolder.tvFundraiserSearchResultsThermometer.requestLayout();

        viewHolder.tvFundraiserSearchResultsThermometer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight,
                                       int oldBottom) {
                if (rowPercent <= 4) { // Show text if total is 4% or less
                    v.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    // Otherwise the width is that share of the right edge from the full-width
                    // pass: with 22% and a right edge of 500 the bar becomes 110 pixels.
                    double percentage = (double) rowPercent / (double) 100;
                    v.getLayoutParams().width = (int) (right * percentage);
                }

                // Setting the params again is what requests a new layout with the changed width. A
                // request made during this layout would be dropped, so it is posted to run after it.
                v.post(() -> v.setLayoutParams(v.getLayoutParams()));

                // Removed after its first call so the posted layout does not run it again and
                // shrink the bar a second time.
                v.removeOnLayoutChangeListener(this);
            }
        });

        // The click is set on every bind, so a recycled row opens the fundraiser it shows now,
        // whose id goes under the extra key "fundraiserId".
        viewHolder.rlFundraiserSearchResultsItemContainer
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        // Go to the fundraiser page
                        Intent intent = new Intent(
                                FundraiserSearchListAdapter.this.context,
                                FundraiserLandingPageActivity.class);
                        intent.putExtra("fundraiserId",
                                resultFundraiser.id);
                        // Started from the clicked view's context, though the intent was built
                        // with the adapter's.
                        v.getContext().startActivity(intent);
                    }
                });
        return v;
    }

    /**
     * Holds a row's views, found once when the row is inflated.
     */
    private class ViewHolder {

        RelativeLayout rlFundraiserSearchResultsItemContainer;
        MoglFontTextView tvFundraiserSearchResultsItemFundraiserName;
        MoglFontTextView tvFundraiserSearchResultsItemOrganizerName;
        MoglFontTextView tvFundraiserSearchResultsThermometer;
        CircularImageView imgFundraiserSearchResultItem;
        Button loadMoreButton;
    }

}
