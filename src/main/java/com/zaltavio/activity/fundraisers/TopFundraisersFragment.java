/*
 * Shows either a fundraiser's individual donations or its supporters ranked by total, chosen by
 * the TYPE argument that newInstance stores with the fundraiser id. onCreateView inflates an empty
 * LinearLayout and starts one of two ClientTask subclasses on the thread pool. That task's success
 * callback clears the container, refills a shared list, wraps it in an adapter and adds every row
 * view straight into the container instead of a ListView. It also relabels a button in the host
 * activity with the hit count. Each row starts its own image downloads and opens a profile screen
 * on tap, and the donations task keeps a progress dialog up from onPreExecute until always().
 */
package com.zaltavio.activity.fundraisers;

import android.app.Activity;
import android.app.ProgressDialog;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltavio.R;
import com.zaltavio.activity.business.BusinessProfileActivity;
import com.zaltavio.activity.profile.ProfileActivity;
import com.zaltavio.api.v2.model.RestFundraiserUserTotal;
import com.zaltavio.api.v2.model.RestMeta;
import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.api.v2.model.RestResults;
import com.zaltavio.api.v2.model.RestUserDonation;
import com.zaltavio.service.DownloadImageAsyncTask;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;
import com.zaltavio.util.ClientTask;
import com.zaltavio.util.StarRatings;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class TopFundraisersFragment extends Fragment {
	/**
	 * Argument key for the fundraiser id that newInstance writes and onCreateView reads.
	 */
	public static final String FUNDRAISER_ID = "FUNDRAISER_ID";
	/**
	 * Argument key for the mode: exactly "Donations" selects the donations list, and any other
	 * string selects supporters.
	 */
	public static final String TYPE = "TYPE";
	
	/**
	 * Taken from the host activity in onCreate; the donations task later casts it to Activity, so
	 * the host must be one.
	 */
	private Context context;
	/**
	 * Rows and the empty-result message are added here directly, so the container's children are
	 * the whole visible list.
	 */
	private LinearLayout llTopContributors;
	/**
	 * Backing list for the supporters adapter; success clears and refills this same instance on
	 * each load.
	 */
	private ArrayList<RestFundraiserUserTotal> fundraiserUserTotals;
	/**
	 * Backing list for the donations adapter, cleared and refilled by each successful donations
	 * load.
	 */
	private ArrayList<RestUserDonation> individualDonationList;

	/**
	 * Looked up in the host activity's layout, not the fragment's view, so the activity must
	 * contain these ids for success to relabel them.
	 */
	private Button btnDonations;
	private Button btnSupporters;
	private ProgressDialog imageLoadingDialog;


    /**
     * Resolved when the fragment is constructed; the cast requires MOGLService.getClient() to
     * return an ExtendedMoglClient.
     */
    private ExtendedMoglClient client = (ExtendedMoglClient)MOGLService.getClient();

    /**
     * The way to build this fragment: onCreateView reads both arguments without null checks, so a
     * fragment made without them fails there.
     */
    public static final TopFundraisersFragment newInstance(int fundraiserId, String type) {
		TopFundraisersFragment f = new TopFundraisersFragment();
		Bundle bdl = new Bundle(2);
		bdl.putInt(FUNDRAISER_ID, fundraiserId);
		bdl.putString(TYPE, type);
		f.setArguments(bdl);
		return f;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(context == null)
        	context = getActivity();
        fundraiserUserTotals = new ArrayList<RestFundraiserUserTotal>();
        individualDonationList = new ArrayList<RestUserDonation>();
        btnDonations = (Button)getActivity().findViewById(R.id.btnDonations);
        btnSupporters = (Button)getActivity().findViewById(R.id.btnNumMembers);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments() is non-null only when the fragment was built through newInstance.
        int fundraiserId = getArguments().getInt(FUNDRAISER_ID);
        String type = getArguments().getString(TYPE);

    	Boolean isAsyncTaskRunning = true;
		
        View v = inflater.inflate(R.layout.top_contributors_fragment_layout,  container,  false);
   		llTopContributors = (LinearLayout) v.findViewById(R.id.llTopContributors);
   		
   		// contentEquals is exact and case-sensitive, so "donations" would load supporters.
   		if (type.contentEquals("Donations")) {
   			// The thread-pool executor lets this request run alongside the image downloads that
   			// the rows start, instead of queuing behind them. Each new view creation starts a
   			// fresh load.
   			new GetTopDonationsForFundraiserAsyncTask(fundraiserId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
   		} else {
   			new GetTopSupportersForFundraiserAsyncTask(fundraiserId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
   		}
   		
    	return v;
    }
    
    /**
     * Caches the view lookups of one donation row so getView finds them through the row's tag.
     */
    private class ViewHolder {
    	private LinearLayout container;
		private RelativeLayout bizSubContainer;
		private RelativeLayout userSubContainer;

    	private TextView biz_name;
    	private TextView biz_city;
    	private ImageView biz_picture;
    	private ImageView biz_stars;
    	
    	private TextView user_name;
    	private TextView donationAmount;
    	private ImageView user_picture;
    	private TextView timeLine;
    }
    
    /**
     * Caches the view lookups of one supporter row.
     */
    private class SupporterViewHolder {
    	private RelativeLayout container;
    	private TextView rank;
    	private TextView name;
    	private TextView cashAmount;
    	private ImageView picture;

    }	

    /**
     * Serves here only as a row factory: success calls getView for each position with a null
     * convertView and parent, so every row is inflated anew.
     */
    public class TopDonationsAdapter extends ArrayAdapter<RestUserDonation>{
	        
	    int textViewResourceId;
	    ArrayList<RestUserDonation> donationList = new ArrayList<RestUserDonation>();
	
	    public TopDonationsAdapter(Context context, int textViewResourceId, ArrayList<RestUserDonation> objects) {
	            super(context, textViewResourceId, objects);
	            this.textViewResourceId = textViewResourceId;
	            // Keeps the same list object passed to the superclass, so getCount and getView
	            // read identical data.
	            donationList = objects;
	    }
	

	
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	    	final View view;
	    	ViewHolder viewHolder;
	    	final RestUserDonation donation = donationList.get(position);
	    	
	        if (convertView == null) {
	            LayoutInflater inflater = getActivity().getLayoutInflater();
	            // A null root means the row gets no layout params from a parent; the container
	            // applies its defaults when the row is added.
	            view = inflater.inflate(textViewResourceId, null); 
	            viewHolder = new ViewHolder();

	            viewHolder.bizSubContainer = (RelativeLayout) view.findViewById(R.id.rlFundraiserBizDonationItemContainer);
	            viewHolder.userSubContainer = (RelativeLayout) view.findViewById(R.id.rlFundraiserUserDonationItemContainer);
	            viewHolder.container = (LinearLayout) view.findViewById(R.id.llFundraiserDonationItemContainer);
	            viewHolder.user_picture = (ImageView) view.findViewById(R.id.imgDonationItemDonorPic);
	            viewHolder.biz_picture = (ImageView) view.findViewById(R.id.imgDonationItemBusinessLogo);
	            viewHolder.biz_stars = (ImageView) view.findViewById(R.id.imgBizStars);
	            viewHolder.biz_name = (TextView) view.findViewById(R.id.tvDonationItemBusinessName);
	            viewHolder.biz_city = (TextView) view.findViewById(R.id.tvDonationItemBizCity);
	            viewHolder.user_name = (TextView) view.findViewById(R.id.tvDonationItemDonorName);
	            viewHolder.donationAmount = (TextView) view.findViewById(R.id.tvDonationItemAmount);
	            viewHolder.timeLine = (TextView) view.findViewById(R.id.tvDonationItemTimeline);

	            view.setTag(viewHolder);
	        } else {
	        	view = convertView;
	        	viewHolder = (ViewHolder) view.getTag();
	        }
	
	        // The nested chain transaction.venue.address and transaction.user must be non-null for
	        // every donation, or getView throws NullPointerException.
	        viewHolder.biz_name.setText(donation.transaction.venue.name);
	        viewHolder.biz_city.setText(donation.transaction.venue.address.city + ", " + donation.transaction.venue.address.state);
	        new StarRatings(viewHolder.biz_stars, donation.transaction.venue.rating);
	        String fullName = donation.transaction.user.firstname + " " + donation.transaction.user.lastname;
	        viewHolder.user_name.setText(fullName);

		    // Formats with the device locale; for example, 12.5 shows as "$12.50" under a US
		    // English locale.
		    NumberFormat form = NumberFormat.getCurrencyInstance(Locale.getDefault());
		    viewHolder.donationAmount.setText(form.format(donation.cashValue));
		    viewHolder.timeLine.setText(donation.age);
	        
	        //Begin creating downloading images and populating them.
	        viewHolder.user_picture.setTag(donation.transaction.user.thumbnailUrl.toString());
	        
	        // The URL is read back from the tag, so the tag and the download target always match.
	        // An exception while starting the task is only logged, and the row stays without its
	        // picture.
	        try {
	        	DownloadImageAsyncTask imageDownloadTask = new DownloadImageAsyncTask(viewHolder.user_picture, true);
		        imageDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, viewHolder.user_picture.getTag().toString());
	        } catch (Exception e) {
	        	Log.e("MOGL", "Error downloading image.");
	        }
	        
		    // Unlike the download itself, this toString() is outside the try, so a null venue
		    // thumbnail URL aborts the whole row.
		    viewHolder.biz_picture.setTag(donation.transaction.venue.thumbnailUrl.toString());
	        
	        try {
	        	DownloadImageAsyncTask imageDownloadTask = new DownloadImageAsyncTask(viewHolder.biz_picture, true);
	            imageDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, viewHolder.biz_picture.getTag().toString());
	        } catch (Exception e) {
	        	Log.e("MOGL", "Error downloading image.");
	        }
	
	        // The click handler reads the id from the tag at click time, so it always opens the
	        // user bound last to this view.
	        viewHolder.userSubContainer.setTag(donation.transaction.user.id);
	        viewHolder.userSubContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), ProfileActivity.class);
			        intent.putExtra("userId", v.getTag().toString());
			        startActivity(intent);
					
				}
			});
	       
	        // The venue id travels the same way, as the "businessId" extra for
	        // BusinessProfileActivity.
	        viewHolder.bizSubContainer.setTag(donation.transaction.venue.id);
	        viewHolder.bizSubContainer.setOnClickListener(new View.OnClickListener() {
				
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
     * Row factory for the supporters list, used the same way as the donations adapter, one freshly
     * inflated row per position.
     */
    public class TopSupportersAdapter extends ArrayAdapter<RestFundraiserUserTotal>{
        
	    int textViewResourceId;
	    ArrayList<RestFundraiserUserTotal> userSummaryList = new ArrayList<RestFundraiserUserTotal>();
	
	    public TopSupportersAdapter(Context context, int textViewResourceId, ArrayList<RestFundraiserUserTotal> objects) {
	            super(context, textViewResourceId, objects);
	            this.textViewResourceId = textViewResourceId;
	            userSummaryList = objects;
	    }
	    
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	    	View view = convertView;
	    	SupporterViewHolder viewHolder;
	    	final RestFundraiserUserTotal userSummary = userSummaryList.get(position);
	    	
	        if (view == null) {
	            LayoutInflater inflater = getActivity().getLayoutInflater();
	            view = inflater.inflate(textViewResourceId, null); 
	            viewHolder = new SupporterViewHolder();

	            viewHolder.container = (RelativeLayout) view.findViewById(R.id.rlFundraiserDonorContainer);
	            viewHolder.picture = (ImageView) view.findViewById(R.id.imgFundraiserDonor);
	            viewHolder.name = (TextView) view.findViewById(R.id.tvFundraiserDonorName);
	            viewHolder.cashAmount = (TextView) view.findViewById(R.id.tvFundraiserCashAmount);
	            viewHolder.rank = (TextView) view.findViewById(R.id.tvFundraiserDonorRank);
	            
	            view.setTag(viewHolder);
	        } else {
	        	viewHolder = (SupporterViewHolder) view.getTag();
	        }
	        
	        // The rank is the 1-based list position: the first result (position 0) shows "1.", so
	        // the order comes entirely from the server response.
	        String positionString = String.valueOf(position+1);

	        viewHolder.rank.setText(positionString + ".");
	        viewHolder.name.setText(userSummary.user.firstname + " " + userSummary.user.lastname);
	        
	        NumberFormat form = NumberFormat.getCurrencyInstance(Locale.getDefault());
	        viewHolder.cashAmount.setText(form.format(userSummary.amount));
	        //Begin creating downloading images and populating them.
	        
	        viewHolder.picture.setTag(userSummary.user.thumbnailUrl.toString());
	        
	        try {
	        	DownloadImageAsyncTask imageDownloadTask = new DownloadImageAsyncTask(viewHolder.picture, true);
		        imageDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, viewHolder.picture.getTag().toString());
	        } catch (Exception e) {
	        	Log.e("MOGL", "Error downloading image.");
	        }
	       
	        // Stored as a string, then read back in onClick as the "userId" extra.
	        viewHolder.container.setTag(userSummary.user.id.toString());
	        viewHolder.container.setOnClickListener(new View.OnClickListener() {
				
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
	 * Loads per-user totals for one fundraiser and renders them as ranked supporter rows.
	 */
	private class GetTopSupportersForFundraiserAsyncTask extends ClientTask<RestResults<RestFundraiserUserTotal>> {
		int fundraiserId;
		Boolean allResults;

        public GetTopSupportersForFundraiserAsyncTask(int fundraiserId) {
            super();
            this.fundraiserId = fundraiserId;
            allResults = true;
        }

        @Override
        public void success(RestResults<RestFundraiserUserTotal> response) {
        	// A fragment the user has left has no activity to build rows in.
        	if (getActivity() == null) return;
        	// The container and its list are cleared before rows or the empty message are added,
        	// so only this response's output shows, also when a recreated view loads again.
        	llTopContributors.removeAllViews();
        	fundraiserUserTotals.clear();
        	// The button label uses hits while the rows come from results, so the two counts may
        	// differ.
        	if (response.hits > 0) {
        		String buttonText = response.hits + " Supporters";
        		btnSupporters.setText(buttonText);
	        	for(RestFundraiserUserTotal fundraiserUserTotal : response.results){
	        		fundraiserUserTotals.add(fundraiserUserTotal);
	        	}
    	        // An exception while building rows is printed, and any rows added before it stay
    	        // in the container.
    	        try {
    	            TopSupportersAdapter adapter = new TopSupportersAdapter(getActivity(), R.layout.fundraiser_donor_layout, fundraiserUserTotals);
    	            for (int i = 0; i < adapter.getCount(); i++) {
    	                llTopContributors.addView(adapter.getView(i, null, null));
    	            }
    	        } catch (Exception e) {
    	            e.printStackTrace();
    	        }
        	} else {
                // Shown when hits is zero, so the container never stays blank after a successful
                // response.
                TextView tvNoResults = new TextView(getActivity());
                tvNoResults.setText("There are no users who have donated yet.");
                LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvParams.gravity = Gravity.CENTER;
                tvNoResults.setLayoutParams(tvParams);
                llTopContributors.addView(tvNoResults);
        	}
        }
        
        @Override
        public void fail(RestMeta meta) {
        	if (getActivity() == null) return;
        	// The container keeps whatever it held before, since nothing is cleared on failure.
        	Toast.makeText(getActivity(), "Couldn't load Top Supporters", Toast.LENGTH_SHORT).show();        	
        }

		@Override
		public RestResponse<RestResults<RestFundraiserUserTotal>> doInBackground() {
			HashMap<String, String> headers = new HashMap<String, String>();

	        // Fundraiser id 1 is requested with 15 as the second argument, and every other id with
	        // 30.
	        if (fundraiserId == 1) {
	        	return client.getUserFundraiserTotals(fundraiserId, 15);
	        } 
	        return client.getUserFundraiserTotals(fundraiserId, 30);
		}
	}
	
	/**
	 * Loads individual donations for one fundraiser and renders them as donation rows, with a
	 * progress dialog for the duration.
	 */
	private class GetTopDonationsForFundraiserAsyncTask extends ClientTask<RestResults<RestUserDonation>> {
		int fundRaiserId;

        public GetTopDonationsForFundraiserAsyncTask(int fundRaiserId) {
            super();
            this.fundRaiserId = fundRaiserId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before doInBackground and uses the context captured in
            // onCreate. The dialog is shown only while that activity is not finishing, but it is
            // created either way, so always() has an object to dismiss.
            imageLoadingDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
            imageLoadingDialog.setMessage("Loading...");
            if (!((Activity) context).isFinishing()) {
            	imageLoadingDialog.show();
            }
        }

        @Override
        public void success(RestResults<RestUserDonation> response) {
        	if (getActivity() == null) return;
        	llTopContributors.removeAllViews();
        	individualDonationList.clear();
        	// Same flow as the supporters task, but with no try around row building, so a row
        	// error propagates out of success.
        	if (response.hits > 0) {
        		String buttonText = response.hits + " Donations";
        		btnDonations.setText(buttonText);
	        	for(RestUserDonation donation : response.results){
	        		individualDonationList.add(donation);
	        	}
	        	// Guards the case where hits is positive but results is empty; then nothing is
	        	// added, not even the empty message.
	        	if (!(individualDonationList.isEmpty())) {
    	        	TopDonationsAdapter adapter = new TopDonationsAdapter(getActivity(), R.layout.new_fundraiser_donation_item_layout, individualDonationList);
    	        
    	            for (int i = 0; i < adapter.getCount(); i++) {
    	                llTopContributors.addView(adapter.getView(i, null, null));
    	            }
	            }
        	} else {
                TextView tvNoResults = new TextView(getActivity());
                tvNoResults.setText("There are no members that have donated yet.");
                LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvParams.gravity = Gravity.CENTER;
                tvNoResults.setLayoutParams(tvParams);
                llTopContributors.addView(tvNoResults);
        	}
        }
        
        @Override
        public void fail(RestMeta meta) {
        	if (getActivity() == null) return;
        	// The leftover rows of any earlier load stay visible after this message.
        	Toast.makeText(getActivity(), "Couldn't load Top donations", Toast.LENGTH_SHORT).show();        	
        }

        /**
         * Dismisses the dialog that onPreExecute created once the request ends, whether it
         * succeeded or failed.
         */
        @Override
        public void always() {
            super.always();
            imageLoadingDialog.dismiss();
        }
		@Override
		public RestResponse<RestResults<RestUserDonation>> doInBackground() {
	        // Same rule as for supporters: fundraiser id 1 gets 15 as the second argument, all
	        // others 30.
	        if (fundRaiserId == 1) {
	        	return client.getDonationList(fundRaiserId, 15);
	        } 
	        return client.getDonationList(fundRaiserId, 30);
		}
	}
}
