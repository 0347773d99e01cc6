/*
 * Checks the profile screens against what client reports for the same user. Expected names, counts
 * and cash-back amounts are read from the API inside the test and compared with the views. Row
 * taps must start the business profile with that row's id. Loading-dialog tests drive the
 * lifecycle by hand to leave a screen mid-load, and the upload test feeds a picked image through a
 * shadow content resolver and reads it back from the user's new thumbnail URL.
 */
package com.zaltavio.activity.profile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltavio.AppTest;
import com.zaltavio.R;
import com.zaltavio.activity.business.BusinessProfileActivity;
import com.zaltavio.activity.settings.SettingsActivity;
import com.zaltavio.api.v2.model.RestBusinessUserTotal;
import com.zaltavio.api.v2.model.RestFriendship;
import com.zaltavio.api.v2.model.RestResults;
import com.zaltavio.api.v2.model.RestTransaction;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.NumberFormat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J52–J56: a profile, its transactions, places and jackpots, and the photo upload. */
public class ProfileTest extends AppTest {

    /** Logs in; the app's client takes the token up as a header does on its resume. */

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Uses the default locale's currency format, so expected strings follow the locale the JVM
     * runs the test in.
     */
    private static String money(double d) {
        return NumberFormat.getCurrencyInstance().format(d);
    }

    private static Intent profileOf(String userId) {
        return new Intent().putExtra("userId", userId);
    }

    /** Row 0 of the list: its text at textId, and the screen its tap starts. */
    private String tapFirstRow(ListView lv, int textId, String expected) {
        // Builds row 0 fresh, with a null convertView, so its text is the adapter's current
        // binding.
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals(expected, text(row, textId));
        // Item click at position 0 with id 0, which must start the business profile.
        lv.performItemClick(row, 0, 0);
        Intent started = nextStarted();
        assertEquals(BusinessProfileActivity.class.getName(), started.getComponent().getClassName());
        // Returns the business id, a String extra, for the caller to compare.
        return started.getStringExtra("businessId");
    }

