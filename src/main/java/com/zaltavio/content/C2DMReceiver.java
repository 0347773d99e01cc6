/*
 * Receives the two legacy C2DM broadcasts and routes them by action. A registration result stores
 * or drops the push registration id and starts server-side registration or removal; an incoming
 * message becomes a system notification. The id is kept in the MoglPreferences shared preferences
 * under PushNotificationRegistrationId, and both PushNotificationRegistrationAsyncTask and
 * PushNotificationRemovalAsyncTask read it from there. Messages choose the activity to open from
 * their alert_type extra, and the notification is posted with a synthetic back stack behind that
 * activity.
 */
package com.zaltavio.content;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.zaltavio.R;
import com.zaltavio.activity.MainActivity;
import com.zaltavio.activity.friends.FriendsActivity;
import com.zaltavio.activity.settings.TxAlertLoadingActivity;

/**
 * C2DM receiver to receive device registration and message intents
 * 
 */
public class C2DMReceiver extends BroadcastReceiver {

    /**
     * Tag for the registration log lines only; handleMessage logs under the tag "push" instead.
     */
    private static final String LOG_TAG = "MOGL[C2DM]";
    private static final String MESSAGE_ACTION = "com.google.android.c2dm.intent.RECEIVE";
    private static final String REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";

    /**
     * Any action other than the two C2DM actions is ignored without logging.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(REGISTRATION_ACTION)) {
            handleRegistration(context, intent);

        } else if (intent.getAction().equals(MESSAGE_ACTION)) {
            handleMessage(context, intent);
        }
    }

    /**
     * Handle device registration
     * 
     * @param context
     * @param intent
     */
    private void handleRegistration(final Context context, Intent intent) {
        // Read up front, but used only when neither an error nor an unregistered extra is present.
        String registration = intent.getStringExtra("registration_id");
        // An error extra takes precedence over the other two cases. Each known error code is only
        // logged, and nothing is stored or sent.
        if (intent.getStringExtra("error") != null) {
            Log.d(LOG_TAG, "Registration failed");
            String err = intent.getStringExtra("error");

            if ("SERVICE_NOT_AVAILABLE".equals(err)) {
                Log.d(LOG_TAG, "SERVICE_NOT_AVAILABLE");

            } else if ("ACCOUNT_MISSING".equals(err)) {
                Log.d(LOG_TAG, "ACCOUNT_MISSING");

            } else if ("AUTHENTICATION_FAILED".equals(err)) {
                Log.d(LOG_TAG, "AUTHENTICATION_FAILED");

            } else if ("TOO_MANY_REGISTRATIONS".equals(err)) {
                Log.d(LOG_TAG, "TOO_MANY_REGISTRATIONS");

            } else if ("INVALID_SENDER".equals(err)) {
                Log.d(LOG_TAG, "INVALID_SENDER");

            } else if ("PHONE_REGISTRATION_ERROR".equals(err)) {
                Log.d(LOG_TAG, "PHONE_REGISTRATION_ERROR");
            }

        } else if (intent.getStringExtra("unregistered") != null) {
            Log.d(LOG_TAG, "unregistered");
            // Reads the stored registration id and tells the server to unregister it. The stored
            // id itself is not cleared here.
            new PushNotificationRemovalAsyncTask(context).execute();
            
        } else if (registration != null) {
            // Reached only when there is no error and no unregistered extra.
            Log.d(LOG_TAG, "Received registration key");
            // save device registration key to preferences
            SharedPreferences.Editor editor = context.getSharedPreferences("MoglPreferences", Activity.MODE_PRIVATE).edit();
            editor.putString("PushNotificationRegistrationId", registration);
            // commit() writes synchronously, so the id is on disk before the registration task
            // reads it in its onPreExecute. Without this ordering the task would find no id and
            // send nothing.
            editor.commit();
            // save device registration key to server via api
            new PushNotificationRegistrationAsyncTask(context).execute();
        }
    }

    /**
     * Handle push notification message
     * 
     * @param context
     * @param intent
     */
    private void handleMessage(final Context context, Intent intent) {
        // The payload extra becomes the notification text. targetId is read only for TRANSACTION2
        // alerts.
        String message = intent.getStringExtra("payload");
        String targetId = intent.getStringExtra("alert_targetId");
        String alertType = intent.getStringExtra("alert_type");
        // Default target; any alert_type other than TRANSACTION2 or FRIENDREQUEST keeps
        // MainActivity.
        Class<?> calledActivity = MainActivity.class;
        Log.d("push", "intent.getStringExtra('payload'): " + intent.getStringExtra("payload") + 
                "\nintent.getStringExtra('message'): " + intent.getStringExtra("message") +
                "\nintent.getStringExtra('alert_targetId'): " + intent.getStringExtra("alert_targetId") +
                "\nintent.getStringExtra('alert_type'): " + intent.getStringExtra("alert_type") +
                "\nintent. " + intent.getExtras().toString() );
        
        // Both branches below replace this intent, so calledActivity and resultIntent must change
        // together. This keeps the back stack built for the activity that is actually launched.
        Intent resultIntent = new Intent(context, calledActivity);
        // A message with a null or empty alert_type posts no notification at all.
        if (alertType != null && !alertType.isEmpty()) {
        	
            if (alertType.contentEquals("TRANSACTION2")){
            	
            	Log.d("push","got to transaction, "+targetId);
            	
                calledActivity = TxAlertLoadingActivity.class;
				resultIntent = new Intent(context, calledActivity);
				// targetId must parse as a long. For example, "42" becomes alertId 42L for
				// TxAlertLoadingActivity.
				resultIntent.putExtra("alertId", Long.valueOf(targetId).longValue());
                resultIntent.putExtra("pushNotification", true);

            } else if (alertType.contentEquals("FRIENDREQUEST")){

                calledActivity = FriendsActivity.class;
                resultIntent = new Intent(context, calledActivity);
                resultIntent.putExtra("pushNotification", true);

            }

            // autoCancel removes the notification when tapped. The LED blinks green for 1000 ms on
            // and 3000 ms off, and the default vibration is used.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.icon).setContentTitle("MOGL")
                    .setAutoCancel(true).setLights(Color.GREEN, 1000, 3000).setDefaults(Notification.DEFAULT_VIBRATE).setContentText(message);

            // The stack builder object will contain an artificial back stack for
            // the
            // started Activity.
            // This ensures that navigating backward from the Activity leads out
            // of
            // your application to the Home screen.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            // Adds the back stack for the Intent (but not the Intent itself)
            stackBuilder.addParentStack(calledActivity);
            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent(resultIntent);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
            // extras. A tap therefore always opens the latest alert's target.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
            // notify is called with a fixed id of 0, so each new message replaces the previous
            // notification instead of adding another.
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // mId allows you to update the notification later on.
            mNotificationManager.notify(0, mBuilder.build());
        }

    }
}
