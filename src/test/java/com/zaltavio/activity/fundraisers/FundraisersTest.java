/*
 * Drives the fundraiser screens under Robolectric: each test signs in a fixture user and opens an
 * activity from an Intent or a sticky event, then reads its views or the next Intent it started.
 * Expected amounts and percentages come from fixture data read through client. A thermometer
 * reading "1% " for $7.60 of $500.00 (1.52%) shows that the displayed share is cut down, not
 * rounded up. Two tests first change server state through client, by joining and donating, so the
 * screens show what those calls left behind.
 */
package com.zaltavio.activity.fundraisers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltavio.AppTest;
import com.zaltavio.R;
import com.zaltavio.activity.business.BusinessProfileActivity;
import com.zaltavio.activity.settings.TxAlertLoadingActivity;
import com.zaltavio.api.v2.model.RestUserDonation;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J33–J36 and J42: a fundraiser's donation alert, the search, the landing page, joining and its tabs. */
public class FundraisersTest extends AppTest {

    /**
     * Reads a view's text by id. A wrong id fails the test loudly: a view that is not a TextView
     * throws ClassCastException, and a missing one throws NullPointerException.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Logs in; the app's client takes the token up as the screen before would have. */

    private static String dialogMessage() {
        // Message of the latest alert dialog; this throws if no alert dialog has been shown yet in
        // the test.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void fundraiserAlertShowsTheGiftAndOpensTheFundraiser() {
        login("alice");
        // Alert 1 goes through the loading screen, which starts the alert screen instead of
        // showing it; the test then opens that started Intent itself.
        open(TxAlertLoadingActivity.class, new Intent().putExtra("alertId", 1L));
        Intent next = started(FundraiserAlertActivity.class);
        // fundraiserId is read as an int extra; the default 0 would also come back if the extra
        // had been put as another type.
        assertEquals(1, next.getIntExtra("fundraiserId", 0));
        Activity a = open(FundraiserAlertActivity.class, next);
        assertEquals("To: Hoboken Food Pantry Drive", text(a, R.id.tvFundraiserAlertFundraiserName));
        assertEquals("@ Luigi's Trattoria", text(a, R.id.tvFundraiserBusinessName));
        // The donation amount has no currency sign, unlike the raised and goal totals below it.
        assertEquals("4.50", text(a, R.id.tvFundraiserAlertDonationAmount));
        assertEquals("$7.60", text(a, R.id.tvFundraiserAlertAmtDonated));
        assertEquals("$500.00", text(a, R.id.tvFundraiserAlertGoalAmt));
        // $7.60 of $500.00 is 1.52%, which shows as "1% " with a trailing space.
        assertEquals("1% ", text(a, R.id.tvFundraiserAlertThermometer));
        // Tapping the fundraiser's name leads to its landing page, carrying the same id.
        a.findViewById(R.id.tvFundraiserAlertFundraiserName).performClick();
        assertEquals(1, started(FundraiserLandingPageActivity.class).getIntExtra("fundraiserId", 0));
    }

    /** The thermometer shows 5% over 5% of its track, again after the screen is left and resumed. */
    private static void assertFivePercentBar(ActivityController<?> c, int id) {
        View bar = c.get().findViewById(id);
        // Expected width is 5% of the track in whole pixels: a 400 px parent gives 400 * 5 / 100 =
        // 20. The layout width must match that exactly.
        int width = ((View) bar.getParent()).getWidth() * 5 / 100;
        assertEquals("5% ", ((TextView) bar).getText().toString());
        assertEquals(width, bar.getLayoutParams().width);
        // Pausing and resuming must leave the bar at the same width, not reset or recompute it to
        // another value.
        c.pause().resume();
        idle();
        assertEquals(width, bar.getLayoutParams().width);
    }