    @Test
    public void ownProfile() {
        signIn("alice");
        ProfileActivity a = open(ProfileActivity.class, null);
        // Views are found from the decor view, which covers the whole window.
        assertEquals("Alice Walker", text(a.getWindow().getDecorView(), R.id.tvProfileName));
        assertEquals("Cash-Back Earned: " + money(ok(client.userSummary("self")).totalCashback),
                text(a.getWindow().getDecorView(), R.id.tvProfileCashBack));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnProfileUploadPhoto).getVisibility());
        a.findViewById(R.id.imgHeaderIcon).performClick();
        Intent settings = nextStarted();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Settings opened from the user's own profile shows the fundraiser option.
        assertTrue(settings.getBooleanExtra("showFundraiserOption", false));
        a.findViewById(R.id.btnProfileTransactions).performClick();
        Intent tx = nextStarted();
        assertEquals(TransactionsActivity.class.getName(), tx.getComponent().getClassName());
        // The user's own transactions screen opens without a userId extra.
        assertFalse(tx.hasExtra("userId"));
    }

    @Test
    public void anotherProfileAddsFriend() {
        signIn("alice");
        ProfileActivity a = open(ProfileActivity.class, profileOf("3"));
        assertEquals("Carol Diaz", text(a.getWindow().getDecorView(), R.id.tvProfileName));
        // Another user's profile hides the upload button.
        assertEquals(View.GONE, a.findViewById(R.id.btnProfileUploadPhoto).getVisibility());
        a.findViewById(R.id.imgHeaderIcon).performClick();
        idle();
        assertEquals("Friend Request sent", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        boolean friends = false;
        for (RestFriendship f : ok(client.userFriends("self", map("state", "CONFIRMED"))).results) {
            // The |= keeps the flag true once any confirmed friendship has friend id 3.
            friends |= f.friend.id == 3;
        }
        assertTrue(friends);
        a.findViewById(R.id.btnProfileJackpots).performClick();
        Intent started = nextStarted();
        assertEquals(JackpotsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("3", started.getStringExtra("userId"));
    }

    @Test
    public void transactions() {
        signIn("alice");
        TransactionsActivity a = open(TransactionsActivity.class, null);
        RestResults<RestTransaction> txs = ok(client.userTransactions("self"));
        ListView lv = a.findViewById(R.id.tx_list);
        // The list has as many rows as the API's hits for the same user.
        assertEquals(txs.hits, lv.getAdapter().getCount());
        assertEquals(money(ok(client.userSummary("self")).totalCashback), text(lv.getRootView(), R.id.tvCashBackEarned));
        // Row 0 shows the first transaction's venue name, and tapping it opens that venue's id.
        assertEquals(txs.results.get(0).venue.id.toString(), tapFirstRow(lv, R.id.tx_bname, txs.results.get(0).venue.name));
    }

    @Test
    public void places() {
        signIn("alice");
        PlacesActivity a = open(PlacesActivity.class, profileOf("2"));
        RestResults<RestBusinessUserTotal> places = ok(client.userVenueHistory("2", null));
        assertEquals("Bob's Places", text(a.getWindow().getDecorView(), R.id.tvPlacesUserName));
        assertEquals(String.valueOf(places.hits), text(a.getWindow().getDecorView(), R.id.tvNumberOfPlaces));
        ListView lv = a.findViewById(R.id.lvPlaces);
        String name = places.results.get(0).business.name;
        assertEquals(places.results.get(0).business.id.toString(), tapFirstRow(lv, R.id.tvPlacesName, name));
    }

    /** The loading dialog closes when the screen is left mid-load: resumed into a second load, or destroyed. */
    @Test
    public void loadingDialogsCloseWhenTheScreenIsLeftMidLoad() {
        signIn("alice");
        // create-start-resume, not setup: setup's visible step lets the first load finish
        Robolectric.buildActivity(TransactionsActivity.class).create().start().resume().pause().resume();
        idle();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.isShowing());
        }
        ActivityController<PlacesActivity> places = Robolectric.buildActivity(PlacesActivity.class).create().start().resume();
        // Taken before idle(), so the latest dialog is the places screen's loading dialog, still
        // open.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // Destroying the screen mid-load must close that dialog.
        places.pause().stop().destroy();
        assertFalse(loading.isShowing());
        idle();
    }

    private ListView jackpotsOfAlice() {
        signIn("alice");
        return open(JackpotsActivity.class, null).findViewById(R.id.lvJackpots);
    }

    @Test
    public void jackpots() {
        ListView lv = jackpotsOfAlice();
        RestResults<RestBusinessUserTotal> won = ok(client.userVenueHistory("self", map("jackpotsOnly", true)));
        // The fixture user must have at least one jackpot for the row checks below to mean
        // anything.
        assertTrue(won.hits > 0);
        assertEquals(String.valueOf(won.hits), text(lv.getRootView(), R.id.tvNumberOfJackpots));
        RestBusinessUserTotal first = won.results.get(0);
        View row = lv.getAdapter().getView(0, null, lv);
        // Ranks 1 to 3 map to array index rank - 1; for example, rank 2 expects "2nd Place".
        assertEquals(new String[] {"1st", "2nd", "3rd"}[first.rank - 1] + " Place", text(row, R.id.tvJackpotPlace));
        assertEquals(NumberFormat.getCurrencyInstance().format(first.jackpotAmount), text(row, R.id.tvJackpotAmount));
        assertEquals(first.business.id.toString(), tapFirstRow(lv, R.id.tvJackpotBusinessName, first.business.name));
    }

    /** S19: ranks from 4 on read "4th", "22nd"…, not "4null". */
    @Test
    public void jackpotPlacesFromFourthOn() {
        ListView lv = jackpotsOfAlice();
        RestBusinessUserTotal first = (RestBusinessUserTotal) lv.getAdapter().getItem(0);
        // The item object is changed in place, and getView binds it again, so the next row built
        // shows the new rank without a reload.
        first.rank = 4;
        assertEquals("4th Place", text(lv.getAdapter().getView(0, null, lv), R.id.tvJackpotPlace));
        first.rank = 22;
        assertEquals("22nd Place", text(lv.getAdapter().getView(0, null, lv), R.id.tvJackpotPlace));
    }

    @Test
    public void uploadPhoto() throws Exception {
        signIn("alice");
        ProfileActivity a = open(ProfileActivity.class, null);
        a.findViewById(R.id.btnProfileUploadPhoto).performClick();
        idle();
        // Item 1 of the photo alert is the choice that opens the picker for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // 300 bytes holding 0 to 299 cast to byte, so values past 127 wrap to negative numbers;
        // this gives a known pattern to compare after the upload.
        byte[] photo = new byte[300];
        for (int i = 0; i < photo.length; i++) {
            photo[i] = (byte) i;
        }
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The shadow resolver serves these bytes for the picked URI.
        shadowOf(a.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(photo));
        // Returning RESULT_OK with the picked URI makes the screen read and upload the image.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        String url = ok(client.userGet("self")).thumbnailUrl.toString();
        // The thumbnail URL must have changed from the default image.
        assertNotEquals(server.baseUrl() + "/images/user-1.png", url);
        try (InputStream in = new URL(url).openStream()) {
            // The bytes served at the new URL must equal the picked image, byte for byte.
            assertArrayEquals(photo, in.readAllBytes());
        }
    }
}
