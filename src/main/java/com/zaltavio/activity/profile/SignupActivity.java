/*
 * Signs a new user up from a form, optionally tied to a Facebook account, then logs that user in
 * and opens the card screen. The Facebook button starts CheckFacebookConnectedAsyncTask: if the
 * server already knows the account, the user goes straight to MainActivity; if not, provider and
 * token are stored in signupParams. The signup button runs SignupAsyncTask, whose success starts
 * LoginAfterSignupAsyncTask, which in turn starts OAuthLinkAsyncTask when those Facebook keys are
 * present. The tasks share the dialog, client, signupParams and props fields of the activity, and
 * client is only set in onResume.
 */
package com.zaltavio.activity.profile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zaltavio.R;
import com.zaltavio.activity.MainActivity;
import com.zaltavio.activity.MoglFragmentActivity;
import com.zaltavio.activity.help.TourActivity;
import com.zaltavio.activity.settings.AddCardActivity;
import com.zaltavio.api.v2.model.RestMeta;
import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.api.v2.model.RestUser;
import com.zaltavio.facebook.FacebookService;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;
import com.zaltavio.util.ClientTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends MoglFragmentActivity {

    private EditText firstName;
    private EditText lastName;
    private EditText zipCode;
    private EditText email;
    private EditText password;
    private EditText refCode;

    /**
     * One progress dialog field is shared by all tasks. The Facebook click and
     * SignupAsyncTask.onPreExecute each replace it, so a later dismiss closes whichever dialog was
     * shown most recently.
     */
    private ProgressDialog dialog;
    /**
     * Assigned in onResume rather than onCreate; the tasks read it on background threads, after
     * onResume has already run.
     */
    private ExtendedMoglClient client;

    private Context context;

    /**
     * Extra fields passed to usersSignup. It holds "provider" and "ss" once a Facebook check found
     * no account, and gets "donatePercent" on every signup attempt.
     */
    private Map<String, Object> signupParams;
    private Button btnFacebookConnect;
    /**
     * Tracking properties filled in across the flow: "User ID" and "Referral Code" on signup
     * success, then "Authentication Method" after login.
     */
    JSONObject props;
    private int donatePercent = 0;
    /**
     * The donation as a fraction of one, derived from donatePercent in onCreate.
     */
    private float donateAmount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.signup_layout);

        try{
            // A missing extra yields 0, so donateAmount becomes 0.0; for example, 25 gives 25 /
            // 100f = 0.25.
            donatePercent = getIntent().getIntExtra("donatePercent", 0);
            donateAmount = donatePercent / 100f;
        }catch(Exception e){
            e.printStackTrace();
        }

        // prevents the soft keyboard from opening automatically
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        context = this;

        btnFacebookConnect = (Button) findViewById(R.id.btnFacebookConnect);
        firstName = (EditText) findViewById(R.id.signup_fname);
        lastName = (EditText) findViewById(R.id.signup_lname);
        zipCode = (EditText) findViewById(R.id.signup_zip);
        email = (EditText) findViewById(R.id.signup_email);
        password = (EditText) findViewById(R.id.signup_password);
        refCode = (EditText) findViewById(R.id.signup_refcode);
        signupParams = new HashMap<String, Object>();

        btnFacebookConnect.setText("Signup with Facebook");
        btnFacebookConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // This dialog stays up until CheckFacebookConnectedAsyncTask.onPostExecute
                    // dismisses it on either branch.
                    dialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
                    dialog.setMessage("Checking Facebook credentials...");
                    dialog.show();
                    new CheckFacebookConnectedAsyncTask(FacebookService.getAccessToken()).execute();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Unable to connect to Facebook",
                            Toast.LENGTH_SHORT).show();
                }

            }
        }); // Facebook button


        props = new JSONObject();

        // tracking this page
        trackPageView("Sign Up");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fetched on every resume. A non-null stored access token means someone is already logged
        // in, so the signup screen closes itself.
        client = (ExtendedMoglClient) MOGLService.getClient();

        String accessToken = client.getAccessToken(context);
        if(accessToken != null) {
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //======================= FACEBOOK CODE // TO DO ======================//
    } // onActivityResult // to do

    /**
     * Hides the keyboard through refCode's window token, which belongs to the same window as the
     * other fields, then runs the signup on the thread pool.
     */
    public void signupClickHandler(View view) {

        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(refCode.getApplicationWindowToken(), 0);
        new SignupAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    public void startTour(View view){
        Intent intent = new Intent(this, TourActivity.class);
        this.startActivity(intent);
    }

    //========== CheckFacebookConnectedAsyncTask ===================================================
    private class CheckFacebookConnectedAsyncTask extends AsyncTask<Void, Void, String> {

        private String provider = "FACEBOOK";
        private String token = null;

        public CheckFacebookConnectedAsyncTask(String token) {
            // The "T=" prefix stays on the token: the same prefixed string is later stored as "ss"
            // and sent to the OAuth link.
            this.token = "T=" + token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * userLogin receives the provider name and the prefixed token in the slots that
         * LoginAfterSignupAsyncTask fills with email and password.
         */
        @Override
        protected String doInBackground(Void... params) {
            // check credentials with server; to be returned with a MOGL access token
            return client.userLogin(this.provider, this.token, SignupActivity.this);
        }

        @Override
        protected void onPostExecute(String accessToken) {
            // if user is already signed up, log them in
            if (accessToken != null) {
                // MainActivity starts first and finish() follows, so pressing back does not return
                // to this form.
                Intent intent = new Intent(context, MainActivity.class);
                startActivity(intent);
                Toast.makeText(context,
                        "There is already a Mogl account associated with this Facebook info. You are now logged in.",
                        Toast.LENGTH_LONG).show();

                // A failure to dismiss is only logged, so finish() still runs.
                try{
                    dialog.dismiss();
                }catch(Exception e){
                    e.printStackTrace();
                }
                finish();
            } else {
                // new to us: the form's sign-up links this Facebook account
                signupParams.put("provider", provider);
                // These two keys are what LoginAfterSignupAsyncTask checks later. They stay in the
                // map for the life of the activity, so a later form signup sends them again.
                signupParams.put("ss", token);
                dialog.dismiss();
            }
        }
    }

    //========== LoginAfterSignupAsyncTask =========================================================
    private class LoginAfterSignupAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Written on the background thread and read in onPostExecute; null means the login failed.
         */
        private String token;

        @Override
        protected Void doInBackground(Void... params) {
            // The login result (null when it failed) is checked in onPostExecute.
            token = client.userLogin(email.getText().toString(), password.getText().toString(), SignupActivity.this);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A failed login leaves the new account signed out, so the card screen does not open.
            if (token == null) {
                dialog.dismiss();
                Toast.makeText(context, "Couldn't log in, please log in with your new account", Toast.LENGTH_SHORT).show();
                return;
            }
            // Both keys exist only when a Facebook check found no existing account.
            if (signupParams.containsKey("provider") && signupParams.containsKey("ss")) {
                // new signup with Facebook oauth credentials
                new OAuthLinkAsyncTask(signupParams.get("provider").toString(),
                        signupParams.get("ss").toString()).executeOnExecutor(THREAD_POOL_EXECUTOR, (Void[]) null);
                try {
                    // The tracking property distinguishes Facebook from email signups; a JSON
                    // failure is only logged and does not stop the flow.
                    props.put("Authentication Method", "Facebook");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // regular email-based signup
                try {
                    props.put("Authentication Method", "Email");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The card screen opens with a skip option, and this activity is not finished here.
            Intent intent = new Intent(SignupActivity.this, AddCardActivity.class);
            intent.putExtra("showSkip", true);
            startActivity(intent);

            // This closes the progress dialog that SignupAsyncTask.onPreExecute opened, which
            // stayed shown through the whole login.
            dialog.dismiss();

        }
    }

    //========== OAuthLinkAsyncTask ================================================================
    private class OAuthLinkAsyncTask extends ClientTask<Boolean> {
        String provider;
        String token;

        /**
         * Receives the provider and the prefixed token exactly as they were stored in
         * signupParams.
         */
        public OAuthLinkAsyncTask(String provider, String token) {
            this.provider = provider;
            this.token = token;
        }

        @Override
        public void always() {
            super.always();
        }

        /**
         * Success and failure both do nothing, so the card screen opens whatever the link result
         * is.
         */
        @Override
        public void success(Boolean result) {
        }

        @Override
        public void fail(RestMeta meta) {
        }

        @Override
        public RestResponse<Boolean> doInBackground() {
            // A fresh map carries only the two OAuth fields, separate from the signup parameters.
            Map<String, Object> oauthParams = new HashMap<String, Object>();
            oauthParams.put("provider", provider);
            oauthParams.put("ss", token);

            return client.userOauthLink(oauthParams);
        }
    }

    //========== SignupAsync =======================================================================
    private class SignupAsyncTask extends ClientTask<RestUser> {

        @Override
        protected void onPreExecute() {
            // Replaces the shared dialog. It stays up through LoginAfterSignupAsyncTask until that
            // task's onPostExecute, or until the OK button of the failure alert.
            dialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
            dialog.setMessage("Loading...");
            dialog.show();
        }

        @Override
        public void success(RestUser result) {
            try {
                props.put("User ID", result.id);
                if (refCode.getText().toString() != null) {
                    props.put("Referral Code", refCode.getText().toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Login is chained to a successful signup using the email and password still in the
            // form.
            new LoginAfterSignupAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

        }

        @Override
        public void fail(RestMeta meta) {
            try {
                StringBuilder message = new StringBuilder();
                // Each error detail value becomes one line and its key is not shown; for example,
                // two entries "A" and "B" give "- A\n- B\n".
                for (String key : meta.errorDetails.keySet()) {
                    message.append("- ");
                    message.append(meta.errorDetails.get(key));
                    message.append("\n");
                }
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
                alertDialogBuilder.setTitle("Please correct the following:")
                        .setMessage(message)
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The parameter named dialog shadows the field, so the progress
                                // dialog is reached through SignupActivity.this.
                                dialog.cancel();

                                SignupActivity.this.dialog.dismiss();
                            }
                        }).show();
            }
            catch (Exception e) {
                // Any exception while building the alert, such as a null meta or errorDetails,
                // ends here: the progress dialog closes and a generic toast appears.
                e.printStackTrace();
                dialog.dismiss();
                Toast.makeText(context, "Unable to reach the server, please try again later", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public RestResponse<RestUser> doInBackground() {
            // Put with the same key on each attempt, so a retry overwrites the value instead of
            // adding one.
            signupParams.put("donatePercent", donateAmount);

            return client.usersSignup(firstName.getText().toString(), lastName.getText().toString(), email.getText().toString(),
                            zipCode.getText().toString(), password.getText().toString(), refCode.getText().toString(),
                            signupParams);
        }
    }
}
