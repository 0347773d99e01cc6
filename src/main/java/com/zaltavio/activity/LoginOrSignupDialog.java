/*
 * Builds the dialog from a layout with two buttons. Each button opens its screen through open,
 * which sends the launch through the target fragment when one is set and then closes the dialog.
 */
package com.zaltavio.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.zaltavio.R;
import com.zaltavio.activity.donations.ChooseDonationAmount;

/**
 * Asks a user who is not logged in to log in (LoginActivity) or sign up (ChooseDonationAmount,
 * which goes on to SignupActivity). With a target fragment, the log-in result goes back to it.
 */
public class LoginOrSignupDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View v = getActivity().getLayoutInflater().inflate(R.layout.login_or_signup_dialog, null);
		v.findViewById(R.id.btnLogIn).setOnClickListener(view -> open(LoginActivity.class));
		v.findViewById(R.id.btnSignUp).setOnClickListener(view -> open(ChooseDonationAmount.class));
		return new AlertDialog.Builder(getActivity()).setView(v).create();
	}

	private void open(Class<?> screen) {
		Intent intent = new Intent(getActivity(), screen);
		Fragment target = getTargetFragment();
		if (target != null) {
			// Launching from the target makes the target's onActivityResult receive the answer
			// under the request code it set.
			target.startActivityForResult(intent, getTargetRequestCode());
		} else {
			startActivity(intent);
		}
		// Dismissing after the launch keeps the dialog from still showing when the user comes
		// back.
		dismiss();
	}
}
