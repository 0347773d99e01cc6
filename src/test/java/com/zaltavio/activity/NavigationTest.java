/*
 * Drives the app's screens under Robolectric to check navigation: the header fragment's slide menu
 * and alert list, the bottom navigation buttons, what each back press undoes, and how the main
 * screen gets and uses the device location. Small static helpers reach into the header fragment at
 * R.id.header, so every check goes through the same view tree the user sees. Each test sets up a
 * user or a location, opens a screen, acts on its views, then reads the next started activity or
 * the screen's own state. Order matters in several tests, because the slide, panes and lifecycle
 * carry state from one step to the next.
 */
package com.zaltavio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltavio.AppTest;
import com.zaltavio.R;
import com.zaltavio.activity.friends.FriendsActivity;
import com.zaltavio.activity.fundraisers.FundraiserSearchActivity;
import com.zaltavio.activity.profile.ProfileActivity;
import com.zaltavio.activity.settings.CardListActivity;
import com.zaltavio.activity.settings.TxAlertLoadingActivity;
import com.zaltavio.api.v2.model.RestAlert;
import com.zaltavio.api.v2.model.RestBusiness;
import com.zaltavio.content.MoglRegistrationIntentService;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The header's slide menu and alerts (J69, S15), bottom navigation (J70), the back key (J71), location (J79). */
public class NavigationTest extends AppTest {

    /**
     * Every header helper below goes through this lookup, so a screen whose layout lacks the
     * R.id.header fragment gives callers a null fragment.
     */
    private static HeaderFragment header(MoglFragmentActivity screen) {
        return (HeaderFragment) screen.getSupportFragmentManager().findFragmentById(R.id.header);
    }

    private static View logo(MoglFragmentActivity screen) {
        return header(screen).getView().findViewById(R.id.logo);
    }

    private static ListView list(MoglFragmentActivity screen, int id) {
        return header(screen).getView().findViewById(id);
    }

    /**
     * Reduces the next started intent to its component class name, the form every navigation
     * assertion compares against.
     */
    private String started() {
        return nextStarted().getComponent().getClassName();
    }

    /** Taps the first alert row of that type. */
    private static void tapAlert(MoglFragmentActivity screen, String type) {
        ListView alerts = list(screen, R.id.lvHeaderAlerts);
        // A row of that type must exist: the scan has no upper bound and ends only on a match, and
        // the first matching row wins.
        int i = 0;
        while (!((RestAlert) alerts.getItemAtPosition(i)).type.toString().equals(type)) {
            i++;
        }
        // Clicking through the list's shadow runs the item click listener at position i without
        // touching a laid-out child.
        shadowOf(alerts).performItemClick(i);
    }

    @Test
    public void headerSlideShowsTheUserAndAlertsAndDismissesThem() {
        login("alice");
        CardListActivity screen = open(CardListActivity.class, null);
        View header = header(screen).getView();
        // The unseen count is read from the server before the slide opens, so the badge can be
        // compared to it; it must be non-zero or the later drop to 0 would prove nothing.
        int unseen = ok(client.userGet("self")).numAlerts;
        assertTrue(unseen > 0);
        assertEquals(String.valueOf(unseen), ((TextView) header.findViewById(R.id.tvHeaderAlerts)).getText().toString());
        logo(screen).performClick();
        idle();
        assertEquals("open", header(screen).isHeaderOpen());
        // Opening the slide hides the alert arrow and, as the second read of the user shows, marks
        // every alert seen on the server.
        assertEquals(View.GONE, header.findViewById(R.id.rlAlertArrowContainer).getVisibility());
        assertEquals(0, (int) ok(client.userGet("self")).numAlerts);

        ListView options = list(screen, R.id.lvHeaderOptions);
        // Row 0 of the options list shows the signed-in user's name and leads to the profile;
        // choosing it also closes the slide.
        assertEquals("Alice Walker", ((TextView) options.getChildAt(0).findViewById(R.id.tvHeaderOption)).getText().toString());
        shadowOf(options).performItemClick(0);
        assertEquals(ProfileActivity.class.getName(), started());
        assertEquals("closed", header(screen).isHeaderOpen());
        // The alerts list is still reachable after the slide closes, and a friend request alert
        // opens the friends screen.
        tapAlert(screen, "FRIENDREQUEST");
        assertEquals(FriendsActivity.class.getName(), started());
    }

    @Test
    public void headerSlideOpensFundraisersRestaurantsAndFriends() {
        signIn("alice");
        CardListActivity screen = open(CardListActivity.class, null);
        ListView options = list(screen, R.id.lvHeaderOptions);
        // These classes must match rows 1 to 3 of the options list in order; row 0 is the user
        // row, so 3 screens mean 4 rows, as the count check asserts.
        Class<?>[] screens = {FundraiserSearchActivity.class, MainActivity.class, FriendsActivity.class};
        assertEquals(1 + screens.length, options.getAdapter().getCount());
        for (int i = 1; i <= screens.length; i++) {
            // The loop starts at 1 to skip the user row, so for i = 2 the expected class is
            // screens[1], MainActivity; each row view is built fresh from the adapter and passed
            // with position and id both i.
            options.performItemClick(options.getAdapter().getView(i, null, options), i, i);
            assertEquals(screens[i - 1].getName(), started());
        }
    }

