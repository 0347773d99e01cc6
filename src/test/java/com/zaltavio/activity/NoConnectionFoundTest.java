/*
 * Checks the connectivity broadcast receiver against app visibility: while a screen counts as
 * resumed, losing the active network starts NoConnectionFound, and that screen finishes on resume
 * once a connected network is back. The steps share static visibility state in MoglApplication, so
 * their order matters.
 */
package com.zaltavio.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zaltavio.util.NetworkConnectedReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NoConnectionFoundTest {

    @Test
    public void opensWhenDisconnectedWhileAScreenIsVisibleAndClosesOnceConnected() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks an activity resumed so the receiver treats the app as visible.
        MoglApplication.activityResumed();
        new NetworkConnectedReceiver().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // With the default active network still in place, the broadcast starts nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // A null active network is the disconnected case.
        shadowOf(cm).setActiveNetworkInfo(null);
        new NetworkConnectedReceiver().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(started.getComponent().getClassName().endsWith("NoConnectionFound"));

        ActivityController<NoConnectionFound> controller = Robolectric.buildActivity(NoConnectionFound.class, started).setup();
        assertFalse(controller.get().isFinishing());
        assertTrue(MoglApplication.isActivityVisible());

        // The network changes while the screen is paused, so resume is the step that sees the
        // connection and finishes the screen.
        controller.pause();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        controller.resume();
        assertTrue(controller.get().isFinishing());
    }
}
