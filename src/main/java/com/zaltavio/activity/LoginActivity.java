/*
 * Runs the sign-in screen, which logs a user in either with an email and password or with a
 * Facebook access token. Each path starts an AsyncTask that calls client.userLogin off the main
 * thread, with the status text and progress bar shown while it runs. On success it starts
 * PushNotificationRegistrationAsyncTask, shows a toast and finishes. On failure it shows a dialog
 * or a toast. onResume closes the screen at once whenever the shared client already holds an
 * access token.
 */
package com.zaltavio.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltavio.R;
import com.zaltavio.activity.profile.ForgotPasswordActivity;
import com.zaltavio.content.PushNotificationRegistrationAsyncTask;
import com.zaltavio.facebook.FacebookService;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends MoglFragmentActivity, so it also gets the shared image fetcher, the custom font pass and
 * the network check that the base class runs on resume.
 */
public class LoginActivity extends MoglFragmentActivity {
    private ProgressBar pbLoginStatus;
    private TextView tvLoginStatus;
    private EditText login_email, login_password;
    /**
     * Holds this activity, so the async tasks, toasts and dialog builder can use it from inside
     * anonymous and inner classes.
     */
    private Context context;
    private Button btnFacebookConnect;
    /**
     * Shared login client; both tasks call it, and onResume and the email task read its stored
     * access token.
     */
    private ExtendedMoglClient client;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_layout);

        // Keeps the soft keyboard closed when the screen opens, until the user taps a field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        context = this;

        tvLoginStatus = (TextView)findViewById(R.id.tvLoginStatus);
        pbLoginStatus = (ProgressBar)findViewById(R.id.pbLoginStatus);

        // The cast throws ClassCastException if MOGLService hands back a client of another type.
        client = (ExtendedMoglClient)MOGLService.getClient();

        btnFacebookConnect = (Button)this.findViewById(R.id.btnFacebookConnect);
        btnFacebookConnect.setText("Login with Facebook");
        btnFacebookConnect.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                       try{
                    	   
                    		Log.d("facebook", "clicked btnFacebookConnect");
                    		// The Facebook token is read at click time and passed as is; any
                    		// exception while starting the task is printed, and the click then
                    		// does nothing more.
                    		new LoginThroughFacebookAsyncTask(FacebookService.getAccessToken()).execute();
                       }
                       catch(Exception e) {
                    	   e.printStackTrace();
                       }
                    }
        });
        login_email =(EditText)findViewById(R.id.login_email);
        // Clears the hint while the field has focus and puts it back on blur, so it behaves like a
        // placeholder.
        login_email.setOnFocusChangeListener(new View.OnFocusChangeListener() {    
            public void onFocusChange(View v, boolean hasFocus) {    
                if(hasFocus){
                    login_email.setHint("");
                }else{
                    login_email.setHint("Email");
                }
            }
        });
        
        login_password =(EditText)findViewById(R.id.login_password);
        login_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {    
            public void onFocusChange(View v, boolean hasFocus) {    
                if(hasFocus){
                    login_password.setHint("");
                }else{
                    login_password.setHint("Password");
                }
            }
        });
        
        
        trackPageView("Login");
    }

    @Override
    public void onResume() {
        super.onResume();
        // A stored token means the user is already logged in, so the screen closes instead of
        // asking again.
        if((client.getAccessToken(context)) != null) {
            this.finish();
        }
    }

    @Override
    public void onPause() {
            super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        
    }

    public void loginClickHandler(View view) {
        TextView email = (TextView)findViewById(R.id.login_email);
        TextView password = (TextView)findViewById(R.id.login_password);

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard first, so it does not cover the progress bar or the dialog that
        // follows.
        imm.hideSoftInputFromWindow(password.getApplicationWindowToken(), 0);
        if(email.getText().length() > 4 && password.getText().length() > 3) {
            // The thread-pool executor lets this login run alongside other AsyncTasks instead of
            // waiting behind them in the default serial queue.
            new LoginAsyncTask(email.getText().toString(), password.getText().toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
        } else {
            showIncorrectLoginDialog();
        }
    }
    /**
     * Email login. Success is not taken from a return value; onPostExecute decides by whether the
     * client holds an access token afterwards.
     */
    private class LoginAsyncTask extends AsyncTask<Void, Void, Void> {

        private String username;
        private String password;

        LoginAsyncTask(String username, String password) {
            this.username = username;
            this.password = password;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            tvLoginStatus.setVisibility(View.VISIBLE);
            pbLoginStatus.setVisibility(View.VISIBLE);
            
        }

        @Override
        protected Void doInBackground(Void... ignore) {
            Map<String, Object> postParams = new HashMap<String, Object>();
            postParams.put("username", username);
            postParams.put("password", password);
            // The return value is ignored; the outcome is read back through
            // client.getAccessToken(context) in onPostExecute.
            client.userLogin(username, password, LoginActivity.this);
            return null;
        }
        @Override
        protected void onPostExecute( Void ignore ) {
            tvLoginStatus.setVisibility(View.GONE);
            pbLoginStatus.setVisibility(View.GONE);
            // A non-null token marks success; null sends the user to the error dialog instead.
            if(client.getAccessToken(context) != null) {
                Log.d("push", "here");
                try {

                    Log.d("push", "token present: " + (client.getAccessToken(context) != null));
                    Log.d("push", "LoginActivity calling new PushNotificationRegistrationAsyncTask(context).execute();");
                    // Errors from push registration are caught, so a failure there still lets the
                    // toast and finish below run.
                    new PushNotificationRegistrationAsyncTask(context).execute();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                Toast.makeText(context, "You are now logged in.", Toast.LENGTH_SHORT).show();
                JSONObject properties = new JSONObject();
                try {
                    properties.put("Authentication Method", "Email");
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // Closing the screen returns the user to whatever was under it on the back stack.
                LoginActivity.this.finish();
            }else if (!LoginActivity.this.isDestroyed()) {
                // A screen destroyed meanwhile, e.g. by a rotation, has no window for the dialog.
                showIncorrectLoginDialog();
            }
        }
    }
    /**
     * Shared by the short-input check and the failed-login path. The builder uses the activity as
     * its context, so a live window is needed to show the dialog.
     */
    public void showIncorrectLoginDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle("Login Incorrect");

        builder.setMessage("Wrong username or password.");

        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Opens the forgot-password screen on top; this screen stays on the back stack beneath it.
     */
    public void showForgotPassword(View view) {
    	 Intent intent = new Intent(this, ForgotPasswordActivity.class);
    	 startActivity(intent);
    }

    /**
     * Facebook login. Unlike the email task it returns the access token from userLogin, and null
     * counts as failure.
     */
    private class LoginThroughFacebookAsyncTask extends AsyncTask<Void, Void, String> {

        private String provider = "FACEBOOK";
        private String token = null;

        public LoginThroughFacebookAsyncTask(String token) {
            // The token gets the "T=" prefix before it is sent; for example, "abc" becomes
            // "T=abc".
            this.token = "T=" + token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            tvLoginStatus.setVisibility(View.VISIBLE);
            pbLoginStatus.setVisibility(View.VISIBLE);

            Log.d("login", "LoginThroughFacebookAsyncTask preExec provider: " + provider);
        }

        @Override
        protected String doInBackground(Void... ignore) {
            return client.userLogin(provider, token, LoginActivity.this);
        }

        @Override
        protected void onPostExecute(String accessToken) {
            Log.d("login", "LoginThroughFacebookAsyncTask accessToken received: " + (accessToken != null));
            if(accessToken != null) {
                JSONObject properties = new JSONObject();
                try {
                    properties.put("Authentication Method", "Facebook");
                } catch (JSONException e) {
                    e.printStackTrace();
                }



                try {

                    Log.d("push", "token present: " + (client.getAccessToken(context) != null));
                    Log.d("push", "LoginThroughFacebookAsyncTask calling new PushNotificationRegistrationAsyncTask(context).execute();");
                    new PushNotificationRegistrationAsyncTask(context).execute();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Result code 20 is set before finish, so an activity that started this one for a
                // result receives it.
                LoginActivity.this.setResult(20);
                LoginActivity.this.finish();
                Toast.makeText(context, "You are now logged in.", Toast.LENGTH_SHORT).show();
            }
            else {
                // Formats the provider name for display: "FACEBOOK" becomes "F" plus "acebook",
                // giving "Facebook".
                Toast.makeText(context, "Couldn't login using " + provider.substring(0,1).toUpperCase() + provider.substring(1).toLowerCase(), Toast.LENGTH_SHORT).show();
                // The progress views are hidden only here, because the success branch closes the
                // screen.
                tvLoginStatus.setVisibility(View.GONE);
                pbLoginStatus.setVisibility(View.GONE);
            }
        }

    }
}
