package com.zaltavio.content;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gms.gcm.GcmListenerService;
import com.zaltavio.R;
import com.zaltavio.activity.MainActivity;
import com.zaltavio.activity.friends.FriendsActivity;
import com.zaltavio.activity.settings.TxAlertLoadingActivity;

/**
 * Moglspecific implementation of the GcmListenerService
 */
public class MoglGcmListenerService extends GcmListenerService{
    private static final String TAG = "MoglGcmListenerService";

    /**
     * The system creates the service itself, so a public no-argument constructor must exist.
     */
    public MoglGcmListenerService(){

    }
    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        String notificationText = data.getString("payload");
        String targetId = data.getString("alert_targetId");
        String alertType = data.getString("alert_type");

        if (from.startsWith("/topics/")) {
            // message received from some topic.
        }

        /**
         * Show a notification indicating to the user that a message was received.
         */
        handleMessage(alertType,notificationText,targetId);
    }


    /**
     * Same logic as C2DMReceiver.handleMessage. Keep the alert types, extras and notification id
     * in step so both push paths behave the same.
     */
    private void handleMessage(String alertType, String message,String targetId) {

        Class<?> calledActivity = MainActivity.class;

        Intent resultIntent = new Intent(this, calledActivity);


        // No notification is shown when alert_type is missing or empty.
        if (alertType != null && !alertType.isEmpty()) {

            if (alertType.contentEquals("TRANSACTION2")){

                calledActivity = TxAlertLoadingActivity.class;
                resultIntent = new Intent(this, calledActivity);
                // targetId must parse as a long; a missing or non-numeric id throws before
                // anything is posted.
                resultIntent.putExtra("alertId", Long.valueOf(targetId).longValue());
                resultIntent.putExtra("pushNotification", true);

            } else if (alertType.contentEquals("FRIENDREQUEST")){

                calledActivity = FriendsActivity.class;
                resultIntent = new Intent(this, calledActivity);
                resultIntent.putExtra("pushNotification", true);

            }

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.icon).setContentTitle("MOGL")
                    .setAutoCancel(true).setLights(Color.GREEN, 1000, 3000).setDefaults(Notification.DEFAULT_VIBRATE).setContentText(message);

            // The stack builder object will contain an artificial back stack for
            // the
            // started Activity.
            // This ensures that navigating backward from the Activity leads out
            // of
            // your application to the Home screen.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            // Adds the back stack for the Intent (but not the Intent itself)
            stackBuilder.addParentStack(calledActivity);
            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent(resultIntent);
            // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of any earlier pending
            // intent.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
            // Id 0 is the same one C2DMReceiver uses, so a notification from either path replaces
            // the other.
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // mId allows you to update the notification later on.
            mNotificationManager.notify(0, mBuilder.build());


        }

    }
}
