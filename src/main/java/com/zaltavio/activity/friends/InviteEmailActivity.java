/*
 * Invites one recipient typed in as an email address or phone number. Each onResume clears the
 * field, fetches the self user again, and re-creates both the send listener and the alert builder
 * it uses for empty input. Send puts the typed text in as the only entry of selectedContacts and
 * opens EditInviteDialog with the user's names and an Email or SMS analytics tag. When that dialog
 * closes, onEditInviteDialogClosed runs onResume again to reset the screen.
 */
package com.zaltavio.activity.friends;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.zaltavio.R;
import com.zaltavio.activity.MoglFragmentActivity;
import com.zaltavio.api.v2.model.RestMeta;
import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.api.v2.model.RestUser;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;
import com.zaltavio.util.ClientTask;

import java.util.ArrayList;

public class InviteEmailActivity extends MoglFragmentActivity implements EditInviteDialog.EditInviteDialogListener {

	Button btnInvite;
	ExtendedMoglClient client;
	/**
	 * Built in onResume after the send listener is set. Clicks only arrive once onResume has
	 * finished, so it exists when the empty-input branch uses it.
	 */
	AlertDialog.Builder dialog;
	EditText etEmailOrPhone;
	private Context context;
	RestUser user;
	String contactInfo;
	private EditInviteDialog editInviteDialog;
	/**
	 * Holds the one entry being sent: each send replaces it, so an entry whose dialog was backed
	 * out of is not sent along with the next one.
	 */
	private ArrayList<String> selectedContacts;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_email_layout);

		context = this;
		client = (ExtendedMoglClient)MOGLService.getClient();
		selectedContacts = new ArrayList<String>();

		etEmailOrPhone = (EditText) findViewById(R.id.etEmailOrPhone);
		btnInvite = (Button)findViewById(R.id.btnSend);
		
		trackPageView("Invite Email Or SMS");
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		etEmailOrPhone.setText("");
		new GetUser().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		btnInvite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Only empty text is rejected; the entry is not checked for being an email or a
				// phone number.
				if (etEmailOrPhone.getText().toString().isEmpty()) {
					dialog.setMessage("Please enter an email address or phone number");
					dialog.show();
				} else{
					selectedContacts.clear();
					selectedContacts.add(etEmailOrPhone.getText().toString());
					
					//Show the edit dialog fragment
					editInviteDialog = new EditInviteDialog();
					Bundle args = new Bundle();
					args.putStringArrayList("contactList", selectedContacts);
					// user is null until GetUser succeeds; the message then starts without a name.
					args.putString("userFirstName", user == null ? "" : user.firstname);
					args.putString("userLastName", user == null ? "" : user.lastname);
					
					// Calculate analytics fields to track
					if (selectedContacts.get(0).contains("@"))
						args.putString("analyticsMethod", "Email");
					else
						args.putString("analyticsMethod", "SMS");
					
					// Any text containing @ is tagged Email and anything else SMS. Both counts are
					// always 1, since the list holds one entry.
					args.putInt("analyticsNumSent", selectedContacts.size());
					args.putInt("analyticsNumPossible", selectedContacts.size());
					editInviteDialog.setArguments(args);
					editInviteDialog.show(getSupportFragmentManager(), "editInviteDialog");
				}
			}
		});

		dialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);

		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
	}
	
	@Override
	public void onEditInviteDialogClosed() {	
		// Clear all checked
		selectedContacts.clear();
		// Calling onResume directly blanks the field, fetches the user again, and rebuilds the
		// send listener and the alert builder.
		onResume();
	}
	

	/**
	 * A failed fetch is ignored, leaving user as it was.
	 */
	private class GetUser extends ClientTask<RestUser> {
		@Override
		public RestResponse<RestUser> doInBackground() {
			return client.userGet("self");
		}

		public void fail(RestMeta meta) {}

		public void success(RestUser result) {
			// Set the user properties
			user = result;
		}
	}

}