    @Test
    public void thermometersKeepTheirShareOnReturnAndTheAlertItsDonationOnRotation() {
        signIn("alice");
        // Joining fundraiser 3 first makes the donations below count toward it.
        ok(client.joinFundraiser(3)); // the soup kitchen's goal is $250
        for (int tx : new int[] {1, 4, 7}) { // $12.80 in all: 5%
            // Each donation's value is the cashValue that donateLookup returns for the same
            // transaction, so the test donates exactly what each lookup offers.
            ok(client.donate(map("transaction", tx, "donationValue", ok(client.donateLookup(map("transaction", tx))).cashValue)));
        }
        // setup() takes the screen through create, start, resume and visible, so its views are
        // laid out before the bar is measured.
        ActivityController<FundraiserLandingPageActivity> page = Robolectric.buildActivity(FundraiserLandingPageActivity.class,
                new Intent().putExtra("fundraiserId", 3)).setup();
        idle();
        assertFivePercentBar(page, R.id.tvFundraiserLandingPageThermometer);

        // After the join above, alert 1 now names fundraiser 3, so its thermometer must show the
        // same 5%.
        open(TxAlertLoadingActivity.class, new Intent().putExtra("alertId", 1L));
        ActivityController<FundraiserAlertActivity> alert = Robolectric.buildActivity(FundraiserAlertActivity.class,
                started(FundraiserAlertActivity.class)).setup();
        idle();
        assertFivePercentBar(alert, R.id.tvFundraiserAlertThermometer);
        // recreate() destroys and rebuilds the activity as a rotation would; the name check shows
        // the screen still knows the donation afterwards.
        alert.recreate();
        idle();
        assertEquals("To: Brooklyn Soup Kitchen", text(alert.get(), R.id.tvFundraiserAlertFundraiserName));
    }

