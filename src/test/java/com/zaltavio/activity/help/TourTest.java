/*
 * Drives the welcome tour and the using-the-app tour under Robolectric. The tests tap buttons,
 * feed activity results back and fake pager drags, then check which activity started next and
 * whether the tour finishes. Whether the tour leaves for the main screen depends on the login
 * state held by the app's shared client. Each test therefore first has that client read its stored
 * token again.
 */
package com.zaltavio.activity.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltavio.AppTest;
import com.zaltavio.R;
import com.zaltavio.activity.LoginActivity;
import com.zaltavio.activity.MainActivity;
import com.zaltavio.activity.profile.SignupActivity;
import com.zaltavio.activity.settings.SettingsActivity;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The welcome tour and the using-the-app tour. */
public class TourTest extends AppTest {

    /**
     * The app's shared client, refreshed before each test.
     */
    private ExtendedMoglClient app;

    @Before
    public void freshAppClient() {
        // the app's client outlives a test: it takes the (empty) stored token again, as on a fresh start
        app = (ExtendedMoglClient) MOGLService.getClient();
        app.getAccessToken(context);
    }

    /**
     * Class name of the activity an Intent targets; a null Intent throws here.
     */
    private static String started(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void welcomeTourPagesLogInSignUpAndSkip() {
        TourActivity tour = open(TourActivity.class, null);
        ViewPager pager = tour.findViewById(R.id.view_pager);
        // The welcome pager has 3 pages.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Cash out + Help Out", ((TextView) tour.findViewById(R.id.tvTourHeading)).getText());

        tour.findViewById(R.id.btnSignUp).performClick();
        assertEquals(SignupActivity.class.getName(), started(nextStarted()));
        tour.findViewById(R.id.btnLogIn).performClick();
        ShadowActivity.IntentForResult login = shadowOf(tour).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started(login.intent));
        // Log-in is started for a result, with request code 20.
        assertEquals(20, login.requestCode);
        shadowOf(tour).receiveResult(login.intent, Activity.RESULT_CANCELED, null); // backed out
        assertEquals(LoginActivity.class.getName(), started(nextStarted())); // still the last started
        // A cancelled log-in keeps the tour open and starts nothing new.
        assertFalse(tour.isFinishing());
        // A result code of 20, not RESULT_OK, is what sends the tour on to the main screen and
        // finishes it.
        shadowOf(tour).receiveResult(login.intent, 20, null); // as a Facebook log-in ends
        assertEquals(MainActivity.class.getName(), started(nextStarted()));
        assertTrue(tour.isFinishing());

        tour = open(TourActivity.class, null);
        tour.findViewById(R.id.tvSkipTour).performClick();
        Intent skip = nextStarted();
        assertEquals(UsingTheAppTourActivity.class.getName(), started(skip));
        // Skipping starts the second tour in a new task and finishes the welcome tour.
        assertTrue((skip.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(tour.isFinishing());
    }

    @Test
    public void tourLeavesForMainOnceLoggedIn() {
        ActivityController<TourActivity> tour = Robolectric.buildActivity(TourActivity.class).setup();
        // When not logged in, the tour starts nothing on setup.
        assertNull(nextStarted());
        tour.pause();
        // Logs in while the tour is paused; on resume the tour sees the login, starts the main
        // screen and finishes.
        app.userLogin("dan@example.com", "secret44", context); // as signing up does
        tour.resume();
        assertEquals(MainActivity.class.getName(), started(nextStarted()));
        assertTrue(tour.get().isFinishing());
    }

    @Test
    public void tourFromSettingsStaysWhenLoggedIn() {
        signIn("dan");
        SettingsActivity settings = open(SettingsActivity.class, null);
        ((ViewGroup) settings.findViewById(R.id.llHelp)).getChildAt(2).performClick();
        TourActivity tour = open(TourActivity.class, nextStarted());
        assertNull(nextStarted());
        assertFalse(tour.isFinishing());
        // When reached from Settings while logged in, the tour does not redirect. Its log-in
        // button is INVISIBLE, which keeps its space in the layout, not GONE.
        assertEquals(View.INVISIBLE, tour.findViewById(R.id.btnLogIn).getVisibility());
    }

    @Test
    public void swipingPastTheLastScreenshotOpensMain() {
        UsingTheAppTourActivity tour = open(UsingTheAppTourActivity.class, null);
        ViewPager pager = tour.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        // A drag begun and ended with no movement on the last page only settles there.
        pager.beginFakeDrag(); // settles on the last page
        pager.endFakeDrag();
        assertNull(nextStarted());
        pager.beginFakeDrag(); // and swipes on
        // Dragging left past the last page starts the main screen and finishes the tour.
        pager.fakeDragBy(-50);
        assertEquals(MainActivity.class.getName(), started(nextStarted()));
        assertTrue(tour.isFinishing());
    }
}
