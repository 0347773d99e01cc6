/*
 * Follows a transaction alert through donating its cash back, sharing the donation on Facebook,
 * the donation summary, the metro hunger tracker with its leaderboards, and the tour reached from
 * the end of signup. Most tests begin with alert(), which logs in, opens the alert loading screen
 * and returns the intent that screen starts, so the donate screen opens exactly as the alert would
 * open it. Expected figures that depend on seed data are read back through client instead of being
 * fixed. Some tests reset the server to make the screen's next request fail.
 */
package com.zaltavio.activity.donations;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltavio.AppTest;
import com.zaltavio.R;
import com.zaltavio.activity.MainActivity;
import com.zaltavio.activity.friends.FriendsActivity;
import com.zaltavio.activity.profile.ProfileActivity;
import com.zaltavio.activity.profile.SignupFinishedActivity;
import com.zaltavio.activity.settings.TxAlertLoadingActivity;
import com.zaltavio.api.v2.model.RestMetroSummary;
import com.zaltavio.api.v2.model.RestUserDonation;
import com.zaltavio.api.v2.model.RestUserTxSummary;
import com.zaltavio.facebook.FacebookService;

import java.text.NumberFormat;
import java.time.YearMonth;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J28–J32 and J39–J41: a transaction alert, donating its cash back, sharing, the hunger tracker and tour. */
public class DonationsTest extends AppTest {

    private static String text(Activity a, int id) {
        // The text is not trimmed, so assertions must match its whitespace exactly.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String money(double d) {
        // Uses the default locale's currency format, so the expected strings follow the JVM locale
        // rather than a fixed symbol.
        return NumberFormat.getCurrencyInstance().format(d);
    }

    /** Logs in; the app's client takes the token up as the screen before would have. */

    /** Dan (no fundraiser) opens the alert of his transaction 3 as a push or the header does. */
    private Intent alert() {
        login("dan");
        // The pushNotification flag marks the open as coming from a push. The loading screen then
        // starts the donate screen, whose intent is returned without being opened.
        open(TxAlertLoadingActivity.class, new Intent().putExtra("alertId", 3L).putExtra("pushNotification", true));
        return nextStarted();
    }

    @Test
    public void transactionAlertPostsTheDonationAndOpensTheDonateScreen() {
        Intent next = alert();
        assertEquals(TransactionDonateSelection.class.getName(), next.getComponent().getClassName());
        assertEquals(3L, next.getLongExtra("alertId", 0));
        // The loading screen hands the donation on as a sticky EventBus event. Removing it here
        // both reads it and keeps it from reaching later tests.
        assertEquals("Luigi's Trattoria", EventBus.getDefault().removeStickyEvent(RestUserDonation.class).transaction.venue.name);

        // An alert id missing from the seed makes the lookup fail, which shows a toast and falls
        // back to the main screen.
        open(TxAlertLoadingActivity.class, new Intent().putExtra("alertId", 99L));
        assertEquals("Couldn't get information from server, please try again later.", ShadowToast.getTextOfLatestToast());
        started(MainActivity.class);
    }

    @Test
    public void youJustEarnedShowsThePaydayMeter() {
        Activity a = open(TransactionDonateSelection.class, alert());
        // The pending payday amount comes from the server, so the expected texts follow the seed.
        double next = ok(client.userSummary("self")).nextPayPeriodAmount;
        assertEquals("$2.25", text(a, R.id.tvTxAlertCashBack));
        assertEquals("@ Luigi's Trattoria", text(a, R.id.tvTxAlertBusiness));
        // Payday is reached at 10, so the text asks for 10 minus the pending amount; with 4.50
        // pending it reads "Earn $5.50 more".
        assertEquals("Earn " + money(10 - next) + " more to get paid!", text(a, R.id.tvTxAlertEarnThisMuchBeforePayday));
        // The meter shows the pending amount as a truncated percent of 10: 4.57 gives (int) 45.7 =
        // 45%.
        assertEquals((int) (next * 10) + "%", text(a, R.id.tvTxAlertThermometer));
    }