    @Test
    public void aFailedFundraiserSummaryShowsAToast() {
        login("alice");
        // A real donation is fetched and its fundraiser id set to 99, which no fixture fundraiser
        // has, so the summary load fails.
        RestUserDonation donation = ok(client.donateLookup(map("transaction", 1)));
        donation.fundraiser.id = 99;
        // Posted as sticky so the screen finds it when created, since the screen opens with no
        // Intent.
        EventBus.getDefault().postSticky(donation);
        open(FundraiserAlertActivity.class, null);
        assertEquals("Could't load Fundraiser data", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchListsFromTheFirstPageAndPagesOn() {
        signIn("alice");
        FundraiserSearchActivity a = open(FundraiserSearchActivity.class, null);
        ListView list = a.findViewById(R.id.fundraiserSearchResultsListView);
        // The first page holds 3 results.
        assertEquals(3, list.getAdapter().getCount());
        // Two calls with a null argument raise the page count to 2 once idle() has run.
        a.loadMoreFundraisers(null);
        a.loadMoreFundraisers(null);
        idle();
        assertEquals(2, (int) a.getPageCount());

        EditText box = a.findViewById(R.id.etFundraiserSearch);
        // Gives the activity a focused view, as when the user types in the box.
        shadowOf(a).setCurrentFocus(box);
        box.setText("soup");
        // The keyboard's search action starts a new search: the page count drops back to 0 and the
        // list holds only the single match.
        box.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        idle();
        assertEquals(0, (int) a.getPageCount());
        assertEquals(1, list.getAdapter().getCount());
        // getView with a null convertView builds a fresh row bound to item 0.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.rlFundraiserSearchResultsItemContainer).performClick();
        assertEquals(3, started(FundraiserLandingPageActivity.class).getIntExtra("fundraiserId", 0));
    }

    @Test
    public void searchMistakes() {
        signIn("alice");
        FundraiserSearchActivity a = open(FundraiserSearchActivity.class, null);
        EditText box = a.findViewById(R.id.etFundraiserSearch);
        shadowOf(a).setCurrentFocus(box);
        // Searching with an empty box shows an alert instead of running a query.
        a.findViewById(R.id.fundraiserSearchButton).performClick();
        assertEquals("Please enter a search term", dialogMessage());
        box.setText("zzz");
        a.findViewById(R.id.fundraiserSearchButton).performClick();
        idle();
        // A term with no match shows its own alert.
        assertEquals("No Results Found", dialogMessage());
    }

    @Test
    public void landingPageShowsTheFundraiserAndItsTabs() {
        signIn("alice");
        Activity a = open(FundraiserLandingPageActivity.class, new Intent().putExtra("fundraiserId", 1));
        assertEquals("Hoboken Food Pantry Drive", text(a, R.id.tvFundraiserName));
        assertEquals("Organized by: Alice W", text(a, R.id.tvFundraiserOrganizer));
        assertEquals("$7.60", text(a, R.id.tvFundraiserAmtDonated));
        assertEquals("$500.00", text(a, R.id.tvFundraiserGoalAmt));
        assertEquals("1% ", text(a, R.id.tvFundraiserLandingPageThermometer));
        // The join button is hidden here, while a user not yet in the fundraiser sees it in
        // joiningAFundraiser.
        assertEquals(View.GONE, a.findViewById(R.id.btnJoinFundraiser).getVisibility());

        assertEquals("3 Donations", text(a, R.id.btnDonations));
        assertEquals("2 Supporters", text(a, R.id.btnNumMembers));
        ViewPager pager = a.findViewById(R.id.viewpagerFlp);
        // Page 0 of the pager is the donations tab, and its rows sit in llTopContributors.
        ViewGroup donations = pager.getChildAt(0).findViewById(R.id.llTopContributors);
        assertEquals(3, donations.getChildCount());
        donations.getChildAt(0).findViewById(R.id.rlFundraiserBizDonationItemContainer).performClick();
        // businessId travels as a String extra, unlike the int fundraiserId.
        assertEquals("2", started(BusinessProfileActivity.class).getStringExtra("businessId"));
        a.findViewById(R.id.btnNumMembers).performClick();
        // Tapping the supporters count switches the pager to page 1 and marks that button as
        // activated.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(a.findViewById(R.id.btnNumMembers).isActivated());
    }

    @Test
    public void tabsListEachEntryOnceWhenLoadedAgainAndStayQuietWhenLeft() {
        signIn("alice");
        ViewPager pager = open(FundraiserLandingPageActivity.class, new Intent().putExtra("fundraiserId", 1)).findViewById(R.id.viewpagerFlp);
        for (int i = 0; i < 2; i++) { // donations, then supporters
            // getItem(i) is the adapter's fragment for tab i; its view must already exist, or
            // getView() below is null.
            Fragment f = ((FragmentPagerAdapter) pager.getAdapter()).getItem(i);
            int rows = ((ViewGroup) f.getView().findViewById(R.id.llTopContributors)).getChildCount();
            // remakeView builds the fragment's view again, and the row count must not change, so a
            // reload replaces rows rather than adding to them.
            remakeView(f);
            assertEquals(rows, ((ViewGroup) f.getView().findViewById(R.id.llTopContributors)).getChildCount());
        }
        // Opens the same page with the same Intent through leaveBeforeTheAnswers, covering the
        // stay-quiet-when-left half of the test name.
        leaveBeforeTheAnswers(FundraiserLandingPageActivity.class, new Intent().putExtra("fundraiserId", 1));
    }

    @Test
    public void joiningAFundraiser() {
        signIn("dan");
        Activity a = open(FundraiserLandingPageActivity.class, new Intent().putExtra("fundraiserId", 3));
        ViewPager pager = a.findViewById(R.id.viewpagerFlp);
        // With no donations yet, the donations tab's first child is the empty-state text, not a
        // row.
        assertEquals("There are no members that have donated yet.",
                ((TextView) ((ViewGroup) pager.getChildAt(0).findViewById(R.id.llTopContributors)).getChildAt(0)).getText());
        a.findViewById(R.id.btnJoinFundraiser).performClick();
        idle();
        assertEquals("Fundraiser joined successfully", ShadowToast.getTextOfLatestToast());
        // After joining, the button is hidden and the user record on the server names fundraiser
        // 3.
        assertEquals(View.GONE, a.findViewById(R.id.btnJoinFundraiser).getVisibility());
        assertEquals(3, (int) ok(client.userGet("self")).fundraiser.id);
    }
}