    @Test
    public void afterADonationFromATransactionAlertTheSlideCloses() {
        login("dan");
        CardListActivity screen = open(CardListActivity.class, null);
        logo(screen).performClick();
        idle();
        tapAlert(screen, "TRANSACTION2");
        // The alert screen is started for a result, so its intent is kept to hand that result back
        // to the header's screen at the end.
        Intent alert = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(TxAlertLoadingActivity.class.getName(), alert.getComponent().getClassName());
        TxAlertLoadingActivity loading = open(TxAlertLoadingActivity.class, alert);
        Intent donate = shadowOf(loading).getNextStartedActivityForResult().intent;
        // Handing the donation screen's result back with code 205 makes the loading screen finish;
        // the code the loading screen then set is relayed below.
        shadowOf(loading).receiveResult(donate, 205, null);
        assertTrue(loading.isFinishing());
        // the slide, open again meanwhile, closes on the result handed back
        logo(screen).performClick();
        shadowOf(screen).receiveResult(alert, shadowOf(loading).getResultCode(), null);
        assertEquals("closed", header(screen).isHeaderOpen());
    }

    @Test
    public void bottomNavigationOpensEachScreenInPlaceOfTheCurrentOne() {
        int[] buttons = {R.id.btnAll, R.id.btnPicture, R.id.btnVideo, R.id.btnFile, R.id.btnMore};
        String[] screens = {BottomNavFragment.FRIENDS_ACTIVITY, BottomNavFragment.FUNDRAISER_ACTIVITY,
                BottomNavFragment.RESTAURANTS_ACTIVITY, BottomNavFragment.SETTINGS_ACTIVITY, BottomNavFragment.PROFILE_ACTIVITY};
        signIn("alice");
        // Each click finishes the current screen, which is why every pass opens a new profile
        // screen instead of reusing one.
        for (int i = 0; i < buttons.length; i++) {
            ProfileActivity screen = open(ProfileActivity.class, null); // its layout holds the bottom navigation
            screen.findViewById(buttons[i]).performClick();
            assertEquals(screens[i], started());
            assertTrue(screen.isFinishing());
        }
    }

    /** Grants the location permission with the device in San Diego. */
    private void placeDevice() {
        // The permission and the last known GPS fix are both in place before any screen opens, so
        // the screen finds them on start.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(32.7157);
        here.setLongitude(-117.1566);
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    private MainActivity openMain() {
        placeDevice();
        return open(MainActivity.class, null);
    }

    private static void back(Activity screen) {
        screen.onBackPressed();
        // Runs main-looper work due within one second of the key press, so delayed or animated
        // effects have landed before the next assertion.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void backClosesTheSlideThenTheFilterPaneThenTheMapThenLeaves() {
        MainActivity main = openMain();
        View list = main.findViewById(R.id.lvBusinesses);
        // The back presses must come in this order: slide first, then the filter pane, then the
        // expanded map, and only the fourth press finishes the screen.
        logo(main).performClick();
        back(main);
        assertEquals("closed", header(main).isHeaderOpen());
        header(main).getView().findViewById(R.id.imgFilterIcon).performClick();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.filterFragmentHolder) instanceof FilterFragment);
        back(main);
        assertEquals(null, main.getSupportFragmentManager().findFragmentById(R.id.filterFragmentHolder));
        // Tapping the map area pushes the list down, so a positive Y marks the map as expanded;
        // back must return the list to Y 0 with zero tolerance.
        main.findViewById(R.id.mapContents).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(list.getY() > 0);
        back(main);
        assertEquals(0, list.getY(), 0);
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(main.isFinishing());

        // A screen with only the slide needs two presses: one closes the slide, the next finishes
        // the screen.
        CardListActivity other = open(CardListActivity.class, null);
        logo(other).performClick();
        back(other);
        assertEquals("closed", header(other).isHeaderOpen());
        assertFalse(other.isFinishing());
        back(other);
        assertTrue(other.isFinishing());
    }

    @Test
    public void mainFindsPlayServicesAndSearchesWhereTheUserIs() {
        MainActivity main = openMain();
        // Opening the main screen starts the registration service, read here from the
        // application's started services.
        Intent registration = shadowOf((Application) context).getNextStartedService();
        assertEquals(MoglRegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The first GPS request must ask for updates every 10000 ms.
        assertEquals(10000, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        ListView list = main.findViewById(R.id.lvBusinesses);
        // More rows than header views means at least one business was listed for the placed
        // device, and no toast means no location or permission message was shown.
        assertTrue(list.getCount() > list.getHeaderViewsCount());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void afterAVenueMainLocatesTheUserAgainOnEachReturn() {
        placeDevice();
        // A controller instead of the open helper lets the test walk the lifecycle by hand.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity main = screen.get();
        // Position 1 is the first business, since position 0 of the list is a header row.
        main.businessSelected((RestBusiness) ((ListView) main.findViewById(R.id.lvBusinesses)).getItemAtPosition(1));
        Intent venue = shadowOf(main).getNextStartedActivityForResult().intent;
        // The venue result arrives between restart and resume, the order a returning screen sees;
        // after a second full cycle the location client must still be connected.
        screen.pause().stop().restart();
        shadowOf(main).receiveResult(venue, Activity.RESULT_CANCELED, null);
        screen.resume();
        idle();
        screen.pause().stop().restart().resume(); // the user leaves the app and comes back
        idle();
        assertTrue(main.mLocationClient.isConnected());
    }

    @Test
    public void deniedLocationShowsWhyItIsNeeded() {
        // No permission is granted here, and with the rationale flag set, opening the screen must
        // show the denial toast.
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        open(MainActivity.class, null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to provide map / location, permission was denied."));
    }
}
