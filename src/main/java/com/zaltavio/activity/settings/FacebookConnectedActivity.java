/*
 * Shows whether the signed-in account has a Facebook login linked, and turns one button into a
 * link or unlink control. onCreate starts FacebookConnectedAsyncTask, which asks the server for
 * the linked OAuth providers and sets the status text, button label and click listener by whether
 * "FACEBOOK" is among them. The link and unlink tasks share one progress dialog, and each success
 * runs the status check again so the button follows the server's latest answer. The exception is a
 * link started from the friends flow, which instead closes this screen and opens the Facebook
 * invite screen.
 */
package com.zaltavio.activity.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltavio.R;
import com.zaltavio.activity.MoglFragmentActivity;
import com.zaltavio.activity.friends.InviteFacebookActivity;
import com.zaltavio.api.v2.model.RestMeta;
import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.facebook.FacebookService;
import com.zaltavio.service.Constants;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;
import com.zaltavio.util.ClientTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity that tells the user whether they have their Facebook account linked to their MOGL account
 */

public class FacebookConnectedActivity extends MoglFragmentActivity {

	private Context context;
	private ProgressDialog dialog;
	private ExtendedMoglClient client;
	private Boolean isFbConnected = false;
	
	private Button btnFacebookConnect;
	private TextView tvFacebookConnectedStatus;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.facebook_connected_activity);
        context = this;
        client = (ExtendedMoglClient)MOGLService.getClient();
    	// One dialog is created here and reused by both link tasks, each setting its own message
    	// before showing it.
    	dialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
        
        tvFacebookConnectedStatus = (TextView)findViewById(R.id.tvFacebookConnectedStatus);
        btnFacebookConnect = (Button) findViewById(R.id.btnFacebookConnect);
        
        // Find out whether or not the user is already linked to Facebook
        new FacebookConnectedAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	}
    
    /**
     * The AsyncTask to unlink the user's Facebook account
     */
    public class OAuthUnlinkAsyncTask extends ClientTask<Boolean> {
    	
		@Override
		public void success(Boolean response) {
			new FacebookConnectedAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
		@Override
		public void fail(RestMeta meta) {
			Toast.makeText(context, "Couldn't unlink Facebook account", Toast.LENGTH_SHORT).show();
		}

		@Override
		public RestResponse<Boolean> doInBackground() {
			// This provider name is the same string FacebookConnectedAsyncTask looks for in the
			// list of linked providers.
			return client.userOauthUnlink("FACEBOOK");
		}
		
        @Override
        public void always(){
        	super.always();
        	dialog.dismiss();
        }
        
        @Override
		protected void onPreExecute(){
		    super.onPreExecute();
		    dialog.setMessage("Unlinking your Facebook account...");
		    dialog.show();
		}
	}
    
    /**
     * The FACEBOOK AsyncTask to link the user's Facebook account
     */
    public class OAuthLinkAsyncTask extends ClientTask<Boolean> {
    	
    	/**
    	 * The Facebook access token is read by the click handler when the button is pressed, and
    	 * is sent to the server in doInBackground.
    	 */
    	String accessToken;
    	/**
    	 * Constructor that sets the Facebook access token
    	 * @param access_token
    	 */
    	public OAuthLinkAsyncTask(String access_token){
    		this.accessToken = access_token;
    	}
    	
		@Override
		public void success(Boolean response) {
			// Started with request code 200: continue to the Facebook invite screen
			if (getIntent().getExtras() != null && getIntent().getExtras().getInt("requestCode") == Constants.FACEBOOK_CONNECT_THROUGH_FRIENDSACTIVITY){
				// finish() only marks this activity to close; the invite activity still starts,
				// and back from it does not return here.
				finish();
				Intent inviteFacebookIntent = new Intent(context, InviteFacebookActivity.class);
				startActivity(inviteFacebookIntent);
			}
			else{
				// Otherwise the status is fetched again, so the button switches to its Disconnect
				// label and listener.
				new FacebookConnectedAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
		
		@Override
		public void fail(RestMeta meta) {
			Toast.makeText(context, "Couldn't link Facebook account", Toast.LENGTH_SHORT).show();
		}

		@Override
		public RestResponse<Boolean> doInBackground() {
			// The token goes in the "ss" value with a "T=" prefix, alongside the provider name.
			Map<String, Object> oauthParams = new HashMap<String, Object>();
			oauthParams.put("provider", "FACEBOOK");
			oauthParams.put("ss", "T=" + this.accessToken);
			return client.userOauthLink(oauthParams);
		}
		
        @Override
        public void always(){
        	super.always();
        	dialog.dismiss();
        }
        
        @Override
		protected void onPreExecute(){
		    super.onPreExecute();
		    dialog.setMessage("Linking to your Facebook account...");
		    dialog.show();
		}
	}
    
    /**
     * AsyncTask to determine whether or not a FACEBOOK account is currently linked to your MOGL account
     *
     */
    public class FacebookConnectedAsyncTask extends ClientTask<ArrayList<String>>{

    	@Override
		public void success(ArrayList<String> response){
    		// The match is on the exact provider string, so it must equal the value sent when
    		// linking and unlinking.
    		if (response.contains("FACEBOOK")) {
    			
    			isFbConnected = true;
    			tvFacebookConnectedStatus.setText("Currently Connected");
    			btnFacebookConnect.setText("Disconnect from Facebook");

    			// Each status refresh sets a new listener that replaces the previous one, so only
    			// one action is bound to the button at a time.
    			btnFacebookConnect.setOnClickListener(new View.OnClickListener(){
    				public void onClick(View v){
    					new OAuthUnlinkAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    				}
    			});
    		}
    		else{
				tvFacebookConnectedStatus.setText("Currently Not Connected");
				btnFacebookConnect.setText("Connect to Facebook");
				
				// Replaces any earlier unlink listener: the button now links the signed-in Facebook
				// account.
				btnFacebookConnect.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						new OAuthLinkAsyncTask(FacebookService.getAccessToken()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				});
    		}
    	}
    	
		@Override
		public void fail(RestMeta meta) {
			// On failure the button keeps the text and listener from an earlier successful check,
			// if there was one.
			tvFacebookConnectedStatus.setText("Couldn't get Facebook connected status");
		}
		
		@Override
		public RestResponse<ArrayList<String>> doInBackground(){
			return client.listOAuth();
		}
    }
}