    @Test
    public void thePaydayMeterKeepsItsShareOnReturnAndRotation() {
        // Built through a controller rather than open(), so the same activity can be paused,
        // resumed and recreated.
        ActivityController<TransactionDonateSelection> c = Robolectric.buildActivity(TransactionDonateSelection.class, alert()).setup();
        idle();
        View bar = c.get().findViewById(R.id.tvTxAlertThermometer);
        // Integer arithmetic: the parent's width times the truncated percent, divided by 100. A
        // 400-pixel parent at 45% gives 18000 / 100 = 180.
        int width = ((View) bar.getParent()).getWidth() * (int) (ok(client.userSummary("self")).nextPayPeriodAmount * 10) / 100;
        assertEquals(width, bar.getLayoutParams().width);
        // A pause and resume must leave the bar at the same width.
        c.pause().resume();
        idle();
        assertEquals(width, bar.getLayoutParams().width);
        // Recreation builds a new activity instance, so the label is read through c.get() and not
        // from the old views.
        c.recreate();
        idle();
        assertEquals("@ Luigi's Trattoria", text(c.get(), R.id.tvTxAlertBusiness));
    }

    @Test
    public void aFailedSummaryShowsAToast() throws Exception {
        Intent next = alert();
        // Resetting the server ends the session, so the summary request fails once the screen
        // opens.
        server.reset();
        open(TransactionDonateSelection.class, next);
        assertTrue(ShadowToast.showedToast("Couldn't load user summary data"));
    }

