/*
 * Lets the user edit an invite message and send it to contacts passed in through the arguments
 * bundle. setArguments unpacks the contacts, the user's names and analytics counts into fields.
 * onCreateDialog builds the view, prefills the message with the names and gets the client. Send
 * disables its button and runs SendInviteAsyncTask, which joins the contacts, calls userInvite,
 * shows a result alert, then dismisses the dialog and notifies the host. Cancel dismisses the
 * dialog and notifies the host in the same way. The host activity must implement
 * EditInviteDialogListener.
 */
package com.zaltavio.activity.friends;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;

import com.zaltavio.R;
import com.zaltavio.api.v2.model.RestFriendship;
import com.zaltavio.api.v2.model.RestMeta;
import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.api.v2.model.RestResults;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;
import com.zaltavio.util.ClientTask;
import com.zaltavio.widget.MoglFontEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditInviteDialog extends DialogFragment {

	/**
	 * The attached activity, which is told whenever the dialog closes by Cancel or after a send.
	 */
	private EditInviteDialogListener editInviteDialogListener;
	ArrayList<String> selectedContacts = new ArrayList<String>(); 	
	String userFirstName;
	String userLastName;
	String analyticsMethod;
	int analyticsNumSent;
	int analyticsNumPossible;
	ExtendedMoglClient client;
	Button btnCancel;
	Button btnSend;
	MoglFontEditText etInviteText;
	AlertDialog.Builder confirmDialog;
	AlertDialog dialog;
	/**
	 * Analytics properties, filled only when a send succeeds.
	 */
	JSONObject props;

	public interface EditInviteDialogListener {
		void onEditInviteDialogClosed();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the listener fails here, with the activity named in
			// the message.
			editInviteDialogListener = (EditInviteDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement EditInviteDialogListener");
		}
		
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		// Values are read as soon as the arguments are set; a missing int reads as 0 and a missing
		// string as null, so missing names would prefill the message as "null null thinks...".
		selectedContacts = args.getStringArrayList("contactList");
		userFirstName = args.getString("userFirstName");
		userLastName = args.getString("userLastName");
		analyticsMethod = args.getString("analyticsMethod");
		analyticsNumSent = args.getInt("analyticsNumSent");
		analyticsNumPossible = args.getInt("analyticsNumPossible");		
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		props = new JSONObject();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 0);
		View v = getActivity().getLayoutInflater().inflate(R.layout.invite_edit_dialog, null);
		dialog = builder.create();		
		// Zero spacing lets the inflated layout fill the dialog without the default padding.
		dialog.setView(v, 0, 0, 0, 0);

		btnCancel = (Button) v.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancel does not stop a send already in progress.
				dialog.dismiss();				
				editInviteDialogListener.onEditInviteDialogClosed();
			}
		});
		
		btnSend = (Button) v.findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// One send per dialog: the dialog closes when it finishes.
				v.setEnabled(false);
				new SendInviteAsyncTask().execute();
			}
		});

		etInviteText = (MoglFontEditText) v.findViewById(R.id.etInviteText);
		// Prefilled text the user may edit; whatever the field holds at send time becomes the
		// message.
		etInviteText.setText(userFirstName + " " + userLastName + " thinks you should start earning cash-back when you eat out. Join Mogl.");
		
		// Fetched here so that doInBackground can use it.
		client = (ExtendedMoglClient) MOGLService.getClient();
		
		return dialog;
	}

	@Override
    public void onDestroyView()
	{
	  super.onDestroyView();
	}

	/**
	 * Builds the invitee string, sends it off the UI thread, reports the result in an alert, then
	 * always closes this dialog. The alert is built on the dialog's context, which stays valid when
	 * Cancel has already detached this fragment from its activity.
	 */
	public class SendInviteAsyncTask extends ClientTask<RestResults<RestFriendship>>{
		StringBuilder contactsToInvite;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			//build the string for sending the contacts
			contactsToInvite = new StringBuilder();
			for (int i = 0; i < selectedContacts.size(); i++) {
				contactsToInvite.append(selectedContacts.get(i));
				if (i != selectedContacts.size() - 1)
		    		contactsToInvite.append(",");
			}
		}

		@Override
		public void success(RestResults<RestFriendship> response) {
				confirmDialog = new AlertDialog.Builder(dialog.getContext(), AlertDialog.THEME_HOLO_LIGHT);
				confirmDialog.setMessage("Invite Sent").
						setPositiveButton("OK", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();						
					}
				}).show();
			
			// Analytics:
			try {
				// A failure to build the properties is only logged and does not affect the alert
				// already shown.
				props.put("Invite Method", analyticsMethod);
				props.put("Invites Sent", analyticsNumSent);
				props.put("Invites Possible", analyticsNumPossible);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void fail(RestMeta meta) {
				confirmDialog = new AlertDialog.Builder(dialog.getContext(), AlertDialog.THEME_HOLO_LIGHT);
				confirmDialog.setMessage("Couldn't send invite. Please check that the phone number or email is valid.").
						setPositiveButton("OK", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();						
					}
				}).show(); 
		}

		@Override
		public RestResponse<RestResults<RestFriendship>> doInBackground() {
			Map<String, Object> inviteParams = new HashMap<String, Object>();
			// The builder itself is passed as the invitees value; the message is read from the
			// field at the moment of sending.
			inviteParams.put("invitees", contactsToInvite);
			inviteParams.put("message", etInviteText.getText().toString());
			
			return client.userInvite(inviteParams);
			
		}
		
		@Override
		public void always() {
			super.always();
			// Closing and notifying here matches the Cancel path, so the host gets the same
			// callback however the dialog ends.
			dialog.dismiss();
			editInviteDialogListener.onEditInviteDialogClosed();
		}

	}
}
