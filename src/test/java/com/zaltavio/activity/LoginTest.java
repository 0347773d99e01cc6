package com.zaltavio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltavio.AppTest;
import com.zaltavio.R;
import com.zaltavio.activity.help.TourActivity;
import com.zaltavio.activity.settings.SettingsActivity;
import com.zaltavio.facebook.FacebookService;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Upgrade check, log in (email, Facebook), log out and the header's session check. */
public class LoginTest extends AppTest {

    @Before
    public void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void signOutOfFacebook() {
        FacebookService.setAccessToken(null);
    }

    /** Opens the splash and returns its update dialog after the splash time has passed. */
    private AlertDialog splash() {
        open(SplashActivity.class, null);
        // The splash acts only after its wait, so the clock is advanced 3 s before the dialog is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void forcedUpdateGoesNoFurther() {
        // With these versions the must-update dialog shows and nothing starts; its positive button
        // opens the market details URI, and 3 s later still nothing more starts.
        server.setVersions("2.0", "2.0");
        AlertDialog dialog = splash();
        assertEquals("Mogl must update", shadowOf(dialog).getTitle());
        assertNull(nextStarted());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.zaltavio", nextStarted().getDataString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(nextStarted());
    }

    @Test
    public void recommendedUpdateMaybeLaterGoesOn() {
        server.setVersions("1.0", "1.1");
        AlertDialog dialog = splash();
        assertEquals("An update is available for this version of Mogl.  Update?", shadowOf(dialog).getMessage());
        // Choosing the negative button goes on past the splash, and the tour starts.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(TourActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** Types the credentials into the log-in screen and logs in. */
    private LoginActivity logIn(String email, String password) {
        LoginActivity login = open(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        // The handler is called directly with a null view.
        login.loginClickHandler(null);
        idle();
        return login;
    }

    @Test
    public void logInWithEmailStoresTheTokenAndRegistersPush() {
        // A stored registration id lets log-in enable push registration, which the last assertion
        // reads.
        context.getSharedPreferences("MoglPreferences", 0).edit().putString("PushNotificationRegistrationId", "dev-1").commit();
        LoginActivity login = logIn("bob@example.com", "secret22");
        assertEquals("You are now logged in.", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
        // The test's client reads the token log-in stored, so userGet runs as the logged-in user.
        client.getAccessToken(context);
        assertEquals("Bob", ok(client.userGet("self")).firstname);
        assertTrue(context.getSharedPreferences("MoglPreferences", 0).getBoolean("PushNotificationRegistrationEnabled", false));
    }

    @Test
    public void shortFieldsOrAWrongPasswordShowLoginIncorrect() {
        // The first pair's email is too short and the second has a wrong password; both must give
        // the same dialog and keep the screen open.
        for (String[] typed : new String[][] {{"a@b", "secret22"}, {"bob@example.com", "wrong-one"}}) {
            LoginActivity login = logIn(typed[0], typed[1]);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Login Incorrect", shadowOf(dialog).getTitle());
            assertEquals("Wrong username or password.", shadowOf(dialog).getMessage());
            assertFalse(login.isFinishing());
            // Closes the dialog before the next attempt.
            dialog.dismiss();
        }
    }

    @Test
    public void aLoginThatFailsAfterTheScreenIsGoneShowsNoDialog() {
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) screen.get().findViewById(R.id.login_email)).setText("bob@example.com");
        ((EditText) screen.get().findViewById(R.id.login_password)).setText("wrong-one");
        screen.get().loginClickHandler(null);
        // Destroyed before idle, so the failed result arrives after the screen is gone and must
        // show no dialog.
        screen.pause().stop().destroy(); // the device turned while the login ran
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void logInWithFacebookLogsInTheLinkedUser() {
        LoginActivity login = open(LoginActivity.class, null);
        // An unlinked token gives a toast and keeps the screen; the linked one sets result code 20
        // and finishes.
        FacebookService.setAccessToken("not-linked");
        login.findViewById(R.id.btnFacebookConnect).performClick();
        idle();
        assertEquals("Couldn't login using Facebook", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        FacebookService.setAccessToken("fb-test-token");
        login.findViewById(R.id.btnFacebookConnect).performClick();
        idle();
        assertEquals(20, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());
        client.getAccessToken(context);
        assertEquals("Alice", ok(client.userGet("self")).firstname);
    }

    @Test
    public void logOutClearsTheTokenAndRestartsMain() {
        login("alice");
        SettingsActivity settings = open(SettingsActivity.class, null);
        ViewGroup help = settings.findViewById(R.id.llHelp);
        // Clicks the last row of llHelp, the log-out entry.
        help.getChildAt(help.getChildCount() - 1).performClick();
        assertEquals("You are now logged out", ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isFinishing());
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Exact flags: main restarts as a new task that clears the old ones.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
        assertNull(client.getAccessToken(context));
    }

    /** The header's first row: the user's name when logged in, else "Profile". */
    private static String profileRow(ListView options) {
        // getView with no recycled view builds a fresh row, so it reflects the adapter's current
        // state.
        return ((TextView) options.getAdapter().getView(0, null, options).findViewById(R.id.tvHeaderOption)).getText().toString();
    }

    @Test
    public void headerShowsTheUserAndAnEndedSessionAsksToLogIn() throws Exception {
        login("alice");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        ListView options = screen.get().findViewById(R.id.lvHeaderOptions);
        assertEquals("Alice Walker", profileRow(options));

        // Resetting the server makes the stored token invalid; resuming the screen runs the
        // session check, which clears the token and the name.
        server.reset(); // the token is no longer valid
        screen.pause().resume();
        idle();
        assertNull(client.getAccessToken(context));
        assertEquals("Profile", profileRow(options));

        // Clicking the first row while logged out opens the log-in-or-sign-up dialog, whose log-in
        // button starts LoginActivity.
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
        idle();
        DialogFragment prompt = (DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("loginOrSignupDialog");
        prompt.getDialog().findViewById(R.id.btnLogIn).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
