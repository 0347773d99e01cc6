/*
 * Checks the active network on each broadcast it receives and, when there is no connected network
 * while an app activity is visible, opens the no-connection screen.
 */
package com.zaltavio.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zaltavio.activity.MoglApplication;
import com.zaltavio.activity.NoConnectionFound;

public class NetworkConnectedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = conMgr.getActiveNetworkInfo();

        // Opens NoConnectionFound when no network is connected, and only while an app activity
        // is visible.
        if ((active == null || !active.isConnected()) && MoglApplication.isActivityVisible()) {

            Intent i = new Intent(context, NoConnectionFound.class);
            // NEW_TASK is needed because a receiver's Context is not an Activity, and starting an
            // activity from such a Context without this flag throws.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }
}
