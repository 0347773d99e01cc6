/*
 * Drives the venue profile, jackpot leaderboard and cash-back schedule screens under Robolectric
 * against the seeded test server, and checks what they show, which intents they start and what
 * they change on the server. Each test opens a screen through profile() or open(), clicks views,
 * and reads the visible text back through the text() helpers. Those helpers flatten a view tree
 * into one "|"-separated string, so one assertion can match several adjacent labels. Tests that
 * write to the server read the result back through client. The one test that shifts the default
 * time zone relies on restoreZone() to put it back.
 */
package com.zaltavio.activity.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltavio.AppTest;
import com.zaltavio.R;

import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Jobs J20–J27: a venue's profile, offers, bookmark, jackpot leaderboard and cash-back schedule. */
public class BusinessTest extends AppTest {
    /**
     * Captured when JUnit builds the test instance, before the test body runs, so restoreZone()
     * can undo the zone that twoActiveRewardsAreBothCurrent sets.
     */
    private final TimeZone zone = TimeZone.getDefault();

    /**
     * Runs after every test because TimeZone.setDefault is process-wide, and a shifted zone would
     * change the current time and month that later tests see.
     */
    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Opens a venue's profile as the list does. */
    private static BusinessProfileActivity profile(String id) {
        // Always passes a distance of 1.6, which is why the profile test expects the text "1.6
        // mi".
        return open(BusinessProfileActivity.class, new Intent().putExtra("businessId", id).putExtra("distance", 1.6f));
    }

