/*
 * Shows the signed-in user's Facebook friends in two lists: those the server finds as app users,
 * and the rest. The user can send a friend request to someone in the first list, or check people
 * in the second and invite them. On the first resume, AddFBFriendOnMoglAsyncTask searches the
 * server once per Facebook friend, splits the friends into fbFriendsOnMogl and fbFriends, fills
 * the upper list, and then starts AddFBFriendAsyncTask to fill the lower one. FBFriendAdapter
 * builds the rows, which are added straight into LinearLayouts rather than bound to a list view.
 * Typing in the search box filters the lower list by name prefix and rebuilds it, while checked
 * rows collect Facebook ids in selectedFriends for the invite button. Both server calls report
 * their outcome through one shared dialog builder.
 */
package com.zaltavio.activity.friends;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltavio.R;
import com.zaltavio.activity.HeaderFragment;
import com.zaltavio.activity.MoglFragmentActivity;
import com.zaltavio.api.v2.model.RestFriendship;
import com.zaltavio.api.v2.model.RestMeta;
import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.api.v2.model.RestResults;
import com.zaltavio.api.v2.model.RestSearch;
import com.zaltavio.api.v2.model.RestUser;
import com.zaltavio.facebook.FacebookService;
import com.zaltavio.model.FBFriendData;
import com.zaltavio.service.DownloadImageAsyncTask;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;
import com.zaltavio.util.ClientTask;
import com.zaltavio.widget.MoglFontButton;
import com.zaltavio.widget.MoglFontEditText;
import com.zaltavio.widget.MoglFontTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteFacebookActivity extends MoglFragmentActivity {
  private ExtendedMoglClient client;
  private Context context;
  private AlertDialog.Builder dialog;
  private boolean fbFriendsCheckAll = true;
  private boolean fbFriendsOnMoglAddAll = true;  
  /**
   * Layout for the centred message shown when a list is empty. Its 10 pixel top margin is in raw
   * pixels, unlike the invite button's margin, which is scaled by screen density.
   */
  private LinearLayout.LayoutParams noResultsParams;
  
  private MoglFontEditText etSearch;
  private TextView tvNumFbFriendsOnMogl;
  private LinearLayout llFbFriendsOnMogl;
  private TextView tvFbFriendsOnMoglLoading;
  private TextView tvFbFriendsOnMoglAddAll;
  private TextView tvNumFbFriends;
  private LinearLayout llFbFriends;
  private TextView tvFbFriendsLoading;
  private TextView tvFbFriendsCheckAll;
  
  private FBFriendAdapter fbFriendOnMoglAdapter;
  private FBFriendAdapter fbFriendAdapter;
  private Animation loadingAnimation;

  /**
   * Holds a row's child views so getView can reach them through the row's tag instead of looking
   * them up again.
   */
  protected static class FBFriendViewHolder {
    public RelativeLayout fbFriendRow;
    public ImageView imgFriend;
    public TextView tvFriendName;
    public ImageView imgInviteCheck;
    public ImageView imgAdd;
  }
  
  /**
   * The list currently shown in the invite section; each filter result replaces it with a new
   * list.
   */
  private ArrayList<FBFriendData> fbFriends;
  private ArrayList<FBFriendData> fbFriendsOnMogl;
  /**
   * The unfiltered invite list that the filter searches, so every search starts from all friends.
   */
  private ArrayList<FBFriendData> fbFriendsFullList;
  /**
   * Facebook ids of checked rows, in the order they were checked. Its being non-null also marks
   * that onResume has already loaded the lists.
   */
  private ArrayList<String> selectedFriends;
  
  /**
   * Set at creation to the same JSONObject as props, so a value put through either name is seen
   * through both.
   */
  private JSONObject props;
  private JSONObject friendProps;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.invite_facebook_layout);
    this.context = this;

    // The cast requires MOGLService.getClient to return an ExtendedMoglClient; any other type
    // throws ClassCastException here.
    this.client = (ExtendedMoglClient) MOGLService.getClient();

    etSearch = (MoglFontEditText) findViewById(R.id.etSearch);
    
    tvNumFbFriendsOnMogl = (TextView) findViewById(R.id.tvNumFbFriendsOnMogl);
    llFbFriendsOnMogl = (LinearLayout) findViewById(R.id.llFbFriendsOnMogl);
    tvFbFriendsOnMoglLoading = (TextView) findViewById(R.id.tvFbFriendsOnMoglLoading);
    
    tvNumFbFriends = (TextView) findViewById(R.id.tvNumFbFriends);    
    llFbFriends = (LinearLayout) findViewById(R.id.llFbFriends);
    tvFbFriendsLoading = (TextView) findViewById(R.id.tvFbFriendsLoading);

    noResultsParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    noResultsParams.gravity = Gravity.CENTER;
    noResultsParams.topMargin = 10;

    // Prevents the keyboard from opening on start
    getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    // Each keystroke runs the invite list's filter; onDestroy removes this listener again.
    etSearch.addTextChangedListener(filterTextWatcher);
    
    // Only one builder exists. Each task sets its message and calls show, which creates a new
    // dialog from it, so the dialog shows whatever message the most recent callback set.
    dialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
    dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    
    props = friendProps = new JSONObject();
    trackPageView("Invite Facebook Friends");

  }

  @Override
  protected void onResume() {
    super.onResume();
    
    // The lists are made and loaded on the first resume only, so a resume after a pause keeps
    // the rows and the friends checked on them.
    if (selectedFriends != null)
      return;
    fbFriends = new ArrayList<FBFriendData>();
    fbFriendsOnMogl = new ArrayList<FBFriendData>();
    selectedFriends = new ArrayList<String>();
	
    loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.loading);    
    // Starts the chain: this task fills the on-app list and then starts the invite-list task
    // itself.
    new AddFBFriendOnMoglAsyncTask().execute();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  public void onDestroy() {
    super.onDestroy();
    etSearch.removeTextChangedListener(filterTextWatcher);
  }

  /**
   * Rebuilds the invite section from the current fbFriends, which holds either the full list or a
   * filter result. doInBackground does nothing, so all the work runs on the UI thread, with
   * onPreExecute followed by onPostExecute.
   */
  public class AddFBFriendAsyncTask extends AsyncTask<Void, Void, Void> {
	@Override
	protected void onPostExecute(Void result) {
	  super.onPostExecute(result);

	  // A new adapter is made on each run, over whatever list fbFriends holds now. Its getCount
	  // reads fbFriends, so it matches the rows added below.
	  fbFriendAdapter = new FBFriendAdapter(InviteFacebookActivity.this, R.layout.fb_friend_list_row, fbFriends, false);
	  	  
	  if (fbFriendAdapter.getCount() > 0) {	    
	    for (int i=0; i < fbFriends.size(); i++) {
	      // getView is called with no recycled view, so every row is freshly inflated.
	      llFbFriends.addView(fbFriendAdapter.getView(i, null, null));
	    }
	    
	    // The invite button goes after the rows. Its top margin is 10 density-independent pixels
	    // converted to pixels, for example 20 pixels at a density of 2.0.
	    MoglFontButton btnInvite = (MoglFontButton) getLayoutInflater().inflate(R.layout.invite_button_green_large, null);
	    LayoutParams btnParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    btnParams.setMargins(0, (int)(10*getResources().getDisplayMetrics().density), 0, 0);
	    btnInvite.setLayoutParams(btnParams);
          btnInvite.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {		    
		  sendRequestDialog();
		}
	  });

	    llFbFriends.addView(btnInvite);
        
	  } else {
	    MoglFontTextView noResults = new MoglFontTextView(context);
	    noResults.setLayoutParams(noResultsParams);
	    noResults.setText("You don't appear to have any Facebook friends that aren't on Mogl yet!");
        
	    llFbFriends.addView(noResults);
	  }
      
	  tvFbFriendsLoading.setVisibility(View.GONE);
      
	}

	@Override
	protected void onPreExecute() {
      super.onPreExecute();

      llFbFriends.removeAllViews();

      // Counts the current list, so after filtering the heading shows the number of matches: "1
      // Facebook Friend" for one, "0 Facebook Friends" for none.
      tvNumFbFriends.setText(fbFriends.size() + " Facebook Friend" + (fbFriends.size()==1? "" : "s"));
	}

	@Override
	protected Void doInBackground(Void... params) {

	  return null;
	}
  }
  
  /**
   * Runs once per activity, from the first onResume, and fills fbFriends before the invite-list
   * task reads it.
   */
  public class AddFBFriendOnMoglAsyncTask extends AsyncTask<Void, Void, Void> {
	@Override
	protected void onPostExecute(Void result) {
	  super.onPostExecute(result);

	  if (fbFriendsOnMogl.size() > 0) {
	    for (int i=0; i < fbFriendsOnMogl.size(); i++) {
	      // Loops on fbFriendsOnMogl.size() directly; this adapter's getCount returns
	      // fbFriends.size() instead.
	      llFbFriendsOnMogl.addView(fbFriendOnMoglAdapter.getView(i, null, null));
	    }
	  } else {
	    MoglFontTextView noResults = new MoglFontTextView(context);
	    noResults.setLayoutParams(noResultsParams);
	    noResults.setText("You don't have any Facebook friends on Mogl yet!");
        
	    llFbFriendsOnMogl.addView(noResults);
	  }
      
	  tvFbFriendsOnMoglLoading.setVisibility(View.GONE);
	  tvNumFbFriendsOnMogl.setText(fbFriendsOnMogl.size() + " Facebook Friend" + (fbFriendsOnMogl.size()==1? "" : "s") + " on Mogl");
	  // At this point the full list and fbFriends are the same object. A later non-empty filter
	  // replaces fbFriends with a new list, but this reference keeps pointing at the unfiltered
	  // one.
	  fbFriendsFullList = fbFriends;
	  // Started only now, after doInBackground has finished filling fbFriends.
	  new AddFBFriendAsyncTask().execute();
	}

	@Override
	protected void onPreExecute() {
      super.onPreExecute();

      // Created before the search runs, so it wraps the same list object that doInBackground later
      // fills.
      fbFriendOnMoglAdapter = new FBFriendAdapter(InviteFacebookActivity.this, R.layout.fb_friend_list_row, fbFriendsOnMogl, true);
      
      llFbFriendsOnMogl.removeAllViews();
	}

	@Override
	protected Void doInBackground(Void... params) {
	  // The signed-in account's friends; the server names those on the app by their Facebook id.
	  for (FacebookService.Friend f : FacebookService.getFriends()) {
	    // Makes one server search per friend, one after another on the background thread, so n
	    // friends cost n requests. A null response or zero hits puts the friend in the invite
	    // list.
	    RestResponse<RestSearch<RestUser>> r = client.userSearch(Collections.<String, Object>singletonMap("facebookId", f.id));
	    (r != null && r.response != null && r.response.hits > 0 ? fbFriendsOnMogl : fbFriends).add(new FBFriendData(f.id, f.name, f.photoUrl));
	  }
	  return null;
	}
  }
  
  /**
   * Builds rows for either list, with friendsOnMogl choosing between an add icon and an invite
   * check mark. The filter it returns reads and replaces the activity's lists, not this adapter's
   * items.
   */
  public class FBFriendAdapter extends ArrayAdapter<FBFriendData> implements Filterable {
    private Context context;
    private int textViewResourceId;
    private Boolean friendsOnMogl;
    
    ArrayList<FBFriendData> filteredList = new ArrayList<FBFriendData>();
    ArrayList<FBFriendData> storedFbFriends = new ArrayList<FBFriendData>();
    
    public FBFriendAdapter(Context context, int textViewResourceId,
        List<FBFriendData> objects, Boolean friendsOnMogl) {
      super(context, textViewResourceId, objects);

      this.context = context;
      this.textViewResourceId = textViewResourceId;
      // Keeps the caller's list object, so rows read the same list the activity holds. The cast
      // needs the list to be an ArrayList.
      storedFbFriends = (ArrayList<FBFriendData>) objects;
      this.friendsOnMogl = friendsOnMogl;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;
      // Rows are indexed into the adapter's own list, while getCount counts fbFriends.
      final FBFriendData friendData = storedFbFriends.get(position);

      final FBFriendViewHolder holder;
      
      if (v == null) {
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = vi.inflate(this.textViewResourceId, null);
          
        holder = new FBFriendViewHolder();

        holder.fbFriendRow = (RelativeLayout) v.findViewById(R.id.fbFriendRow);
        holder.imgFriend = (ImageView) v.findViewById(R.id.imgFriend);
        holder.tvFriendName = (TextView) v.findViewById(R.id.tvFriendName);
        holder.imgInviteCheck = (ImageView) v.findViewById(R.id.imgInviteCheck);
        holder.imgAdd = (ImageView) v.findViewById(R.id.imgAdd);
        
        v.setTag(holder);
      } else { 
        holder = (FBFriendViewHolder) v.getTag();
      }
      
      // Keeps the Facebook id on the name view's tag, where the row click handler reads it back.
      holder.tvFriendName.setTag(friendData.getId().toString());
      
      try {
        // The photo URL is stored on the image view's tag and handed to the download task. A null
        // URL makes toString throw; the exception is caught, so the row is still built, just
        // without a photo.
        holder.imgFriend.setTag(friendData.getPhotoUrl());
      
        DownloadImageAsyncTask imageDownloadTask = new DownloadImageAsyncTask(holder.imgFriend, true);
        imageDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder.imgFriend.getTag().toString());
      } catch (Exception e) {
        e.printStackTrace();
      }
      
      holder.tvFriendName.setText(friendData.getName());
      
      if (friendsOnMogl) {
        holder.imgAdd.setVisibility(View.VISIBLE);
        holder.imgInviteCheck.setVisibility(View.INVISIBLE);
        
        // The request target is the id with an "fb" prefix, so id 123 becomes "fb123". Invites use
        // the same format.
        holder.imgAdd.setTag("fb"+friendData.getId().toString());
        // add friend
        holder.imgAdd.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
              // Reads the tag from the clicked icon at the moment of the click.
              new AddFriendAsyncTask(v.getTag().toString()).execute();
		}
        });

      } else {
        holder.imgAdd.setVisibility(View.INVISIBLE);
        holder.imgInviteCheck.setVisibility(View.VISIBLE);
        
        // check the status of the check box and set the image accordingly
        if (friendData.isChecked()) {
          // The image is set from the stored flag on every rebuild, so a friend checked before
          // filtering shows as checked again when the row comes back.
          holder.imgInviteCheck.setImageResource(R.drawable.invite_contact_checked);
          holder.imgInviteCheck.invalidate();
        } else {
          holder.imgInviteCheck.setImageResource(R.drawable.invite_contact_unchecked);
          holder.imgInviteCheck.invalidate();
        }
      }
      
      // Set on rows of both lists. Each click flips the flag on the shared FBFriendData and keeps
      // selectedFriends in step, using the id from the name view's tag.
      holder.fbFriendRow.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          ImageView check = (ImageView) v.findViewById(R.id.imgInviteCheck);

          // change the value of the check box and set the image
          // accordingly

          if (friendData.isChecked() == true) {
            friendData.setChecked(false);
            // remove(Object) drops only the first matching id. An id is added only when its row
            // goes from unchecked to checked, so each checked friend appears once.
            if (selectedFriends.contains(((TextView) v.findViewById(R.id.tvFriendName)).getTag().toString())) {
              selectedFriends.remove(((TextView) v.findViewById(R.id.tvFriendName)).getTag().toString());
            }
            check.setImageResource(R.drawable.invite_contact_unchecked);
          } else {
            friendData.setChecked(true);
            selectedFriends.add(((TextView) v.findViewById(R.id.tvFriendName)).getTag().toString());
            check.setImageResource(R.drawable.invite_contact_checked);
          }
          check.invalidate();

          notifyDataSetChanged();
        }

      });
      
      return v;
    }
    
    @Override
    public Filter getFilter() {

      Filter filter = new Filter() {
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint,
            FilterResults results) {
          // Runs on the UI thread. Swapping fbFriends and rerunning the task redraws the invite
          // section with the matches, and the task runs on the thread pool executor rather than
          // the default serial one.
          fbFriends = (ArrayList<FBFriendData>) results.values;
          new AddFBFriendAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
          FilterResults results = new FilterResults();
          // This runs on the filter thread and reads only the full list, so each new search term
          // filters the complete set rather than the previous result, and fbFriends changes only in
          // publishResults. An empty term restores every friend.

          if (constraint != null && constraint.length() != 0) {

            List<FBFriendData> filteredList = new ArrayList<FBFriendData>();

            for (FBFriendData friend : fbFriendsFullList) {
              // Case-insensitive prefix match on the whole name: "al" matches a name starting
              // "Alex" but not one starting "Sal".
              if (friend.getName().toUpperCase().startsWith(constraint.toString().toUpperCase()))
                filteredList.add(friend);
            }
            results.values = filteredList;
            results.count = filteredList.size();

          } else {
            results.values = fbFriendsFullList;
            results.count = fbFriendsFullList.size();

          }
          return results;
        }

      };

      return filter;
    }

    @Override
    public int getCount() {
      // Counts the activity's current fbFriends, not the list this adapter was built on.
      return fbFriends.size();
    }
  }
  
  /**
   * Invites through Facebook first, and reports the same ids to the server only when that call
   * returns true.
   */
  private void sendRequestDialog() {
    if (selectedFriends.size() == 0) {
      Toast.makeText(context, "Please select at least 1 friend to invite", Toast.LENGTH_SHORT).show();
    } else if (FacebookService.invite(selectedFriends)) {
      new SendInviteAsyncTask().execute();
    }
  }

  /**
   * Sends the selected ids to the server as one comma-separated value and reports the outcome in
   * the shared dialog.
   */
  public class SendInviteAsyncTask extends ClientTask<RestResults<RestFriendship>> {
    StringBuilder contactsToInvite;

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      
      contactsToInvite = new StringBuilder();
      // This joins the ids, each prefixed with "fb", with commas and no trailing comma. For example,
      // ["1","2","3"] becomes "fb1,fb2,fb3", and an empty selection gives "".
      for (int i = 0; i < selectedFriends.size(); i++) {
        contactsToInvite.append("fb").append(selectedFriends.get(i));
        if (i != selectedFriends.size() - 1) {
          contactsToInvite.append(",");
        }
      }
    }

    @Override
    public void success(RestResults<RestFriendship> response) {
      dialog.setMessage("Invite sent successfully");
    }

    @Override
    public void fail(RestMeta meta) {
      dialog.setMessage("Couldn't send invite");
    }

    @Override
    public RestResponse<RestResults<RestFriendship>> doInBackground() {
      Map<String, Object> inviteParams = new HashMap<String, Object>();
      // The StringBuilder itself is passed as the value, not a String built from it.
      inviteParams.put("invitees", contactsToInvite);

      return client.userInvite(inviteParams);
    }
    
    @Override
    public void always() {
	    super.always();

      // Shown however the call ended, carrying the message that success or fail set.
      dialog.show();
    }

  }
  
  /**
   * Sends a friend request for one on-app friend; userId is the "fb"-prefixed id taken from the
   * add icon's tag.
   */
  public class AddFriendAsyncTask extends ClientTask<RestResults<RestFriendship>> {
    String userId;

    public AddFriendAsyncTask(String userId) {
      this.userId = userId;
    }

    @Override
    public void success(RestResults<RestFriendship> response) {
      dialog.setMessage("Friend Request sent successfully");
        
      HeaderFragment headerFrag;
      
      try {
        // get the instance of the header
        headerFrag = (HeaderFragment) getSupportFragmentManager().findFragmentById(R.id.header);
          
        // put the user ID and friend ID in the properties
        friendProps.put("User ID", headerFrag.getUser().id);   
        // These keys are overwritten on every success, so after several requests only the latest
        // friend is recorded.
        friendProps.put("Friend ID", userId);
          
        // put the request type in the properties
        friendProps.put("Action Type", "Requested");
      } catch (JSONException e) {
        e.printStackTrace();
      }

    }

    @Override
    public void fail(RestMeta meta) {
      dialog.setMessage("Couldn't send Friend Request");
    }

    @Override
    public RestResponse<RestResults<RestFriendship>> doInBackground() {
      Map<String, Object> inviteParams = new HashMap<String, Object>();
      // Uses the same server call as invites, with a single prefixed id as the value.
      inviteParams.put("invitees", userId);
      return client.userInvite(inviteParams);
    }
    
    @Override
    public void always() {
	  super.always();

      dialog.show();
    }

  }  
  
  public TextWatcher filterTextWatcher = new TextWatcher() {

    public void afterTextChanged(Editable s) {
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    // Typing before the invite list's adapter exists throws on the null adapter. The exception is
    // caught and printed, so that early input is not filtered.
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      String filterTerm = s.toString();
      try {
        fbFriendAdapter.getFilter().filter(filterTerm);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };
}