    @Test
    public void donatingMealsRecordsThemAndOpensTheShareScreen() {
        Activity a = open(TransactionDonateSelection.class, alert());
        // The donate screen opens at 60%, which it shows as 6 meals.
        assertEquals("60%", text(a, R.id.tvDonatePercent));
        assertEquals("6", text(a, R.id.tvMealsDonated));
        a.findViewById(R.id.btnDonate).performClick();
        idle();
        assertEquals("Donation submitted, Thank You!", ShadowToast.getTextOfLatestToast());
        Intent share = nextStarted();
        assertEquals(DonationShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("6", share.getStringExtra("mealsDonated"));
        assertEquals("1", share.getStringExtra("businessId"));
        assertEquals("Luigi's Trattoria", share.getStringExtra("businessName"));
        // The donation lookup gives what remains of the transaction's cash back: 2.25 less 1.20
        // for the six meals leaves 1.05.
        assertEquals(1.05, ok(client.donateLookup(map("transaction", 3))).cashValue, 0.001);
    }

    @Test
    public void keepingTheCashBackGoesToTheSummary() {
        Activity a = open(TransactionDonateSelection.class, alert());
        ((EditText) a.findViewById(R.id.tvMealsDonated)).setText("0");
        // With zero meals the cash back is kept. The summary opens with "0", and the remaining
        // value stays 2.25.
        a.findViewById(R.id.btnDonate).performClick();
        idle();
        assertEquals("0", started(DonationStatsActivity.class).getStringExtra("mealsDonated"));
        assertEquals(2.25, ok(client.donateLookup(map("transaction", 3))).cashValue, 0.001);
    }

    @Test
    public void aRefusedDonationShowsWhy() {
        Activity a = open(TransactionDonateSelection.class, alert());
        ((EditText) a.findViewById(R.id.tvMealsDonated)).setText("50");
        // Fifty meals are more than the 2.25 left can cover. The server refuses, its reason
        // appears in an alert, and nothing is deducted.
        a.findViewById(R.id.btnDonate).performClick();
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cannot complete donation", shadowOf(d).getTitle().toString());
        // Each reason is one line, starting with "-" and ending with a newline.
        assertEquals("-Only $2.25 of this cash back is left.\n", shadowOf(d).getMessage().toString());
        assertEquals(2.25, ok(client.donateLookup(map("transaction", 3))).cashValue, 0.001);
    }

    @Test
    public void sharePostsTheStoryAndGoesOnToTheSummary() {
        // The token is set through static calls, so it is saved here and restored in finally to
        // keep it from carrying into later tests.
        String token = FacebookService.getAccessToken();
        FacebookService.setAccessToken("fb-test-token");
        try {
            Activity a = open(DonationShareActivity.class, new Intent().putExtra("mealsDonated", "6")
                    .putExtra("businessId", "1").putExtra("businessName", "Luigi's Trattoria"));
            assertEquals("I donated 6 meals just by eating at Luigi's Trattoria. Join me.", text(a, R.id.etTransShareText));
            a.findViewById(R.id.btnShare).performClick();
            List<FacebookService.Post> posts = FacebookService.getPosts();
            // The latest post is the last in the list, since posts from earlier tests may remain.
            FacebookService.Post post = posts.get(posts.size() - 1);
            assertEquals("I donated 6 meals just by eating at Luigi's Trattoria. Join me.", post.message);
            // The photo is sent inline as a base64 JPEG data URL, so only its prefix is checked.
            assertTrue(post.photoUrl.startsWith("data:image/jpeg;base64,"));
            assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
            Intent stats = nextStarted();
            assertEquals(DonationStatsActivity.class.getName(), stats.getComponent().getClassName());
            assertEquals("6", stats.getStringExtra("mealsDonated"));
            // The share screen finishes itself after starting the summary, so back does not return
            // to it.
            assertTrue(a.isFinishing());
        } finally {
            FacebookService.setAccessToken(token);
        }
    }

    @Test
    public void donationSummaryShowsRankAndOpensTheHungerTracker() {
        signIn("dan");
        Activity a = open(DonationStatsActivity.class, new Intent().putExtra("mealsDonated", "6").putExtra("businessId", "1"));
        assertEquals("+ 6", text(a, R.id.tvMealsDonated));
        assertEquals("New York Metro", text(a, R.id.tvMetroName));
        // The place is written as an ordinal inside a sentence.
        assertEquals("You are in 3rd place", text(a, R.id.tvBusinessPlace));
        a.findViewById(R.id.tvMetroName).performClick();
        Intent metro = nextStarted();
        assertEquals(MetroDonationsActivity.class.getName(), metro.getComponent().getClassName());
        // The metro id travels as an int extra; 0 is the default when it is absent.
        assertEquals(1, metro.getIntExtra("metroId", 0));
    }

    @Test
    public void hungerTrackerDrawsMonthsAgainstTheBestOne() {
        signIn("alice");
        Activity a = open(MetroDonationsActivity.class, new Intent().putExtra("metroId", 1));
        assertEquals("New York Metro Hunger Tracker", text(a, R.id.tvMetroName));
        assertBarsAgainstTheBestMonth(a);
        a.findViewById(R.id.btnInviteFriends).performClick();
        started(FriendsActivity.class);
        // Members is picked before opening the full leaderboard, so the intent carries it as
        // contributorType.
        a.findViewById(R.id.btnMembers).performClick();
        a.findViewById(R.id.btnFullLeaderboard).performClick();
        Intent full = nextStarted();
        assertEquals(TopContributorsActivity.class.getName(), full.getComponent().getClassName());
        assertEquals("Members", full.getStringExtra("contributorType"));
    }

    /** Six bars, oldest month first, each as tall against the best of the six as its meals. */
    private void assertBarsAgainstTheBestMonth(Activity a) {
        // Requests the same six months, newest first, which is why the loop below reverses the
        // index.
        List<RestMetroSummary> months = ok(client.metroSummary(1, map("numResults", 6))).results;
        int max = 0;
        for (RestMetroSummary m : months) {
            // The scale below divides by this maximum, so the check needs at least one month with
            // meals.
            max = Math.max(max, m.curMonthMealsDonated);
        }
        ViewGroup bars = a.findViewById(R.id.llMealsDonated);
        assertEquals(6, bars.getChildCount());
        for (int i = 0; i < 6; i++) { // oldest month first
            // 5 - i turns the newest-first results into oldest-first bars, so bar 0 is five months
            // back and bar 5 is this month.
            int meals = months.get(5 - i).curMonthMealsDonated;
            // The best month is drawn 125 high and the others in proportion, with integer
            // division: 30 meals against a best of 70 gives 3750 / 70 = 53.
            assertEquals(125 * meals / max, bars.getChildAt(i).findViewById(R.id.tvThermometer).getLayoutParams().height);
            // Labels use the short month name in the default locale, counted back from the current
            // month.
            assertEquals(YearMonth.now().minusMonths(5 - i).getMonth().getDisplayName(TextStyle.SHORT, Locale.getDefault()),
                    ((TextView) bars.getChildAt(i).findViewById(R.id.tvMealsDonatedMonth)).getText().toString());
        }
    }

    @Test
    public void hungerTrackerScalesSmallerFiguresToTheirOwnBestMonth() throws Exception {
        signIn("alice");
        // A donation on transaction 1 lifts this month above the others, so the first render
        // scales to that larger figure.
        ok(client.donate(map("transaction", 1, "donationValue", 4.5))); // this month becomes the best
        ActivityController<MetroDonationsActivity> c = Robolectric.buildActivity(MetroDonationsActivity.class, new Intent().putExtra("metroId", 1)).setup();
        idle();
        server.reset(); // back to the seed's smaller figures
        signIn("alice");
        // Pausing and resuming brings in the smaller figures. The bars must be rescaled to the new
        // best month, not kept at the old scale.
        c.pause().resume();
        idle();
        assertBarsAgainstTheBestMonth(c.get());
    }

    @Test
    public void topContributorsListsMembersByMeals() {
        signIn("alice");
        // Fetched first so that the row count and the first user's id follow the seed.
        List<RestUserTxSummary> top = ok(client.metroTopUsers(1, map("numResults", 25))).results;
        Activity a = open(TopContributorsActivity.class, new Intent().putExtra("metroId", 1).putExtra("contributorType", "Members"));
        assertEquals("Top Member Contributors", text(a, R.id.tvContributorType));
        ViewGroup rows = a.findViewById(R.id.llTopContributors);
        assertEquals(top.size(), rows.getChildCount());
        rows.getChildAt(0).findViewById(R.id.llCashbackLeaderboardContainer).performClick();
        Intent profile = nextStarted();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile intent carries the user id as a string extra, so the numeric id is converted
        // before comparing.
        assertEquals(String.valueOf(top.get(0).user.id), profile.getStringExtra("userId"));
    }

    @Test
    public void leaderboardsListEachContributorOnceWhenLoadedAgainAndStayQuietWhenLeft() {
        signIn("alice");
        for (String type : new String[] {"Restaurants", "Members"}) {
            // Both contributor types share the same fragment container and row list, so one loop
            // covers both.
            TopContributorsActivity a = open(TopContributorsActivity.class, new Intent().putExtra("metroId", 1).putExtra("contributorType", type));
            Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.frameTopContributors);
            int rows = ((ViewGroup) f.getView().findViewById(R.id.llTopContributors)).getChildCount();
            // After remakeView the fragment's list must hold the same number of rows, so a reload
            // replaces rows instead of adding to them.
            remakeView(f);
            assertEquals(rows, ((ViewGroup) f.getView().findViewById(R.id.llTopContributors)).getChildCount());
        }
        // The shared helper covers leaving the Restaurants board before its answers arrive.
        leaveBeforeTheAnswers(TopContributorsActivity.class, new Intent().putExtra("metroId", 1).putExtra("contributorType", "Restaurants"));
    }

    @Test
    public void hungerTourOpensFromTheSignupEnd() {
        // The signup end screen needs no extras, so it opens with a null intent.
        Activity done = open(SignupFinishedActivity.class, null);
        done.findViewById(R.id.btnBeatingHunger).performClick();
        Intent tour = nextStarted();
        assertEquals(FeedingAmericaTourActivity.class.getName(), tour.getComponent().getClassName());
        Activity a = open(FeedingAmericaTourActivity.class, tour);
        android.support.v4.view.ViewPager pager = a.findViewById(R.id.view_pager);
        // The tour pager holds five pages.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals("Did you know?", text(a, R.id.tvTourHeading));
    }
}
