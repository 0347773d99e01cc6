/*
 * Drives the token-refresh path under Robolectric. MoglInstanceIdListenerService starts
 * MoglRegistrationIntentService, the test runs that service's handler on the started intent, and
 * then it checks the stored preferences and the push server. idle drains pending main-looper work
 * before the preferences are read.
 */
package com.zaltavio.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zaltavio.AppTest;
import com.zaltavio.service.DataService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Device registration on a token refresh (J75). */
public class MoglRegistrationIntentServiceTest extends AppTest {

    @Test
    public void aTokenRefreshRegistersTheDeviceOnTheServer() throws Exception {
        login("alice");
        // startCommand only records the service start. The test takes the recorded intent from the
        // application's shadow and checks that it targets the registration service.
        Robolectric.buildService(MoglInstanceIdListenerService.class).create().startCommand(0, 1);
        Intent started = shadowOf((Application) context).getNextStartedService();
        assertEquals(MoglRegistrationIntentService.class.getName(), started.getComponent().getClassName());
        // The handler is called directly on the recorded intent so that its work runs
        // synchronously within the test.
        Robolectric.buildService(MoglRegistrationIntentService.class, started).create().get().onHandleIntent(started);
        idle();

        SharedPreferences prefs = context.getSharedPreferences("MoglPreferences", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("PushNotificationRegistrationEnabled", false));
        // The token saved under this key is the one the server is then asked to unregister.
        String token = prefs.getString("PushNotificationRegistrationId", null);
        // the server knows the token: unregistering it answers registered=false
        JSONObject answer = DataService.getInstance().postJSON(System.getProperty("push.host") + "/api/push/unregister",
                map("deviceToken", token));
        assertFalse(answer.getBoolean("registered"));
    }
}
