/*
 * Shows the splash layout, then runs a server upgrade check for the installed version name while
 * asking for fine-location permission at the same time. The check's outcome picks the next screen.
 * A "must update" answer opens a blocking dialog that either opens the store listing or closes the
 * splash. A "can update" answer, any other answer, or a failed request waits SPLASH_DISPLAY_TIME
 * and then opens the welcome tour on first run or the main screen afterwards. The "FirstRunV2"
 * flag in the "MoglPreferences" store carries the first-run state between launches, and requestId
 * holds the first id taken from the launch link.
 */
package com.zaltavio.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.zaltavio.R;
import com.zaltavio.activity.help.TourActivity;
import com.zaltavio.api.v2.model.RestDevice;
import com.zaltavio.api.v2.model.RestMeta;
import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.api.v2.model.RestUpgradeAction;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;
import com.zaltavio.util.ClientTask;

import io.fabric.sdk.android.Fabric;

public class SplashActivity extends Activity {

    //splash image display time in millisecond(ex. 1000 = 1sec)
    private static final int SPLASH_DISPLAY_TIME = 3000;

    /**
     * Shared API client, fetched in onCreate before the upgrade task that reads it from
     * doInBackground is started.
     */
    private ExtendedMoglClient client;
    /**
     * Set from the launch URI's "request_ids" parameter just before the main screen opens; it
     * stays null when the parameter is missing or holds only commas.
     */
    private String requestId;
    private String deleteId;

