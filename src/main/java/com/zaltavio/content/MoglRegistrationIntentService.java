/*
 * Runs on the IntentService worker thread, so the blocking token call stays off the UI thread. It
 * fetches the push token, saves it, and only then starts the upload task.
 */
package com.zaltavio.content;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.zaltavio.service.Constants;

import java.io.IOException;

/**
 * Registers this device for push: gets the instance-id token, stores it and sends it to the
 * server, as C2DMReceiver does with a C2DM registration id.
 */
public class MoglRegistrationIntentService extends IntentService {

    public MoglRegistrationIntentService() {
        super("MoglRegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = InstanceID.getInstance(this).getToken(Constants.PUSH_NOTIFICATION_SENDER, "GCM");
            // commit() finishes the write before the task's onPreExecute reads the key.
            getSharedPreferences(Constants.PREFERENCES_KEY, Context.MODE_PRIVATE).edit()
                    .putString(Constants.REGISTRATION_ID_KEY, token).commit();
            // The application context outlives this service, which stops once onHandleIntent
            // returns.
            new PushNotificationRegistrationAsyncTask(getApplicationContext()).execute();
        } catch (IOException e) {
            // On failure nothing is stored or sent; this log line is the only trace.
            Log.e("push", "Could not get an instance id token", e);
        }
    }
}
