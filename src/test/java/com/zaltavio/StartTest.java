/*
 * Walks the app from its launch intent the way a user would. Each intent becomes a built activity,
 * the looper runs for three seconds, the visible texts are printed and the screens it started are
 * queued to run next. Permission requests, which have no component, are granted and skipped. The
 * test walks twice with state kept between runs: the first walk ends at TourActivity, the second
 * at MainActivity, and no update dialog may be showing.
 */
package com.zaltavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltavio.activity.MainActivity;
import com.zaltavio.activity.help.TourActivity;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's start command: launches the app from the launcher against the stand-in server and
 * prints each screen it reaches with the texts a user sees. The first run reaches the welcome
 * tour, a later one MainActivity.
 */
public class StartTest extends AppTest {

    @Test
    public void firstRunShowsTheTourALaterRunMain() throws Exception {
        // Prints the server host given as a system property, so the output shows what it ran
        // against.
        System.out.println("API server at " + System.getProperty("api.host"));
        ((ExtendedMoglClient) MOGLService.getClient()).getAccessToken(context); // no one logged in yet
        assertEquals(TourActivity.class, launch("First run"));
        assertEquals(MainActivity.class, launch("Later run"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // the version is up to date
    }

    /** Starts the launcher's screen, then each screen it starts, 3 s each; returns the last one's class. */
    private Class<?> launch(String run) throws Exception {
        System.out.println("\n#### " + run);
        // Queue of intents still to open, seeded with the launcher's intent; screens a screen
        // starts are put in front, so they open before older ones.
        Deque<Intent> started = new ArrayDeque<Intent>();
        started.add(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        Activity screen = null;
        while (!started.isEmpty()) {
            Intent intent = started.poll();
            // An intent with no component is a permission request, not a screen.
            if (intent.getComponent() == null) {
                // the user grants what the system asks for, e.g. the location permission
                String[] asked = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                System.out.println("== (system) " + intent.getAction() + " " + Arrays.toString(asked) + ": granted");
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
                continue;
            }
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            // Advances the clock 3 s, running delayed posts such as a splash timer, so the screen
            // can start the next one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            System.out.println("== " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
            print(screen.getWindow().getDecorView());
            // A showing dialog has its own window, so it is printed separately.
            if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
                print(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
            }
            // the app's started screens come newest first
            for (Intent next; (next = nextStarted()) != null; ) {
                started.addFirst(next);
            }
        }
        // The class of the last screen built, which the test checks.
        return screen.getClass();
    }

    /** Prints the text (or empty field's hint) of each shown TextView, Button and EditText. */
    private static void print(View v) {
        // Skips views that are hidden or clipped out entirely, along with their children.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // An empty field shows its hint, so the hint is printed instead; newlines become
            // spaces to keep one line per text.
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0) {
                System.out.println("   " + s.toString().replace('\n', ' '));
            }
        }
        // The condition tests for ViewGroup first, so plain views end the recursion.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            print(((ViewGroup) v).getChildAt(i));
        }
    }
}