    /**
     * Order matters here: the client must be assigned before the upgrade task starts, because the
     * task's background call reads the field.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting is set up first so failures in the rest of startup are captured.
        Fabric.with(this, new Crashlytics());

        //initialize MOGL-API Client to be used
        client = (ExtendedMoglClient) MOGLService.getClient();
        setContentView(R.layout.splash_layout);

        final SharedPreferences sharedPreferences = getSharedPreferences("MoglPreferences", Context.MODE_PRIVATE);
        String registrationId = sharedPreferences.getString("PushNotificationRegistrationId", null);

        // Passes this activity as the context so the task's result handlers can build dialogs on
        // it.
        ServerUpgradeCheckTask upgradeTask = new ServerUpgradeCheckTask(getVersionName(), SplashActivity.this);
        // Runs on the shared thread pool rather than the default serial executor, so the check is
        // not queued behind other AsyncTasks.
        upgradeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        // Runs without waiting for the upgrade check, so the permission prompt and an upgrade
        // dialog can both appear during the splash.
        checkForLocationPermissions();
    }

    /**
     * Requests fine location only when it is not yet granted and only on API 23 or later; older
     * versions grant it at install, so nothing happens there.
     */
    private void checkForLocationPermissions() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                //Explain to User why they are doing this...
                if (shouldShowRequestPermissionRationale(
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Shown only when shouldShowRequestPermissionRationale is true, which happens
                    // after the user has already denied the permission once; the request still
                    // follows.
                    Toast.makeText(getApplicationContext(),"Unable to provide map / location, permission was denied.  Consider granting this permission if you'd like this functionality.", Toast.LENGTH_LONG).show();
                }
                // onRequestPermissionsResult picks this request out by the same code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MainActivity.REQUEST_LOCATION);
            }

        }

    }

    /**
     * A denial or a cancelled dialog sends the user to the home screen, and a grant needs no
     * action here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MainActivity.REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


                } else {


                    // Starts the launcher's home screen, which moves the app to the background;
                    // this activity is not finished, so its pending delayed navigation can still
                    // run.
                    Intent secondIntent = new Intent(Intent.ACTION_MAIN);
                    secondIntent.addCategory(Intent.CATEGORY_HOME);
                    secondIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(secondIntent);
                }
            }
        }
    }

    /**
     * Paired with the activityPaused call in onPause so MoglApplication is told each time this
     * screen comes to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MoglApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MoglApplication.activityPaused();
    }

    private void getRequestData(String requestId) {
    }

    /**
     * Sends the local version name to the server and acts on the upgrade action it returns;
     * doInBackground does the request and success or fail decides what the user sees next.
     */
    private class ServerUpgradeCheckTask extends ClientTask<RestUpgradeAction> {

        /**
         * Needed by the AlertDialog builder in success; only the two-argument constructor sets it.
         */
        private Context context;
        private String localVersionName = new String();

        public ServerUpgradeCheckTask() {
            super();
        }

        /**
         * Used by onCreate with the installed version name, which can be null if the package
         * lookup fails.
         */
        public ServerUpgradeCheckTask(String localVersionName, Context context) {
            this.localVersionName = localVersionName;
            this.context = context;
        }

        @Override
        public void success(RestUpgradeAction response) {

            // The branch is chosen by the enum constant's declaration position, not its name, so
            // reordering the constants of the upgrade action enum changes which dialog appears.
            int serverResponse  = response.upgradeAction.ordinal();

            // One builder serves both dialog cases; the default case never shows it.
            AlertDialog.Builder updateVersionDialog = new AlertDialog.Builder(
                    context, AlertDialog.THEME_HOLO_LIGHT);
            switch(serverResponse) {
                // Ordinal 1 blocks startup: the dialog cannot be cancelled by back or an outside
                // tap, so the user must choose a button.
                case 1: //must update
                    updateVersionDialog.setTitle("Mogl must update");
                    updateVersionDialog.setMessage("This version is no longer supported and must be updated.");
                    updateVersionDialog.setCancelable(false);
                    // Opening the store does not finish the splash, so returning to the app shows
                    // this screen again without continuing to the main screen.
                    updateVersionDialog.setPositiveButton("OK, I'll update now", new android.content.DialogInterface.OnClickListener() {

                        public void onClick(final DialogInterface updateVersionDialog, int which) {

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=com.zaltavio"));
                            startActivity(intent);
                        }
                    });

                    // Declining closes the splash with RESULT_CANCELED instead of continuing, so
                    // an unsupported version never reaches the main screen.
                    updateVersionDialog.setNegativeButton("Maybe later",
                            new android.content.DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface updateVersionDialog, int which) {
                                    updateVersionDialog.dismiss();
                                    setResult(Activity.RESULT_CANCELED);
                                    finish();
                                }
                            });
                    updateVersionDialog.show();
                    break;

                // Ordinal 2 is optional: declining continues normally, while accepting only opens
                // the store listing.
                case 2: //can update
                    updateVersionDialog.setMessage("An update is available for this version of Mogl.  Update?");
                    updateVersionDialog.setCancelable(false);
                    updateVersionDialog.setPositiveButton("OK, update now", new android.content.DialogInterface.OnClickListener() {

                        public void onClick(final DialogInterface updateVersionDialog, int which) {

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=com.zaltavio"));
                            startActivity(intent);
                        }
                    });

                    updateVersionDialog.setNegativeButton("Maybe later",
                            new android.content.DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface updateVersionDialog, int which) {
                                    updateVersionDialog.dismiss();
                                    // A missing key reads as false, so a fresh install is treated
                                    // as a first run.
                                    Boolean firstRun = getSharedPreferences("MoglPreferences", MODE_PRIVATE).getBoolean("FirstRunV2", false);

                                    if (!firstRun){
                                        SharedPreferences.Editor editor = getSharedPreferences("MoglPreferences", MODE_PRIVATE).edit();
                                        editor.putBoolean("FirstRunV2", true);
                                        // commit writes synchronously, so the flag is stored
                                        // before the tour starts and the next launch goes straight
                                        // to the main screen.
                                        editor.commit();
                                        // The tour opens after SPLASH_DISPLAY_TIME, 3000 ms, and
                                        // the splash is not finished, so leaving the tour comes
                                        // back to it.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // This method will be executed once the timer is over
                                                Intent welcomeTourIntent = new Intent(SplashActivity.this, TourActivity.class);
                                                startActivity(welcomeTourIntent);
                                                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                                            }

                                        }, SPLASH_DISPLAY_TIME);
                                    } else {
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // This method will be executed once the timer is over
                                                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                                                startActivity(intent);
                                                // Finishing here keeps the splash out of the back
                                                // stack; overridePendingTransition must follow
                                                // startActivity or finish for the fade to apply.
                                                finish();
                                                overridePendingTransition(R.anim.fadein, R.anim.fadeout);

                                                // read request ids passed in the launch intent
                                                Uri data = getIntent().getData();

                                                // Reading getIntent after finish still works, since
                                                // finishing does not clear the launch intent.
                                                if (data != null) {
                                                    String request_id_string = data.getQueryParameter("request_ids");
                                                    if (request_id_string != null) {

                                                        // For request_ids=12,34 the split gives ["12","34"]
                                                        // and requestId becomes "12"; for ",," the split
                                                        // gives an empty array, so the length check leaves
                                                        // requestId unchanged.
                                                        String[] request_ids = request_id_string.split(",");
                                                        if (request_ids.length > 0) requestId = request_ids[0];

                                                        Log.i("MOGL", "SplashActivity Request id: " + requestId);

                                                    }
                                                    // Called whenever the launch URI exists, even
                                                    // without the parameter, so requestId may still be
                                                    // null here.
                                                    getRequestData(requestId);
                                                }



                                            }

                                        }, SPLASH_DISPLAY_TIME);
                                    }
                                }
                            });
                    updateVersionDialog.show();
                    break;

                // Any other upgrade action, including ordinal 0, skips the dialogs and follows the
                // same first-run or main-screen path as declining an optional update.
                default:
                    Boolean firstRun = getSharedPreferences("MoglPreferences", MODE_PRIVATE).getBoolean("FirstRunV2", false);


                    if (!firstRun){
                        SharedPreferences.Editor editor = getSharedPreferences("MoglPreferences", MODE_PRIVATE).edit();
                        editor.putBoolean("FirstRunV2", true);
                        // Same synchronous write as in the optional-update path, so the tour is
                        // shown only once.
                        editor.commit();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // This method will be executed once the timer is over
                                Intent welcomeTourIntent = new Intent(SplashActivity.this, TourActivity.class);
                                startActivity(welcomeTourIntent);
                                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                            }

                        }, SPLASH_DISPLAY_TIME);
                    } else {
                        // Same delayed main-screen path as above: after 3000 ms it opens
                        // MainActivity, finishes the splash and takes the first id from the launch
                        // link.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // This method will be executed once the timer is over
                                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                                overridePendingTransition(R.anim.fadein, R.anim.fadeout);

                                // read request ids passed in the launch intent
                                Uri data = getIntent().getData();

                                if (data != null) {
                                    String request_id_string = data.getQueryParameter("request_ids");
                                    if (request_id_string != null) {

                                        String[] request_ids = request_id_string.split(",");
                                        // Keeps only the first comma-separated id; the others are
                                        // dropped.
                                        if (request_ids.length > 0) requestId = request_ids[0];

                                        Log.i("MOGL", "SplashActivity Request id: " + requestId);

                                    }
                                    getRequestData(requestId);
                                }



                            }

                        }, SPLASH_DISPLAY_TIME);
                    }
                    break;
            }

        }

        /**
         * A failed check is handled like the no-upgrade case, so startup goes on when the server
         * cannot be reached or returns an error.
         */
        @Override
        public void fail(RestMeta meta) {

            // Reads the same "FirstRunV2" flag that the success paths set, so a failed check on a
            // first launch still shows the tour once.
            Boolean firstRun = getSharedPreferences("MoglPreferences", MODE_PRIVATE).getBoolean("FirstRunV2", false);


            if (!firstRun){
                SharedPreferences.Editor editor = getSharedPreferences("MoglPreferences", MODE_PRIVATE).edit();
                editor.putBoolean("FirstRunV2", true);
                editor.commit();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // This method will be executed once the timer is over
                        Intent welcomeTourIntent = new Intent(SplashActivity.this, TourActivity.class);
                        startActivity(welcomeTourIntent);
                        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                    }

                }, SPLASH_DISPLAY_TIME);
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // This method will be executed once the timer is over
                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

                        // read request ids passed in the launch intent
                        Uri data = getIntent().getData();

                        if (data != null) {
                            String request_id_string = data.getQueryParameter("request_ids");
                            if (request_id_string != null) {

                                String[] request_ids = request_id_string.split(",");
                                if (request_ids.length > 0) requestId = request_ids[0];

                                Log.i("MOGL", "SplashActivity Request id: " + requestId);

                            }
                            getRequestData(requestId);
                        }



                    }

                }, SPLASH_DISPLAY_TIME);
            }

        }

        /**
         * Runs off the main thread; the result handlers build dialogs and views, so they must not
         * be called from here.
         */
        @Override
        public RestResponse<RestUpgradeAction> doInBackground() {
            return client.getUpgradeCheckResponse(RestDevice.DeviceType.ANDROID, localVersionName);
        }
    }

    /**
     * Returns 0 when the package cannot be found, after logging the lookup error.
     */
    private int getVersionCode() {
        int versionCode = 0;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("PkgMgr name not found", e.getMessage());
        }

        return versionCode;
    }

    /**
     * Returns null when the package lookup fails, and that null becomes the version sent in the
     * upgrade check.
     */
    private String getVersionName() {
        String versionName = null;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("PkgMgr name not found", e.getMessage());
        }

        return versionName;
    }

}
