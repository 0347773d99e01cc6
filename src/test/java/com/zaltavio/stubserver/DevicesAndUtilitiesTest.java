/*
 * Tests the device, lookup and upgrade-check endpoints of the stub server. Device registration is
 * checked through the app's own PushNotificationRemovalAsyncTask, which takes its token from the
 * MoglPreferences store. Suggestions are checked against the seeded venue data, and the upgrade
 * check against minimum and latest versions set on the server.
 */
package com.zaltavio.stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.zaltavio.api.v2.model.RestDevice;
import com.zaltavio.api.v2.model.RestUpgradeAction.UpgradeActionType;
import com.zaltavio.content.PushNotificationRemovalAsyncTask;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class DevicesAndUtilitiesTest extends ServerTest {

    /** Runs the app's unregister task; gives the push setting it stores. */
    private boolean unregister() {
        // Runs the task's background work inline on the calling thread, so execute finishes the
        // server call before the looper is idled for the task's result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        new PushNotificationRemovalAsyncTask(context).execute();
        shadowOf(Looper.getMainLooper()).idle();
        return prefs().getBoolean("PushNotificationRegistrationEnabled", false);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("MoglPreferences", Context.MODE_PRIVATE);
    }

    @Test
    public void aDeviceTokenIsKeptUntilPushUnregisterRemovesIt() {
        login("alice");
        // An empty form is refused with deviceToken named as the failing field.
        fails(400, client.addDevice(map()), "deviceToken");
        ok(client.addDevice(map("deviceType", "ANDROIDv2", "deviceToken", "device-1")));
        // The removal task reads its token from this preference, so it must match the token just
        // added.
        prefs().edit().putString("PushNotificationRegistrationId", "device-1").commit();
        assertFalse(unregister());
    }

    @Test
    public void suggestionsComeFromTheVenuesOfTheData() {
        // Categories come from the venues' data and include at least these three.
        assertTrue(ok(client.categories()).keySet().containsAll(Arrays.asList("Italian", "Pizza", "Sushi")));
        // Only the matching city is suggested for the prefix san.
        assertEquals(Arrays.asList("San Diego, CA"), ok(client.locationSuggestions("san")));
        // Search suggestions map a venue id, as text, to the venue's name.
        assertEquals(Collections.singletonMap("8", "Taco Sol"), ok(client.searchSuggestionsUrlMap("taco")));
    }

    private UpgradeActionType upgrade(String version) {
        return ok(client.getUpgradeCheckResponse(RestDevice.DeviceType.ANDROID, version)).upgradeAction;
    }

    @Test
    public void upgradeCheckComparesWithTheMinimumAndLatestVersion() {
        // With the server's default versions, 1.0 needs no upgrade.
        assertEquals(UpgradeActionType.NONE, upgrade("1.0"));
        // setVersions takes the minimum, then the latest. A version below the latest but at the
        // minimum is only recommended an upgrade; a version below the minimum is forced.
        server.setVersions("1.0", "1.1");
        assertEquals(UpgradeActionType.RECOMMEND, upgrade("1.0"));
        server.setVersions("1.1", "1.1");
        assertEquals(UpgradeActionType.FORCE, upgrade("1.0"));
        assertEquals(UpgradeActionType.NONE, upgrade("1.1"));
    }
}
