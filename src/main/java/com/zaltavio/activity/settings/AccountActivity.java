/*
 * Shows the signed-in user's account settings as three ViewFlipper panels, picked by three toggle
 * buttons, and sends edits to the server through ClientTask subclasses. onCreate starts
 * UserInfoAsyncTask. That task fetches the client from MOGLService, stores it in the shared client
 * field, and fills the name and zip fields. The public View handlers saveAccountInfo,
 * changePassword and changeEmail read form fields and start one task each. Those tasks read the
 * client field, so they depend on UserInfoAsyncTask's doInBackground having run first. A
 * successful email or password change opens LoginActivity and finishes this activity.
 */
package com.zaltavio.activity.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.zaltavio.R;
import com.zaltavio.activity.LoginActivity;
import com.zaltavio.activity.MoglFragmentActivity;
import com.zaltavio.api.v2.model.RestMeta;
import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.api.v2.model.RestUser;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;
import com.zaltavio.util.Animations;
import com.zaltavio.util.ClientTask;
import com.zaltavio.widget.MoglFontEditText;

import java.util.HashMap;
import java.util.Map;

public class AccountActivity extends MoglFragmentActivity {

	// Activities context object
	private Context context;
	
	// Progress Dialog for Loading (currently not used)
	private ProgressDialog progressDialog;
	
	// Mogl client object
	private ExtendedMoglClient client;
	
	// Views
	private ViewFlipper viewFlipper;
	/**
	 * Each listener activates its own button and clears the other two, so the activated button
	 * marks the panel being shown.
	 */
	private Button btnToggleAccount, btnToggleEmail, btnTogglePassword;
	MoglFontEditText tvFirstName, tvLastName, tvZipCode;

