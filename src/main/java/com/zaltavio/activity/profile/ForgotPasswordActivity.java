/*
 * Sends a password-reset request for the typed email address. A button click checks the input
 * length on the UI thread, then starts ForgotPasswordAsyncTask, whose doInBackground calls
 * userForgotPassword and whose success or fail callback reports the outcome. A true result closes
 * the screen, and a false one leaves it open for another try.
 */
package com.zaltavio.activity.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.zaltavio.R;
import com.zaltavio.activity.MoglFragmentActivity;
import com.zaltavio.api.v2.model.RestMeta;
import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;
import com.zaltavio.util.ClientTask;
import com.zaltavio.widget.MoglFontEditText;

public class ForgotPasswordActivity extends MoglFragmentActivity
{
	private Button btnResetPassword;
	private MoglFontEditText etEmailReset;
	/**
	 * Held so the anonymous listeners and the inner task can build dialogs and toasts against this
	 * activity.
	 */
	private Context context;
	private ExtendedMoglClient client;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_password_layout);

		context = this;
		client = (ExtendedMoglClient)MOGLService.getClient();

		etEmailReset = (MoglFontEditText)findViewById(R.id.etEmailReset);
		btnResetPassword = (Button)findViewById(R.id.btnResetPassword);

		btnResetPassword.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only a length test, not a format test: "a@b" (3 characters) is refused with the
				// dialog, while any 4 characters, such as "abcd", go to the server.
				if (etEmailReset.getText().length() > 3)
				{
					new ForgotPasswordAsyncTask().execute();
				}
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
					builder.setMessage("Please enter an email address")
					.setNegativeButton("OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});
	}

	private class ForgotPasswordAsyncTask extends ClientTask<Boolean>
	{
		@Override
		public void success(Boolean response)
		{
			if (response)
			{
				Toast.makeText(context, "An email with a link to reset your password has been sent.", Toast.LENGTH_SHORT).show();
				finish();
			}
			else
			{
				Toast.makeText(context, "We couldn't find an account with that email address.", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void fail(RestMeta meta)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
			// A null meta means there is no server reply to read, so a fixed message is shown in
			// place of meta.error.
			AlertDialog alert = builder.setTitle("Error Resetting Password").setMessage(meta == null ? "Unable to reach the server, please try again later" : meta.error)
					.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
			           }
			       }).create();
			alert.show();
		}

		@Override
		public RestResponse<Boolean> doInBackground()
		{
			// The email is sent as typed, untrimmed, read from the field at the moment this runs.
			return client.userForgotPassword(etEmailReset.getText().toString());
		}
	}
}
