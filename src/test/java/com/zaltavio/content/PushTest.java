/*
 * Exercises the app's push handling under Robolectric: C2DMReceiver for C2DM registration and
 * messages, and MoglGcmListenerService for GCM messages. Registration outcomes are checked through
 * the MoglPreferences store and the push server's unregister endpoint. Messages are checked by
 * reading notification 0, firing its content intent and inspecting the activity that starts. The
 * registration helper idles the main looper so that background work finishes before the assertions
 * run.
 */
package com.zaltavio.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zaltavio.AppTest;
import com.zaltavio.activity.MainActivity;
import com.zaltavio.activity.friends.FriendsActivity;
import com.zaltavio.activity.settings.TxAlertLoadingActivity;
import com.zaltavio.service.DataService;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Push registration and messages: C2DM (J72, J73) and GCM (J74). */
public class PushTest extends AppTest {

    private SharedPreferences prefs() {
        return context.getSharedPreferences("MoglPreferences", Context.MODE_PRIVATE);
    }

    /**
     * Sends a REGISTRATION broadcast carrying a single extra, either registration_id for a new id
     * or unregistered for a removal, then idles so the server call and the preference writes
     * complete.
     */
    private void registration(String key, String value) {
        new C2DMReceiver().onReceive(context, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra(key, value));
        idle();
    }

    /** The posted notification: shows the text given and, tapped, opens the screen given. */
    private Intent tapped(String text, Class<?> screen) throws Exception {
        // Only notification id 0 is read. In the GCM test the second message's text is found
        // there, so each message replaces the previous one under that id.
        Notification n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals(text, shadowOf(n).getContentText());
        // Sending the PendingIntent launches its activity, which the test then takes from the
        // queue of started intents.
        n.contentIntent.send();
        Intent started = nextStarted();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void c2dmRegistrationAddsTheDeviceAndUnregisteringRemovesIt() throws Exception {
        login("alice");
        registration("registration_id", "c2dm-id-1");
        assertEquals("c2dm-id-1", prefs().getString("PushNotificationRegistrationId", null));
        assertTrue(prefs().getBoolean("PushNotificationRegistrationEnabled", false));

        // The read defaults to true, so the check only passes if the unregister path actually
        // wrote false.
        registration("unregistered", "true");
        assertFalse(prefs().getBoolean("PushNotificationRegistrationEnabled", true));
        // the server no longer knows the device
        assertNull(DataService.getInstance().postJSON(System.getProperty("push.host") + "/api/push/unregister",
                map("deviceToken", "c2dm-id-1")));
    }

    @Test
    public void unregisteringADeviceTheServerDoesNotKnowLeavesPushOffEachTime() {
        // The server never received this id, so every unregister is refused. The flag is set back
        // to true on each pass to show that every refusal still turns push off.
        prefs().edit().putString("PushNotificationRegistrationId", "never-added").commit();
        // Three refused posts are followed by a fourth. If a refusal kept its connection, the
        // final post would find none free.
        for (int i = 0; i < 3; i++) {
            prefs().edit().putBoolean("PushNotificationRegistrationEnabled", true).commit();
            registration("unregistered", "true");
            assertFalse(prefs().getBoolean("PushNotificationRegistrationEnabled", true));
        }
        // refused posts free their connection: the server still answers
        assertNull(DataService.getInstance().postJSON(System.getProperty("push.host") + "/api/push/unregister",
                map("deviceToken", "never-added")));
    }

    @Test
    public void c2dmMessageShowsItsTextAndOpensTheTransactionAlert() throws Exception {
        // alert_targetId arrives as the text 7 and must reach the activity as the long extra
        // alertId. The TRANSACTION2 type routes the tap to TxAlertLoadingActivity.
        new C2DMReceiver().onReceive(context, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("payload", "You earned $1.20 cash back").putExtra("alert_type", "TRANSACTION2")
                .putExtra("alert_targetId", "7"));
        Intent alert = tapped("You earned $1.20 cash back", TxAlertLoadingActivity.class);
        assertEquals(7, alert.getLongExtra("alertId", 0));
        assertTrue(alert.getBooleanExtra("pushNotification", false));
    }

    private void gcm(String type, String text) {
        // message is set next to payload, and only payload's text may appear in the notification.
        Intent message = new Intent().putExtra("from", "developer@service.example").putExtra("payload", text)
                .putExtra("message", "ignored").putExtra("alert_type", type);
        Robolectric.buildService(MoglGcmListenerService.class, message).create().startCommand(0, 1);
    }

    @Test
    public void gcmFriendRequestOpensFriendsAndOtherAlertsTheRestaurants() throws Exception {
        gcm("FRIENDREQUEST", "Bob wants to be friends");
        tapped("Bob wants to be friends", FriendsActivity.class);
        // NEWVENUE, unlike FRIENDREQUEST, opens MainActivity when tapped.
        gcm("NEWVENUE", "A new restaurant near you");
        tapped("A new restaurant near you", MainActivity.class);
    }

    @Test
    public void aMessageWithoutTypeShowsNothing() {
        // An empty alert_type posts nothing, so the notification manager's count stays at 0.
        gcm("", "no type");
        assertEquals(0, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }
}