    /** The texts a view and its children show, each followed by "|". */
    private static String text(View v) {
        // A group adds no text of its own; it concatenates its children depth-first in child
        // order, so the result follows layout order.
        if (v instanceof ViewGroup) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(text(((ViewGroup) v).getChildAt(i)));
            }
            return sb.toString();
        }
        // A leaf counts only if it is a TextView that is itself VISIBLE and has non-empty text, so
        // empty or hidden labels leave no stray separator. Only the leaf's own visibility is
        // checked, so a visible label inside a gone parent still counts. Example: a row of
        // "Serves:" and "Dinner, Lunch" yields "Serves:|Dinner, Lunch|".
        boolean shown = v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).length() > 0;
        return shown ? ((TextView) v).getText().toString().trim() + "|" : "";
    }

    private static String text(BusinessProfileActivity a, int id) {
        // Unlike text(View), this reads one label directly, without the visibility check or the
        // trailing separator.
        return ((TextView) a.findViewById(id)).getText().toString().trim();
    }

    /** The view of the given id in the given offer row. */
    private static View offer(BusinessProfileActivity a, int row, int id) {
        // Rows are the direct children of the offers holder in display order, so row 0 is the
        // first offer. The id is searched only inside that row, which keeps ids repeated in every
        // row apart.
        return ((ViewGroup) a.findViewById(R.id.ll_offers_holder)).getChildAt(row).findViewById(id);
    }

    @Test
    public void showsTheVenueWithAllItsSections() {
        BusinessProfileActivity a = profile("1");
        // android.R.id.content spans the whole activity layout, so every visible label ends up in
        // one string.
        String shown = text(a.findViewById(android.R.id.content));
        for (String s : new String[] {"Luigi's Trattoria", "120 2nd Ave", "New York, NY 10003", "212-555-0101",
                "http://luigis.example.com", "1.6 mi", "Italian", "Get the tiramisu.", "Serves:|Dinner, Lunch",
                "Ambiance:|Romantic, Classy", "Outdoor seating", "Monday:|11:00 am - 10:00 pm", "Bob", "$100", "$50"}) {
            // Entries such as "Serves:|Dinner, Lunch" also prove that the two labels sit next to
            // each other. The missing string is passed as the failure message.
            assertTrue(s, shown.contains(s));
        }
    }

    @Test
    public void unknownVenueSaysItCouldNotLoad() {
        profile("999");
        // A venue id the seed lacks makes the load fail, and the failure is reported only as this
        // toast.
        assertTrue(ShadowToast.showedToast("Couldn't load business data"));
    }

    @Test
    public void callsDirectsAndOpensWebsiteAndMenu() {
        // Granting CALL_PHONE up front lets the phone button start the call directly.
        // callAsksForThePhonePermission covers the case without the grant.
        shadowOf((Application) context).grantPermissions(Manifest.permission.CALL_PHONE);
        BusinessProfileActivity a = profile("1");
        a.findViewById(R.id.btnPhone).performClick();
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:212-555-0101", call.getDataString());
        a.findViewById(R.id.btnDirections).performClick();
        // Only the prefix is checked: the coordinates, then a query whose encoding is left open.
        assertTrue(nextStarted().getDataString().startsWith("geo:40.7306,-73.9866?q="));
        a.findViewById(R.id.tv_business_website).performClick();
        assertEquals("http://luigis.example.com", nextStarted().getDataString());
        a.findViewById(R.id.btnMenu).performClick();
        assertEquals("http://luigis.example.com/menu", nextStarted().getDataString());
    }

    @Test
    public void callAsksForThePhonePermission() {
        BusinessProfileActivity a = profile("1");
        a.findViewById(R.id.btnPhone).performClick();
        // Without the grant, the click requests CALL_PHONE from the activity instead of starting a
        // call.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void showsOfferTermsAndTodaysSchedule() {
        BusinessProfileActivity a = profile("1");
        // The caret reveals the fine print of its own row.
        offer(a, 0, R.id.tvCaret3).performClick();
        assertEquals(View.VISIBLE, offer(a, 0, R.id.tvFinePrint3).getVisibility());
        assertEquals("Cash back on your whole bill, dine-in only.", ((TextView) offer(a, 0, R.id.tvFinePrint3)).getText().toString());
        offer(a, 0, R.id.btnViewCalendar3).performClick();
        // The calendar opens as a dialog, and reading only its holder keeps other dialog text out
        // of the assertion.
        String shown = text(ShadowDialog.getLatestDialog().findViewById(R.id.ll_offers_calendar_holder));
        assertTrue(shown, shown.startsWith("Luigi's Trattoria|"));
        // Each range with its arrow and percent is one label, so the double spaces must match
        // exactly.
        assertTrue(shown, shown.contains("|11:00 am  -  5:00 pm --> 10%|5:00 pm  -  11:00 pm --> 15%|"));
    }

    @Test
    public void eachOfferShowsItsOwnScheduleFromAfterMidnight() {
        // Venue 5 has two offers with different schedules; the second offer's schedule starts just
        // after midnight.
        BusinessProfileActivity a = profile("5");
        offer(a, 1, R.id.btnViewCalendar3).performClick();
        String late = text(ShadowDialog.getLatestDialog().findViewById(R.id.ll_offers_calendar_holder));
        assertTrue(late, late.contains("|12:30 am  -  2:00 am --> 10%|"));
        offer(a, 0, R.id.btnViewCalendar3).performClick();
        String tuesday = text(ShadowDialog.getLatestDialog().findViewById(R.id.ll_offers_calendar_holder));
        // Reopening the first offer's calendar must not show the second offer's lines, so the
        // 12:30 am range must be absent.
        assertFalse(tuesday, tuesday.contains("12:30 am"));
    }

    @Test
    public void eachOfferOpensWithItsOwnCaret() {
        BusinessProfileActivity a = profile("1");
        offer(a, 0, R.id.tvCaret3).performClick();
        // Opening row 0 first checks that row 1's caret toggles row 1's own fine print, not the
        // row already open.
        offer(a, 1, R.id.tvCaret3).performClick();
        assertEquals(View.VISIBLE, offer(a, 1, R.id.tvFinePrint3).getVisibility());
    }

    private static String getOffer(BusinessProfileActivity a) {
        // Row 1's button is the one the activation tests press. trim drops padding around its
        // label.
        return ((TextView) offer(a, 1, R.id.btnSomeRestrictionsOrActivate3)).getText().toString().trim();
    }

    @Test
    public void activatesAnOffer() {
        login("alice");
        BusinessProfileActivity a = profile("1");
        assertEquals("GET OFFER", getOffer(a));
        offer(a, 1, R.id.btnSomeRestrictionsOrActivate3).performClick();
        idle();
        assertEquals("ACTIVATED!", getOffer(a));
        // The offer is read back through the client to confirm that the server recorded the link
        // as active, not just that the label changed.
        assertEquals("active", ok(client.venueLookup("1")).offers.get(1).link.status);
    }

    @Test
    public void offerNeedsALogin() {
        BusinessProfileActivity a = profile("1");
        offer(a, 1, R.id.btnSomeRestrictionsOrActivate3).performClick();
        idle();
        // Without a login, the click shows the login-or-signup dialog fragment, found by its tag,
        // and the label stays GET OFFER.
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("loginOrSignupDialog"));
        assertEquals("GET OFFER", getOffer(a));
    }

    @Test
    public void offerStaysUnactivatedWhenTheServerRefuses() throws Exception {
        login("alice");
        BusinessProfileActivity a = profile("1");
        server.reset(); // the server ends every session
        // The activation then fails on the server, and the button must keep its original label.
        offer(a, 1, R.id.btnSomeRestrictionsOrActivate3).performClick();
        idle();
        assertEquals("GET OFFER", getOffer(a));
    }

    @Test
    public void bookmarksAndUnbookmarks() {
        login("alice");
        BusinessProfileActivity a = profile("1");
        // The first click adds the bookmark and the second removes it. Each step is checked in the
        // toast, the label and on the server.
        a.findViewById(R.id.btnBookmark).performClick();
        idle();
        assertEquals("Bookmark added", ShadowToast.getTextOfLatestToast());
        assertEquals("Bookmarked", text(a, R.id.tvBookmark));
        assertTrue(ok(client.venueLookup("1")).bookmarked);
        a.findViewById(R.id.btnBookmark).performClick();
        idle();
        assertEquals("Bookmark removed", ShadowToast.getTextOfLatestToast());
        assertEquals("Bookmark", text(a, R.id.tvBookmark));
        assertFalse(ok(client.venueLookup("1")).bookmarked);
    }

    @Test
    public void bookmarkNeedsALogin() {
        profile("1").findViewById(R.id.btnBookmark).performClick();
        // Without a login the toast appears at once, with no idle() and no server answer awaited.
        assertEquals("You must be logged in to Bookmark a business", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void touchesBeforeTheVenueLoadsWaitForIt() {
        signIn("alice");
        // The executor drops every queued task, so the venue load never completes for the rest of
        // this test.
        ShadowPausedAsyncTask.overrideExecutor(request -> { }); // the venue's details have not come back yet
        BusinessProfileActivity a = profile("1");
        // A raw ACTION_DOWN on the hsc view comes first and must not keep the following click from
        // giving the still-loading toast.
        a.findViewById(R.id.hsc).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        a.findViewById(R.id.btnBookmark).performClick();
        assertEquals("Business data is still loading, please try again shortly", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsTheVenuesJackpotLeaderboard() {
        login("alice");
        profile("1").findViewById(R.id.btnTop10).performClick();
        // The leaderboard button's started intent is opened as the jackpots activity itself,
        // carrying whatever extras the profile put on it.
        BusinessJackpotsActivity j = open(BusinessJackpotsActivity.class, nextStarted());
        String month = text(j.findViewById(R.id.llCurrentMonthJackpotList));
        // Rows read rank, name, amount; the signed-in user appears as "You" instead of a name.
        assertTrue(month, month.startsWith("1|Bob|$6.00|2|You|$4.50|3|Dan|$2.25|"));
        YearMonth now = YearMonth.now();
        // Titles are built from the current month and the month before, in the default locale, so
        // the test holds on any day. In January, minusMonths(1) gives December.
        assertEquals(now.getMonth().getDisplayName(TextStyle.FULL, Locale.getDefault()) + " Jackpot|", text(j.findViewById(R.id.tvCurrentMonthJackpot)));
        assertEquals(now.minusMonths(1).getMonth().getDisplayName(TextStyle.FULL, Locale.getDefault()) + " Jackpot|",
                text(j.findViewById(R.id.tvPreviousMonthJackpot)));
        String last = text(j.findViewById(R.id.llPreviousMonthJackpotList));
        assertTrue(last, last.startsWith("1|You|$5.00|2|Bob|$2.00|"));
    }

    @Test
    public void failedMonthStillLoadsTheMonthBefore() {
        // Neither month loads for this id. The last toast is the previous month's, and its spinner
        // must be hidden, so the current month's failure did not stop the second request.
        BusinessJackpotsActivity j = open(BusinessJackpotsActivity.class, new Intent().putExtra("businessId", "999"));
        assertEquals("Couldn't get previous month Jackpot data", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, j.findViewById(R.id.imgPreviousMonthJackpotLoading).getVisibility());
    }

    @Test
    public void twoActiveRewardsAreBothCurrent() {
        // The device's clock at 7:30, when both of Morning Glory Cafe's rewards run.
        int offset = (450 - LocalTime.now(ZoneOffset.UTC).toSecondOfDay() / 60 + 1440) % 1440;
        // Picks a zone whose local time is now 7:30 (450 minutes). For example, at 10:00 UTC (600
        // minutes) offset = (450 - 600 + 1440) % 1440 = 1290. That is above 840, so it becomes
        // 1290 - 1440 = -150 minutes, which is UTC-2:30. Adding 1440 before the modulo keeps the
        // value non-negative. The 840 cut-off keeps the offset between -10 and +14 hours.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds((offset > 840 ? offset - 1440 : offset) * 60)));
        BusinessCashBackScheduleActivity s = open(BusinessCashBackScheduleActivity.class, new Intent().putExtra("businessId", "4"));
        String shown = text(s.findViewById(R.id.llCashBackSchedule));
        // Splitting on CURRENTLY gives one more piece than there are matches, so 3 means exactly
        // two rows are marked current. The text ends in "|", so no trailing empty piece is
        // dropped.
        assertEquals(shown, 3, shown.split("CURRENTLY").length);
        // One current reward is the 6:00-9:00 am row at 25%; the other is identified only by its
        // 15% label.
        assertTrue(shown, shown.contains("|15%|") && shown.contains("|CURRENTLY|6:00 am - 9:00 am|25%|"));
    }

    @Test
    public void unknownVenueScheduleClosesItsLoadingDialog() {
        open(BusinessCashBackScheduleActivity.class, new Intent().putExtra("businessId", "999"));
        assertEquals("Couldn't load business data", ShadowToast.getTextOfLatestToast());
        // The loading dialog opened for the fetch must be dismissed when the fetch fails, not left
        // showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
