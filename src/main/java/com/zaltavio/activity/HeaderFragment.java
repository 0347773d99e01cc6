/*
 * Draws the app's top bar, which has a logo that toggles a slide-down panel, a four-row navigation
 * list and an alerts list inside that panel, and one context icon that the host screen sets.
 * onResume rebuilds the option list and the API client, then starts LoadUserDataAsyncTask. That
 * task's success stores the user's name, image and alert badge and chains LoadUserAlertsAsyncTask,
 * and its always() installs the HeaderListAdapter that renders those values. The host screen is
 * identified by comparing getLocalClassName strings, which decides which icons appear, which rows
 * navigate and which row is highlighted. Open or closed state is kept as the header view's tag,
 * written by openHeaderSlide and closeHeaderSlide and read by the logo click and isHeaderOpen.
 */
package com.zaltavio.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltavio.R;
import com.zaltavio.activity.friends.FriendsActivity;
import com.zaltavio.activity.fundraisers.FundraiserSearchActivity;
import com.zaltavio.activity.profile.ProfileActivity;
import com.zaltavio.activity.settings.SettingsActivity;
import com.zaltavio.activity.settings.TxAlertLoadingActivity;
import com.zaltavio.api.v2.model.RestAlert;
import com.zaltavio.api.v2.model.RestFriendship;
import com.zaltavio.api.v2.model.RestMeta;
import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.api.v2.model.RestResults;
import com.zaltavio.api.v2.model.RestUser;
import com.zaltavio.service.Constants;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;
import com.zaltavio.util.ClientTask;
import com.zaltavio.util.ImageCache;
import com.zaltavio.util.ImageFetcher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HeaderFragment extends Fragment{

	private ListView lvAlerts;
	private ListView listView;
	private RelativeLayout header;
    private LinearLayout llHeaderSlide;
	private ImageView logo,imgHeaderIcon,imgFilterIcon;
	/**
	 * Recreated empty on every onResume and appended by LoadUserAlertsAsyncTask; the alerts click
	 * handler indexes it by list position, so it must stay the same list the AlertAdapter was
	 * built on.
	 */
	private ArrayList<RestAlert> alertList;
	private AlertAdapter alertsAdapter;
	private RelativeLayout rlAlertArrowContainer;
	private TextView tvHeaderAlerts;
	private TextView tvNoResults;
	private ArrayList<String> options;
	private HeaderListAdapter headerAdapter;
	/**
	 * Becomes true the first time HeaderListAdapter.getView sees a measured slide, so the one-time
	 * hide and height extension of llHeaderSlide happen once per fragment instance.
	 */
	private boolean initialListHide = false;
	private LoginOrSignupDialog loginOrSignupDialog;
	/**
	 * Set to this in onCreate and used as the login dialog's target fragment, so the dialog's
	 * result is routed back to this fragment.
	 */
	private Fragment callingFrag;
	/**
	 * Filled by LoadUserDataAsyncTask.success; userName and userImage are read by row 0 of the
	 * option adapter when an access token exists.
	 */
	private RestUser user = null;
    private String userName = null;
    private String userImage = null;
    /**
     * Assigned in onResume, and every click handler and task dereferences it, so they depend on
     * onResume having run first.
     */
    private ExtendedMoglClient client;
    private ImageFetcher mImageFetcher;
    
    	
	/**
	 * Both listeners are assigned only in onAttach when the host is MainActivity; on any other
	 * host they stay null.
	 */
	private SearchPaneDisplayListener searchPaneDisplayListener;
	private FilterDisplayListener filterDisplayListener;
	
	/**
	 * setSearchIcon calls this with "open" when the search icon is tapped.
	 */
	public static interface SearchPaneDisplayListener {
		 public void onSearchPaneDisplay(String state);
	}
	
	/**
	 * Called with true by the filter icon and with false when the logo opens the slide.
	 */
	public static interface FilterDisplayListener {
		 public void onFilterDisplay(Boolean display);
	}

   @Override
   public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      callingFrag = this;
     
      ImageCache.ImageCacheParams cacheParams =
              new ImageCache.ImageCacheParams(getActivity(), "headerCache");
      cacheParams.setMemCacheSizePercent(0.25f);
      mImageFetcher = new ImageFetcher(getActivity(), 100);
      mImageFetcher.setLoadingImage(R.drawable.user);
      mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);

   }
   
   @Override
   public void onAttach(final Activity activity) {
	   super.onAttach(activity);
	   if(getActivity().getLocalClassName().contentEquals("activity.MainActivity")){
		   try {
			   searchPaneDisplayListener = (SearchPaneDisplayListener) activity;
		   }catch (final ClassCastException e) {
			   throw new ClassCastException(activity.toString() + " must implement SearchPaneDisplayListener");
		   }
	   
		   try {
			   filterDisplayListener = (FilterDisplayListener) activity;
		   }catch (final ClassCastException e) {
			   throw new ClassCastException(activity.toString() + " must implement FilterDisplayListener");
			   }
	   }
   }
    

   @Override
   public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
      final View view = inflater.inflate(R.layout.header_fragment, container, false);
      header = (RelativeLayout) view.findViewById(R.id.header);
      llHeaderSlide = (LinearLayout) view.findViewById(R.id.llHeaderSlide);
      logo = (ImageView) view.findViewById(R.id.logo);
      imgHeaderIcon = (ImageView) view.findViewById(R.id.imgHeaderIcon);
      imgFilterIcon = (ImageView) view.findViewById(R.id.imgFilterIcon);
      rlAlertArrowContainer = (RelativeLayout) view.findViewById(R.id.rlAlertArrowContainer);
      tvHeaderAlerts = (TextView) view.findViewById(R.id.tvHeaderAlerts);
      tvNoResults = (TextView) view.findViewById(R.id.tvNoResults);
      lvAlerts = (ListView) view.findViewById(R.id.lvHeaderAlerts);
      listView = (ListView) view.findViewById(R.id.lvHeaderOptions);
      // Positions follow the order options are added in onResume (0 Profile, 1 Fundraisers, 2
      // Restaurants, 3 Friends), and the slide closes on every click before any routing.
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(final AdapterView<?> parent, final View clickedView, final int position, final long id) {
		    	ImageView icon = ((ImageView) clickedView.findViewById(R.id.imgHeaderOption));
		    	closeHeaderSlide();
		    	// Profile opens ProfileActivity only when an access token exists; otherwise the
		    	// row icon is reset to the user drawable and the login dialog is shown.
		    	if(position==0) { //Profile clicked
		    		if(client.getAccessToken(getActivity())!=null){
			    		Intent intent = new Intent(getActivity(),ProfileActivity.class);
			    		startActivity(intent);
		    		}else{
		    			icon.setImageResource(R.drawable.user);
		    			showLoginDialog();
		    		}
		    	}else if(position==1 && !getActivity().getLocalClassName().contentEquals("activity.fundraisers.FundraiserSearchActivity")){ //Fundraiser clicked
		    		icon.setImageResource(R.drawable.nav_donations_green);
		    		if(client.getAccessToken(getActivity())!=null){
		    			Intent intent = new Intent(getActivity(),FundraiserSearchActivity.class);
		    			startActivity(intent);
		    		}else{
		    			icon.setImageResource(R.drawable.nav_donations_white);
		    			HeaderFragment.this.showLoginDialog();
		    		}
		    	}else if(position==2 && !getActivity().getLocalClassName().contentEquals("activity.MainActivity")){ //Restaurants clicked
		    		icon.setImageResource(R.drawable.nav_restaurants_green);
		    		Intent intent = new Intent(getActivity(),MainActivity.class);
		    		// Restaurants needs no token and restarts MainActivity as the root of a
		    		// cleared task, so the screens behind it are dropped from the back stack.
		    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		    		startActivity(intent);
		    	}else if(position==3 && !getActivity().getLocalClassName().contentEquals("activity.friends.FriendsActivity")){ //Friends clicked
		    		icon.setImageResource(R.drawable.nav_friends_green);
		    		if(client.getAccessToken(getActivity())!=null){
		    			Intent intent = new Intent(getActivity(),FriendsActivity.class);
		    			startActivity(intent);
		    		}else{
		    			icon.setImageResource(R.drawable.nav_friends_white);
		    			HeaderFragment.this.showLoginDialog();
		    		}
		    	}
		    }
		});
      
      // A TRANSACTION2 alert opens TxAlertLoadingActivity for a result with the alert's targetId
      // as "alertId", and onActivityResult handles its reply; a FRIENDREQUEST alert opens
      // FriendsActivity; any other type only closes the slide.
      lvAlerts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(final AdapterView<?> parent, final View clickedView, final int position, final long id) {
		    	closeHeaderSlide();
		    	if(alertList != null){
		    		if(alertList.get(position).type.toString().contentEquals("TRANSACTION2")){
		    			Long alertId=alertList.get(position).targetId;
		    			Intent intent = new Intent(getActivity(),TxAlertLoadingActivity.class);
		    			intent.putExtra("alertId", alertId);
		    			startActivityForResult(intent, 0);
		    		}
		    		if(alertList.get(position).type.toString().contentEquals("FRIENDREQUEST")){
                        Intent intent = new Intent(getActivity(),FriendsActivity.class);
                        startActivity(intent);
                    }
		    	}
		    }
		});

      // Toggles the slide by the header's tag and hides the filter through the listener when one
      // exists; every tap, opening or closing, also starts the dismiss task, whose success hides
      // the alert badge.
      logo.setOnClickListener(new View.OnClickListener(){

    	   @Override
    	   public void onClick(final View v) {
    		   if(header.getTag() != "open"){
    			   openHeaderSlide(); 
    			   if(filterDisplayListener!=null)filterDisplayListener.onFilterDisplay(false);   
    		   }else{
    			   closeHeaderSlide();
    		   }
    		   
    		   new ClearUserAlertsAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    	   }
    	   
      });
      return view;
   }
   
   @Override
   public void onPause() {
       super.onPause();
       // Exiting early lets pending image loads stop while paused; onResume turns it back off, and
       // the cache is flushed so loaded images persist.
       mImageFetcher.setPauseWork(false);
       mImageFetcher.setExitTasksEarly(true);
       mImageFetcher.flushCache();
   }
   
   @Override
   public void onDestroy() {
       super.onDestroy();
       // Closes the fetcher's cache when the fragment is destroyed.
       mImageFetcher.closeCache();
   }

   @Override
   public void onResume() {
      super.onResume();
      // Loads told to finish early in onPause run again.
      mImageFetcher.setExitTasksEarly(false);
      // The option order here is hard-coded by position in both the click handler and
      // HeaderListAdapter.getView, so reordering means changing all three.
      options = new ArrayList<String>();
      options.add("Profile");
      options.add("Fundraisers");
      options.add("Restaurants");
      options.add("Friends");
      // A fresh list each resume keeps alerts from piling up across resumes; it is filled again by
      // the alerts task.
      alertList = new ArrayList<RestAlert>();
      client = (ExtendedMoglClient) MOGLService.getClient();
      client.getAccessToken(getActivity());
      Log.d("token","token present: "+(client.getAccessToken(getActivity())!=null)+", client id: CLIENT_ID_PLACEHOLDER");
      // MainActivity gets the search and filter icons with their handlers; any other host has both
      // hidden and the search handler cleared, and setSettingsIcon or setRequestFriendshipIcon
      // show the icon again.
      if(getActivity().getLocalClassName().contentEquals("activity.MainActivity")){
    	  
    	  showHeaderIcon();
    	  setSearchIcon();
    	  setFilterIcon();
    	  
      }else{
    	  hideHeaderIcons();
      }
      // Stores the header's current height in the activity's private preferences under
      // "HeaderHeight".
      SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
	  SharedPreferences.Editor editor = sharedPref.edit();
	  editor.putInt("HeaderHeight", header.getHeight());
	  editor.commit();
      
      // Reloads the user, and after that the alerts, on every resume so the name, image and badge
      // stay current.
      new LoadUserDataAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
      
   }
   
   /**
    * Returns the tag string written by openHeaderSlide or closeHeaderSlide, either "open" or
    * "closed".
    */
   public String isHeaderOpen(){
	   
	   return header.getTag().toString();
   }
   
   /**
    * Only the search icon's handler is cleared; the filter icon is just hidden.
    */
   public void hideHeaderIcons(){
	   imgHeaderIcon.setVisibility(View.GONE);
	   imgHeaderIcon.setOnClickListener(null);
	   imgFilterIcon.setVisibility(View.GONE);
   }
   
   public void showHeaderIcon(){
	   imgHeaderIcon.setVisibility(View.VISIBLE);
   }
   
   /**
    * Calls filterDisplayListener without a null check, so it needs a host that implements
    * FilterDisplayListener, as onResume ensures by calling it only for MainActivity.
    */
   public void setFilterIcon(){
	   imgFilterIcon.setOnClickListener(new View.OnClickListener(){

    	   @Override
    	   public void onClick(final View v) {
    		   filterDisplayListener.onFilterDisplay(true);
    		   closeHeaderSlide();
    		   }
    	   });
   }
   
   /**
    * Like setFilterIcon, this needs searchPaneDisplayListener set by onAttach, which happens only
    * for a MainActivity host.
    */
   public void setSearchIcon(){

	      
	      imgHeaderIcon.setOnClickListener(new View.OnClickListener(){

	    	   @Override
	    	   public void onClick(final View v) {
	    		   searchPaneDisplayListener.onSearchPaneDisplay("open");
	    		   closeHeaderSlide();
	    		   }
	    	   });
   }
   
   /**
    * Reuses the header icon as a settings button; the flag is passed to SettingsActivity as the
    * extra "showFundraiserOption".
    */
   public void setSettingsIcon(final boolean showFundraiserOption){
	   showHeaderIcon();
	   imgHeaderIcon.setImageResource(R.drawable.icon_settings);
       imgHeaderIcon.setOnClickListener(new View.OnClickListener(){
    	   @Override
    	   public void onClick(final View v) {
    		   closeHeaderSlide();
    		   Intent intent = new Intent(getActivity(),SettingsActivity.class);
    		   intent.putExtra("showFundraiserOption", showFundraiserOption);
    		   startActivity(intent);
    	   }
       });
   }
   
 /**
  * "invite" shows the invite drawable and any other value shows the remove drawable. The click
  * sends a request or a deny for the "userId" extra of the host's intent, and each task's success
  * calls this again with the opposite action, so the icon flips between invite and remove.
  */
 public void setRequestFriendshipIcon(final String friendAction){
	   showHeaderIcon();
	   if(friendAction.contentEquals("invite")){
		   imgHeaderIcon.setImageResource(R.drawable.icon_invite_friend);
	   }else{
		   imgHeaderIcon.setImageResource(R.drawable.icon_remove_friend);
	   }
       imgHeaderIcon.setOnClickListener(new View.OnClickListener(){
    	   @Override
    	   public void onClick(final View v) {
    		   closeHeaderSlide();
    		   if(friendAction.contentEquals("invite"))new RequestFriendshipAsyncTask(getActivity().getIntent().getStringExtra("userId")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    		   else new DenyFriendshipAsyncTask(getActivity().getIntent().getStringExtra("userId")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    	   }
       });
   }
   
   /**
    * The target fragment lets the dialog report back to this fragment with request code 0.
    */
   public void showLoginDialog(){
	   loginOrSignupDialog = new LoginOrSignupDialog();
	   loginOrSignupDialog.setTargetFragment(callingFrag, 0);
       loginOrSignupDialog.show(getActivity().getSupportFragmentManager(),"loginOrSignupDialog");
   }
   
   /**
    * Same dialog without a target fragment, for callers that expect no result here.
    */
   public void showLoginDialogNoCallingFragment(){
	   loginOrSignupDialog = new LoginOrSignupDialog();
       loginOrSignupDialog.show(getActivity().getSupportFragmentManager(),"loginOrSignupDialog");
   }
   
   public void openHeaderSlide(){
	   // The animation only shifts drawing, from one slide height above to rest (a 300px slide
	   // starts drawn 300px higher); the real position is set with setY in showMenuListener. The
	   // tag becomes "open" at once, not when the animation ends.
	   final TranslateAnimation showMenu = new TranslateAnimation(0, 0, -llHeaderSlide.getMeasuredHeight(), 0);
		
		showMenu.setDuration(500);
		showMenu.setAnimationListener(showMenuListener);
		llHeaderSlide.startAnimation(showMenu);
		header.setTag("open");
   }
   
   public void closeHeaderSlide(){
	   // Mirrors openHeaderSlide; the tag becomes "closed" at once, so a fast second logo tap
	   // reopens even while this animation is running.
	   final TranslateAnimation hideMenu = new TranslateAnimation(0, 0, 0, -llHeaderSlide.getMeasuredHeight());
       hideMenu.setDuration(500);
       hideMenu.setAnimationListener(hideMenuListener);
       llHeaderSlide.startAnimation(hideMenu);
       header.setTag("closed");
   }
   
   /**
    * At start the slide is moved just below the header (header 120px tall gives y=120), and the
    * animation then draws it in from above that spot.
    */
   Animation.AnimationListener showMenuListener = new Animation.AnimationListener(){

		@Override
		public void onAnimationEnd(final Animation arg0) {
			
			listView.requestLayout();
			
		}

		@Override
		public void onAnimationRepeat(final Animation arg0) {
			
		}

		@Override
		public void onAnimationStart(final Animation arg0) {
			// place the slide directly below the header while it animates in
			llHeaderSlide.setY(header.getMeasuredHeight());
			listView.requestLayout();
			
		}
	   	   
   };
   
   /**
    * A TranslateAnimation without fillAfter snaps back to the view's real position when it ends,
    * so setY moves the slide up by its own height to keep it hidden.
    */
   Animation.AnimationListener hideMenuListener = new Animation.AnimationListener(){

		@Override
		public void onAnimationEnd(final Animation arg0) {
			
				// move the slide fully out of view above the header
				llHeaderSlide.setY(-llHeaderSlide.getHeight());
				listView.requestLayout();
			
		}

		@Override
		public void onAnimationRepeat(final Animation arg0) {
			
		}

		@Override
		public void onAnimationStart(final Animation arg0) {
		}
	   	   
   };
   
   /**
    * Relayouts the list, refreshes the adapter, unregisters itself from the profileIcon view's
    * observer and colours that view blue. The profileIcon tag is set only by row 0 when an access
    * token exists.
    */
   ViewTreeObserver.OnGlobalLayoutListener refreshProfileIconListener = new ViewTreeObserver.OnGlobalLayoutListener() {
	   @Override
	   public void onGlobalLayout() {
		   listView.requestLayout();
		   headerAdapter.notifyDataSetChanged();
		   listView.findViewWithTag("profileIcon").getViewTreeObserver().removeGlobalOnLayoutListener(this);
		   listView.findViewWithTag("profileIcon").setBackgroundColor(getResources().getColor(R.color.blue));
	   }
   };
   
   @Override
   public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
       super.onActivityResult(requestCode, resultCode, data);
       
       if(resultCode == Constants.TRANSACTION_DONATION_RESULT){
    	   
    	   closeHeaderSlide();
    	   
       }
   }
   
   /**
    * Null until LoadUserDataAsyncTask succeeds; the friendship tasks read its id.
    */
   public RestUser getUser() {
   	return user;
   }


   public void setUser(final RestUser user) {
   	this.user = user;
   }
   
   
   /**
    * Renders the four navigation rows with a view holder; row 0 shows either the logged-in user or
    * a generic Profile entry, and each row is highlighted when the host is its screen.
    */
   public class HeaderListAdapter extends ArrayAdapter<String> {
	
		private Context context;
		private int textViewResourceId;
		private List<String> options;
	
		public HeaderListAdapter(final Context context, final int textViewResourceId, final List<String> options) {
			super(context, textViewResourceId, options);
		    this.context = context;
		    this.options = options;
		    this.textViewResourceId = textViewResourceId;
		}
	
		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			
		    View view = convertView;
		    // Get the data item for this position
		    final String option = options.get(position);
		    OptionViewHolder viewHolder;
		    // Check if an existing view is being reused, otherwise inflate the view
		       
		    if (view == null) {
		    	
		      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		      view = inflater.inflate(textViewResourceId, null);
		      // Lookup view for data population
		      viewHolder = new OptionViewHolder();
		      viewHolder.llHeaderOptionContainer = (LinearLayout) view.findViewById(R.id.llHeaderOptionContainer);
		      viewHolder.optionIcon = (ImageView) view.findViewById(R.id.imgHeaderOption);
		      viewHolder.optionName = (TextView) view.findViewById(R.id.tvHeaderOption);
		      // Cache the viewHolder object inside the fresh view
		      view.setTag(viewHolder);
		    } else {
		      // View is being recycled, retrieve the viewHolder
		      // object from tag
		      viewHolder = (OptionViewHolder) view.getTag();
		    }
		    
		   	    
		    // Stays 0 for row 0, which sets its own icon; rows 1 to 3 apply it further down.
		    int optImage = 0;
		    
		    if(position==0){
		    	
		    	// When logged in, the row shows userName, and the icon is cleared before the
		    	// fetcher loads userImage so a recycled view does not keep another image during
		    	// the load; load exceptions are only printed.
		    	if(client.getAccessToken(getActivity())!=null){
		    		
		    			viewHolder.optionName.setText(userName);
		    			viewHolder.optionIcon.setImageDrawable(null);
		    			try {
		    				viewHolder.optionIcon.setImageBitmap(null);
		    				mImageFetcher.loadImage(userImage, viewHolder.optionIcon, true);
		    			} catch (Exception e) {
		    				e.printStackTrace();
		    			}

		    		viewHolder.optionIcon.setTag("profileIcon");
		    		
		    	}else{
		    		optImage=R.drawable.user;
			    	viewHolder.optionName.setText(option);
			    	viewHolder.optionIcon.setImageDrawable(getResources().getDrawable(optImage));
		    	}
		    	
		    	// Highlights the profile row only in ProfileActivity opened without a "userId"
		    	// extra. The explicit transparent branch matters because recycled rows keep the
		    	// previous background.
		    	if(getActivity().getLocalClassName().contentEquals("activity.profile.ProfileActivity") && !getActivity().getIntent().hasExtra("userId")){
		    		viewHolder.llHeaderOptionContainer.setBackgroundColor(getResources().getColor(R.color.trans_green));
		    	}else{
		    		viewHolder.llHeaderOptionContainer.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		    	}
	    		
		    }else if(position==1){
		    	
		    	// Rows 1 to 3 use the same pattern: white icon, and a green background only when
		    	// the host is that row's screen.
		    	optImage = R.drawable.nav_donations_white;
		    	
		    	if(getActivity().getLocalClassName().contentEquals("activity.fundraisers.FundraiserSearchActivity")){
		    		viewHolder.llHeaderOptionContainer.setBackgroundColor(getResources().getColor(R.color.trans_green));
		    	}else{
		    		viewHolder.llHeaderOptionContainer.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		    	}
		    	
		    }else if(position==2){
		    	
		    	optImage = R.drawable.nav_restaurants_white;
		    	
		    	if(getActivity().getLocalClassName().contentEquals("activity.MainActivity")){
		    		viewHolder.llHeaderOptionContainer.setBackgroundColor(getResources().getColor(R.color.trans_green));
		    	}else{
		    		viewHolder.llHeaderOptionContainer.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		    	}  	
		    	
		    }else if(position==3){
		    	
		    	optImage = R.drawable.nav_friends_white;
		    	
		    	if(getActivity().getLocalClassName().contentEquals("activity.friends.FriendsActivity") ){
		    		viewHolder.llHeaderOptionContainer.setBackgroundColor(getResources().getColor(R.color.trans_green));
		    	}else{
		    		viewHolder.llHeaderOptionContainer.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		    	}  
		    	
		    }
		    
		    // Row 0 has already set its text and icon above, so only rows 1 to 3 take the option
		    // label and white icon here.
		    if(position!=0){
		    	viewHolder.optionName.setText(option);
		    	viewHolder.optionIcon.setImageResource(optImage);
		    }
		    
		    // on first layout, hide the slide above the header and extend it by the header height
		    if(llHeaderSlide.getHeight()>0 && !initialListHide){
		    	llHeaderSlide.setY(-llHeaderSlide.getHeight());
		    	llHeaderSlide.getLayoutParams().height=llHeaderSlide.getHeight()+header.getMeasuredHeight();
		    	llHeaderSlide.setLayoutParams(llHeaderSlide.getLayoutParams());
				listView.requestLayout();
				initialListHide = true;
		    }
		
		    return view;
		}
	
		/**
		 * Holds the row views so recycled rows skip findViewById; the container is kept for the
		 * highlight colour.
		 */
		public class OptionViewHolder {
			
			private LinearLayout llHeaderOptionContainer;
		  	
		  	public ImageView optionIcon;

		    public TextView optionName;
		    		 		  
		}
	}
   
   /**
    * Renders alerts with their title, description and a formatted date, reading the same list
    * object the fragment appends to.
    */
   public class AlertAdapter extends ArrayAdapter<RestAlert> {
		
		private Context context;
		private int textViewResourceId;
		private ArrayList<RestAlert> alerts;
	
		public AlertAdapter(final Context context, final int textViewResourceId, final ArrayList<RestAlert> alertList) {
			super(context, textViewResourceId, alertList);
		    this.context = context;
		    this.textViewResourceId = textViewResourceId;
		    this.alerts = alertList;
		}
	
		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			
		    View view = convertView;
		    // Get the data item for this position
		    final RestAlert alert = alerts.get(position);
		    AlertViewHolder viewHolder;
		    // Check if an existing view is being reused, otherwise inflate the view
		       
		    if (view == null) {
		    	
		      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		      view = inflater.inflate(textViewResourceId, null);
		      // Lookup view for data population
		      viewHolder = new AlertViewHolder();
		      viewHolder.tvAlertTitle = (TextView) view.findViewById(R.id.tvAlertTitle);
		      viewHolder.tvAlertDesc = (TextView) view.findViewById(R.id.tvAlertDesc);
		      viewHolder.tvAlertDate = (TextView) view.findViewById(R.id.tvAlertDate);
		      // Cache the viewHolder object inside the fresh view
		      view.setTag(viewHolder);
		    } else {
		      // View is being recycled, retrieve the viewHolder
		      // object from tag
		      viewHolder = (AlertViewHolder) view.getTag();
		    }
		    
		    viewHolder.tvAlertTitle.setText(alert.title);
		    viewHolder.tvAlertDesc.setText(alert.description);
		    // Formats the date as weekday name, a dash, month name, two-digit day, a comma and a
		    // four-digit year.
		    viewHolder.tvAlertDate.setText(DateFormat.format("EEEE", alert.dateAdded)+" - "+DateFormat.format("MMMM", alert.dateAdded)+" "+DateFormat.format("dd", alert.dateAdded)+", "+DateFormat.format("yyyy", alert.dateAdded));
		
		    return view;
		}
	
		public class AlertViewHolder {
			
			public TextView tvAlertTitle;

		    public TextView tvAlertDesc;
		 	    
		    public TextView tvAlertDate;
		  		 		  
		}
	}
   
   /**
    * Loads the signed-in user ("self"); the slide stays hidden while the request runs and is shown
    * again in always().
    */
   private class LoadUserDataAsyncTask extends ClientTask<RestUser> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			llHeaderSlide.setVisibility(View.GONE);
		}
		
		@Override
		public RestResponse<RestUser> doInBackground() {

			return client.userGet("self");
		}

		@Override
		public void success(final RestUser response) {
			
			setUser(response);
            // Both values are kept for HeaderListAdapter row 0, which is rebuilt in always().
            userName=response.firstname+" "+response.lastname;
            userImage = response.thumbnailUrl.toString();
            
            Log.d("header","LoadUserDataAsyncTask response: "+userName+", image: "+userImage);
			
            // The badge is only shown here and never hidden; ClearUserAlertsAsyncTask hides it
            // after a dismiss.
            if(response.numAlerts>0){
            	rlAlertArrowContainer.setVisibility(View.VISIBLE);
            	tvHeaderAlerts.setText(String.valueOf(response.numAlerts));
            }
			
            // Alerts are loaded only after the user loads successfully.
            new LoadUserAlertsAsyncTask().executeOnExecutor(ClientTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			
		}
		
		/**
		 * Logs the failure and, when a token exists, calls setAccessToken with the activity; any
		 * exception from that is printed.
		 */
		@Override
		public void fail(final RestMeta meta) {
			Log.d("header","LoadUserDataAsync meta: "+meta);
			try{
				Log.d("header","access token present: "+(client.getAccessToken(getActivity())!=null));
				if(client.getAccessToken(getActivity())!=null) client.setAccessToken(getActivity());
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		/**
		 * Makes the slide visible and builds a new adapter over options, so row 0 shows whatever
		 * userName and userImage hold at that point.
		 */
		@Override
		public void always() {
			super.always();
			llHeaderSlide.setVisibility(View.VISIBLE);

			try {
				headerAdapter = new HeaderListAdapter(getActivity(), R.layout.header_option_layout, options);
			    listView.setAdapter( headerAdapter );
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
	}
   
   /**
    * Fetches the user's alerts and appends them to alertList; with zero hits nothing changes, so
    * the no-results text and list keep their layout visibility.
    */
   private class LoadUserAlertsAsyncTask extends ClientTask<RestResults<RestAlert>> {

		@Override
		public RestResponse<RestResults<RestAlert>> doInBackground() {

			return client.userAlerts(null);
		}

		@Override
		public void success(final RestResults<RestAlert> response) {

			if (response.hits > 0) {

				for (RestAlert alert : response.results) {
					
					alertList.add(alert);
					
				}
				
				try {
					// A new adapter is built over the shared alertList, whose positions match what
					// the alerts click handler indexes.
					alertsAdapter = new AlertAdapter(getActivity(), R.layout.header_alert_layout, alertList);
				    lvAlerts.setAdapter( alertsAdapter );
				} catch (Exception e) {
					e.printStackTrace();
				}
				

				
            	tvNoResults.setVisibility(View.GONE);
            	lvAlerts.setVisibility(View.VISIBLE);

			} 
		}
		
		@Override
		public void fail(final RestMeta meta) {
			Log.d("alerts","LoadAlertsAsyncTask meta: "+meta);

		}
	}
   
   /**
    * Dismisses the user's alerts on the server; success hides the badge, and failure leaves it
    * showing.
    */
   private class ClearUserAlertsAsyncTask extends ClientTask<RestUser> {

		
		@Override
		public RestResponse<RestUser> doInBackground() {

			return client.userAlertsDismiss(null);
		}

		@Override
		public void success(final RestUser response) {
			
			rlAlertArrowContainer.setVisibility(View.GONE);
			
		}
		
		@Override
		public void fail(final RestMeta meta) {

		}
		

   }
   
   /**
    * Sends a friend request for the given id; success shows a confirmation dialog and switches the
    * icon to remove, and failure shows a short toast.
    */
   private class RequestFriendshipAsyncTask extends ClientTask<RestFriendship> {

		private String userId;
		
		public RequestFriendshipAsyncTask(final String userId){
			this.userId = userId;
		}
		
		@Override
		public RestResponse<RestFriendship> doInBackground() {

			return client.userRequestFriendship(userId);
		}

		@Override
		public void success(final RestFriendship response) {
			new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
    		.setMessage("Friend Request sent")
    		.setPositiveButton("OK",
    			new DialogInterface.OnClickListener() {
    			public void onClick(final DialogInterface dialog, final int which) {
    				
    				dialog.dismiss();

    			}
    		}).show();
			setRequestFriendshipIcon("remove");
			try {
				// Builds the request's properties from the loaded user's id, the friend id and the
				// action "Requested".
				final JSONObject props = new JSONObject();
				props.put("User ID", user.id);
				props.put("Friend ID", userId);
				props.put("Action Type", "Requested");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
		@Override
		public void fail(final RestMeta meta) {
			Toast.makeText(getActivity(), "Couldn't send Friend Request", Toast.LENGTH_SHORT).show();	

		}
		

   }
   
   /**
    * Denies or removes the given friend; success shows a confirmation and switches the icon back
    * to invite, and failure shows a toast.
    */
   private class DenyFriendshipAsyncTask extends ClientTask<Boolean> {

		private String userId;
		
		public DenyFriendshipAsyncTask(final String userId){
			this.userId = userId;
		}
		
		@Override
		public RestResponse<Boolean> doInBackground() {

			return client.userDeny(userId);
		}

		@Override
		public void success(final Boolean response) {
			
			new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
    		.setMessage("Friend Removed")
    		.setPositiveButton("OK",
    			new DialogInterface.OnClickListener() {
    			public void onClick(final DialogInterface dialog, final int which) {
    				
    				dialog.dismiss();

    			}
    		}).show();
			
			setRequestFriendshipIcon("invite");
			try {
				// Builds the same properties as the request task, with the action "Removed".
				final JSONObject props = new JSONObject();
				props.put("User ID", user.id);
				props.put("Friend ID", userId);
				props.put("Action Type", "Removed");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
		@Override
		public void fail(final RestMeta meta) {
			Toast.makeText(getActivity(), "Couldn't remove Friend", Toast.LENGTH_SHORT).show();
		}
		

   }
   
}
