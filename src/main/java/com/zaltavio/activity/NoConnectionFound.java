/*
 * Shows a notice screen while the device has no active network, opened by the base activity's
 * check. Each resume checks again and finishes once a network exists, and it reports pause and
 * resume to MoglApplication.
 */
package com.zaltavio.activity;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.zaltavio.R;

public class NoConnectionFound extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.no_connection_found_layout);

    }

    @Override
    protected void onResume() {
        super.onResume();
        MoglApplication.activityResumed();
        ConnectivityManager cm = (ConnectivityManager)NoConnectionFound.this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A non-null active network means the connection is back, so the user returns to the
        // previous screen.
        if (cm.getActiveNetworkInfo() != null)
        {this.finish();}
    }

    @Override
    protected void onPause() {
        super.onPause();
        MoglApplication.activityPaused();
    }
}