	// Logged in User
	private RestUser user;
	private String userEmail;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_layout);
        // The form is filled from the userGet result in UserInfoAsyncTask, not from this extra.
        user = (RestUser)this.getIntent().getSerializableExtra("user");
        
        // Activity's context
        context = this;
        
        // Initialize Views
        viewFlipper = (ViewFlipper)findViewById(R.id.view_flipper);
        
        tvFirstName = (MoglFontEditText)findViewById(R.id.signup_fname);
        tvLastName = (MoglFontEditText)findViewById(R.id.signup_lname);
        tvZipCode = (MoglFontEditText)findViewById(R.id.signup_zip);
        
        btnToggleAccount = (Button)findViewById(R.id.btnToggleAccount);
        btnToggleEmail = (Button)findViewById(R.id.btnToggleEmail);
        btnTogglePassword = (Button)findViewById(R.id.btnTogglePassword);        
        
        // Started before any listener is attached; besides loading the form, it sets the client
        // field that the other tasks need.
        new UserInfoAsyncTask().execute();
        
      //Button Listeners
        //---------------------------------------------
        btnToggleAccount.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.setActivated(true);
                btnToggleEmail.setActivated(false);
                btnTogglePassword.setActivated(false);
                // Child indices passed to flipView are 0 for the account button, 1 for email and 2
                // for password.
                flipView(v, 0);
            }
        });

        btnToggleEmail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.setActivated(true);
                btnToggleAccount.setActivated(false);
                btnTogglePassword.setActivated(false);
                flipView(v, 1);
            }
        });

        btnTogglePassword.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.setActivated(true);
                btnToggleAccount.setActivated(false);
                btnToggleEmail.setActivated(false);
                flipView(v, 2);
            }
        });
    	//---------------------------------------------
    	
        // Track page view
        trackPageView("My Account");
    }
	    
	/**
	 * Picks the slide direction by comparing the target index with the shown child. From child 0
	 * to 2, the new panel enters from the left and the old one leaves to the right; from 2 to 0 it
	 * is the reverse. The same index clears both animations, so picking the current panel again
	 * does not animate.
	 */
	public void flipView(View v, Integer viewNumber) {
		if ( viewFlipper.getDisplayedChild() < viewNumber ) {
			viewFlipper.setInAnimation(Animations.inFromLeftAnimation());
			viewFlipper.setOutAnimation(Animations.outToRightAnimation());
        } else if ( viewFlipper.getDisplayedChild() > viewNumber ) {
        	viewFlipper.setInAnimation(Animations.inFromRightAnimation());
			viewFlipper.setOutAnimation(Animations.outToLeftAnimation());
        } else {
        	viewFlipper.setInAnimation(null);
			viewFlipper.setOutAnimation(null);
        }
		// The animations must be set before this call, since ViewFlipper uses whichever in/out
		// animations are current when it switches child.
		viewFlipper.setDisplayedChild(viewNumber);
	}
    
	public void saveAccountInfo(View v) {
		// Only the text length is tested: "12345" starts the save, while "1234" shows the toast
		// instead.
		if (tvZipCode.getText().toString().length() == 5) {
			new SaveAccountInfoAsyncTask (
				tvFirstName.getText().toString(),
				tvLastName.getText().toString(),
				tvZipCode.getText().toString()).execute();
		} else {
			Toast.makeText(getApplicationContext(), "Please enter a 5 digit zip code", Toast.LENGTH_SHORT).show();
		}
	}
	public void changePassword(View v) {
		EditText currentPassword = (EditText)findViewById(R.id.current_password);
		EditText newPassword     = (EditText)findViewById(R.id.new_password);
		EditText confirmPassword = (EditText)findViewById(R.id.confirm_password);

		// A change starts only when the new password is non-empty and equals the confirmation
		// exactly (compareTo gives 0). For example, "abc" against "abd" shows the mismatch dialog,
		// and so does an empty new password.
		if ( newPassword.getText().toString() != null 
			&& newPassword.getText().toString().length() > 0
			&& (newPassword.getText().toString()).compareTo(confirmPassword.getText().toString()) == 0) {
			new ChangePasswordAsyncTask (
					currentPassword.getText().toString(), 
					newPassword.getText().toString()).execute();
		}  else {
			new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).
			setMessage("New password didn't match confirm password. Please try again.")
			.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					dialog.cancel();
				}
			})
			.show();
		}
		// All three fields are cleared in both branches, right after the task is created or the
		// dialog shown, so the user retypes everything.
		currentPassword.setText(null);
		newPassword.setText(null);
		confirmPassword.setText(null);
	}
	
	public void changeEmail(View v) {
		EditText verifyPassword = (EditText)findViewById(R.id.verify_password);
		EditText email     		= (EditText)findViewById(R.id.email);
		
		// There is no local check here: the password and new email go straight into the task, and
		// both fields are cleared as soon as it starts.
		new ChangeEmailAsyncTask ( 
				verifyPassword.getText().toString(), 
				email.getText().toString()).execute();
		verifyPassword.setText(null);
		email.setText(null);
	}
		
	/**
	 * Sends the verifying password and new email through userUpdateSecure. On success it shows a
	 * toast, calls client.setAccessToken with the activity, opens LoginActivity and finishes this
	 * screen.
	 */
	private class ChangeEmailAsyncTask extends ClientTask<RestUser> {

		Map<String, Object> changeEmailParams = new HashMap<String, Object>();

		public ChangeEmailAsyncTask(String verifyPassword, String newEmail) {
			changeEmailParams.put("password", verifyPassword);
            changeEmailParams.put("email", newEmail);
		}
		
		@Override
		public void success(RestUser response) {
			//logout user and send them back to the login screen
			Toast.makeText(context, "Your email has been changed. You will need to login again.", Toast.LENGTH_SHORT).show();
			client.setAccessToken(context);
			Intent i = new Intent(context, LoginActivity.class);
			startActivity(i);
			finish();
		}

		@Override
		public void fail(RestMeta meta) {
			// A null meta gets a plain toast. Otherwise the dialog shows meta.error followed by
			// one "- detail" line per errorDetails entry, in the order keySet returns them.
			if (meta == null) {
				Toast.makeText(context, "Couldn't change email at this time.", Toast.LENGTH_SHORT).show();
				return;
			}
			StringBuilder message = new StringBuilder();
			
			for (String key : meta.errorDetails.keySet()) {
				message.append("- " + meta.errorDetails.get(key));
				message.append("\n");
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
			 builder.setTitle("Error Changing Email")
		       .setMessage(meta.error + "\n" + message)
		       .setNegativeButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       })
		       .show();
		}

		@Override
		public RestResponse<RestUser> doInBackground()
		{
			return client.userUpdateSecure(changeEmailParams);
		}
		
	}
	
	/**
	 * Same flow as ChangeEmailAsyncTask, but it sends the current password under "password" and
	 * the new one under "newPassword".
	 */
	private class ChangePasswordAsyncTask extends ClientTask<RestUser> {

		Map<String, Object> updateParams = new HashMap<String, Object>();

		public ChangePasswordAsyncTask(String currentPassword, String newPassword) {
			updateParams.put("password", currentPassword);
            updateParams.put("newPassword", newPassword);
		}
		
		@Override
		public void success(RestUser response) {
			//logout user and send them back to the login screen
			Toast.makeText(context, "Your password has been changed. You will need to login again.", Toast.LENGTH_SHORT).show();
			client.setAccessToken(context);
			Intent i = new Intent(context, LoginActivity.class);
			startActivity(i);
			finish();
		}

		@Override
		public void fail(RestMeta meta) {
			if (meta == null) {
				Toast.makeText(context, "Couldn't change password at this time.", Toast.LENGTH_SHORT).show();
				return;
			}
			StringBuilder message = new StringBuilder();
			
			for (String key : meta.errorDetails.keySet()) {
				message.append("- " + meta.errorDetails.get(key));
				message.append("\n");
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
			 builder.setTitle("Error Changing Password")
		       .setMessage(meta.error + "\n" + message)
		       .setNegativeButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       })
		       .show();
		}

		@Override
		public RestResponse<RestUser> doInBackground()
		{
			return client.userUpdateSecure(updateParams);
		}
		
	}

	/**
	 * Sends the names and zip through userUpdate rather than userUpdateSecure, with the zip under
	 * the dotted key "address.postalCode". Success and failure each only show a toast, and the
	 * activity stays open.
	 */
	private class SaveAccountInfoAsyncTask extends ClientTask<RestUser> {

		Map<String, Object> updateParams = new HashMap<String, Object>();

		SaveAccountInfoAsyncTask(String fName, String lName, String zipCode) {
			updateParams.put("firstName", fName);
            updateParams.put("lastName",  lName);
            updateParams.put("address.postalCode", zipCode);
		}
		
		@Override
		public void success(RestUser response) {
			Toast.makeText(context, "Profile info updated successfully", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void fail(RestMeta meta) {
			Toast.makeText(context, "Couldn't update Profile info", Toast.LENGTH_SHORT).show();
		}

		@Override
		public RestResponse<RestUser> doInBackground()
		{
			return client.userUpdate(updateParams);
		}
	}
	
	
	/**
	 * Loads the current user with userGet("self") and copies firstname, lastname and
	 * address.postalCode into the form. It then activates the account toggle, matching the
	 * flipper's default first child.
	 */
	public class UserInfoAsyncTask extends ClientTask<RestUser> {
		
		@Override
		public void success(RestUser response) {
			tvFirstName.setText(response.firstname);
			tvLastName.setText(response.lastname);
			tvZipCode.setText(response.address.postalCode);
			
			btnToggleAccount.setActivated(true);			
		}

		@Override
		public void fail(RestMeta meta) {
			Toast.makeText(context, "Couldn't load user data at this time.", Toast.LENGTH_SHORT).show();
		}

		@Override
		public RestResponse<RestUser> doInBackground()
		{
			// Assigns the shared client field that the other three tasks read later.
			client = (ExtendedMoglClient) MOGLService.getClient();
			return client.userGet("self");
		}
	}
}
