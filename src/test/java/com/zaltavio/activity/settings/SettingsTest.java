/*
 * Exercises the Settings menu and the screens it leads to: cards, payments, account details with
 * email and password changes, notification preferences, privacy and the transaction alert loader.
 * Tests sign in a seeded user, open a screen and act through clicks or click handlers called with
 * a null view. They call idle so requests finish, then compare toasts, dialogs, started intents
 * and what the API client reads back. The static helpers read the latest alert dialog or a view's
 * text, and started takes the next started intent, so each call moves one screen along.
 */
package com.zaltavio.activity.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltavio.AppTest;
import com.zaltavio.R;
import com.zaltavio.activity.LoginActivity;
import com.zaltavio.activity.donations.TransactionDonateSelection;
import com.zaltavio.api.v2.model.RestCard;
import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.api.v2.model.RestUser;
import com.zaltavio.service.ExtendedMoglClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** J57–J65: the settings menu and the screens it opens. */
public class SettingsTest extends AppTest {

    /** Logs in (null: stays logged out); the app's client takes the token up as a header does. */
    private static String text(View v) {
        // Works for any TextView, EditText included; any other view throws ClassCastException.
        return ((TextView) v).getText().toString();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    private static void answer(int which) {
        // Clicks a button of the latest dialog and waits, for dialogs whose buttons send a
        // request.
        dialog().getButton(which).performClick();
        idle();
    }

    private static void type(View screen, int id, String s) {
        ((EditText) screen.findViewById(id)).setText(s);
    }

    private String started() {
        return nextStarted().getComponent().getClassName();
    }

    @Test
    public void settingsMenu() {
        signIn("alice");
        // The showFundraiserOption extra adds the Fundraisers row, giving four account rows.
        SettingsActivity a = open(SettingsActivity.class, new Intent().putExtra("showFundraiserOption", true));
        Class<?>[] screens = {FundraiserSettingsActivity.class, CardListActivity.class, PaymentsListActivity.class,
                AccountActivity.class, NotificationsActivity.class};
        String[] labels = {"Fundraisers", "Cards", "Payments", "My Account", "Notifications"};
        ViewGroup account = a.findViewById(R.id.llAccountInfo), prefs = a.findViewById(R.id.llPreferences);
        assertEquals(4, account.getChildCount());
        for (int i = 0; i < screens.length; i++) {
            // The first four screens come from the account rows in order, the fifth from the first
            // preferences row.
            View row = i < 4 ? account.getChildAt(i) : prefs.getChildAt(0);
            assertEquals(labels[i], text(row.findViewById(R.id.tv_setting_name)));
            row.performClick();
            // Each click must start its screen before the next row is tried, since started takes
            // intents in turn.
            assertEquals(screens[i].getName(), started());
        }
        // Privacy is checked only by label here; clicking it opens a dialog, covered in the
        // privacy test.
        assertEquals("Privacy", text(prefs.getChildAt(1).findViewById(R.id.tv_setting_name)));
    }

    /**
     * Looks the card up on the server by id; null when no card has that id, which the delete check
     * relies on.
     */
    private RestCard card(int id) {
        for (RestCard c : ok(client.cardsList()).results) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    /** Taps the card row, picks the option and says Yes. */
    private void cardOption(ListView lv, int position, int option) {
        // The row view is built from the adapter so performItemClick gets a real view; the
        // position also serves as the row id.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
        shadowOf(dialog()).clickOnItem(option);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void cards() {
        signIn("alice");
        // The user already has one card, so the added one is the second row, at position 1.
        int added = ok(client.cardsAdd("4012888888881881", 1, 2031)).id;
        CardListActivity a = open(CardListActivity.class, null);
        ListView lv = a.findViewById(R.id.lvCards);
        assertEquals(2, lv.getAdapter().getCount());
        // Option 0 makes the card primary and option 1 deletes it; both pass through the Yes
        // confirmation.
        cardOption(lv, 1, 0);
        assertEquals("Primary card set successfully.", ShadowToast.getTextOfLatestToast());
        assertTrue(card(added).primary);
        cardOption(lv, 1, 1);
        assertEquals("Deleted card successfully.", ShadowToast.getTextOfLatestToast());
        assertNull(card(added));
        // The list drops the deleted row without the screen being reopened.
        assertEquals(1, lv.getAdapter().getCount());
    }

    @Test
    public void cardsNeedLogin() {
        // Opened without signing in, the card list fails to load and shows both a toast and the
        // empty view.
        CardListActivity a = open(CardListActivity.class, null);
        assertEquals("Couldn't load cards -- are you logged in?", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_list).getVisibility());
    }

    @Test
    public void addCard() {
        signIn("alice");
        AddCardActivity a = open(AddCardActivity.class, null);
        View screen = a.getWindow().getDecorView();
        // Checks run in order: the agreement box first, then empty number or date fields, and only
        // then the server.
        a.saveCardClickHandler(null);
        assertEquals("Please check the authorization box", message());
        a.findViewById(R.id.chkIAgree).performClick();
        a.saveCardClickHandler(null);
        assertEquals("Card number or date fields can't be empty", message());
        type(screen, R.id.card_number, "4111111111111112");
        a.findViewById(R.id.card_exp_month).requestFocus();
        // Focusing the month or year field opens a picker dialog, and the items are chosen by
        // position.
        shadowOf(dialog()).clickOnItem(6);
        a.findViewById(R.id.card_exp_year).requestFocus();
        shadowOf(dialog()).clickOnItem(2);
        a.saveCardClickHandler(null);
        idle();
        // The server rejects this number, and the dialog lists its reason as a "- " line.
        assertEquals("Unable to add card", shadowOf(dialog()).getTitle().toString());
        assertEquals("- The card number is not valid.\n", message());
        // Only the number changes; the agreement and the picked dates are kept.
        type(screen, R.id.card_number, "4012888888881881");
        a.saveCardClickHandler(null);
        idle();
        assertEquals("Card added successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        // The new card is second in the list, and its last four digits match the number typed.
        RestCard c = ok(client.cardsList()).results.get(1);
        assertEquals("1881", c.last4);
    }

    @Test
    public void payments() {
        signIn("alice");
        ListView lv = open(PaymentsListActivity.class, null).findViewById(R.id.lvPayments);
        // The expected text comes from the server, so the check does not depend on the seeded
        // wording.
        String expected = ok(client.userPayments()).results.get(0).paymentDescription;
        assertEquals(expected, text(lv.getAdapter().getView(0, null, lv).findViewById(R.id.payment_text)));
        // A user with no payments gets the no-results view instead.
        signIn("dan");
        assertEquals(View.VISIBLE, open(PaymentsListActivity.class, null).findViewById(R.id.tvNoResults).getVisibility());
    }

    @Test
    public void nameAndZip() {
        signIn("alice");
        AccountActivity a = open(AccountActivity.class, null);
        View screen = a.getWindow().getDecorView();
        assertEquals("Walker", text(screen.findViewById(R.id.signup_lname)));
        // A four-digit zip is refused on the device with a toast, before any request.
        type(screen, R.id.signup_zip, "9210");
        a.saveAccountInfo(null);
        assertEquals("Please enter a 5 digit zip code", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.signup_fname, "Alicia");
        type(screen, R.id.signup_zip, "92101");
        // The first name typed earlier is sent together with the corrected zip.
        a.saveAccountInfo(null);
        idle();
        assertEquals("Profile info updated successfully", ShadowToast.getTextOfLatestToast());
        RestUser u = ok(client.userGet("self"));
        assertEquals("Alicia 92101", u.firstname + " " + u.address.postalCode);
    }

    @Test
    public void changeEmail() {
        signIn("alice");
        AccountActivity a = open(AccountActivity.class, null);
        View screen = a.getWindow().getDecorView();
        type(screen, R.id.verify_password, "wrong1");
        type(screen, R.id.email, "ali@example.com");
        // With a wrong password the server answers with an error title and its list of messages.
        a.changeEmail(null);
        idle();
        assertEquals("Error Changing Email", shadowOf(dialog()).getTitle().toString());
        assertEquals("The current password is not correct.\n- Wrong password.\n", message());
        type(screen, R.id.verify_password, "secret11");
        type(screen, R.id.email, "ali@example.com");
        a.changeEmail(null);
        idle();
        // A changed email ends the session: the login screen starts and the token is cleared, and
        // the new address then logs in with the same password.
        assertEquals(LoginActivity.class.getName(), started());
        assertNull(client.getAccessToken(context));
        login("ali@example.com", "secret11");
    }

    /** S36: with no answer from the server (fail(null)) the screen tells so instead of crashing. */
    @Test
    public void accountChangesWithoutConnection() throws Exception {
        signIn("alice");
        AccountActivity a = open(AccountActivity.class, null);
        // Reflection replaces the screen's private client with one whose userUpdateSecure throws,
        // as if no connection could be made.
        Field f = AccountActivity.class.getDeclaredField("client");
        f.setAccessible(true);
        f.set(a, new ExtendedMoglClient("c", "s") {
            @Override
            public RestResponse<RestUser> userUpdateSecure(Map<String, Object> params) {
                throw new RuntimeException("Connection refused");
            }
        });
        // The one override makes both the email and the password change fail, each with its own
        // toast.
        a.changeEmail(null);
        idle();
        assertEquals("Couldn't change email at this time.", ShadowToast.getTextOfLatestToast());
        // Matching passwords pass the on-device check, so the call reaches the failing client.
        type(a.getWindow().getDecorView(), R.id.new_password, "secret99");
        type(a.getWindow().getDecorView(), R.id.confirm_password, "secret99");
        a.changePassword(null);
        idle();
        assertEquals("Couldn't change password at this time.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changePassword() {
        signIn("alice");
        AccountActivity a = open(AccountActivity.class, null);
        View screen = a.getWindow().getDecorView();
        type(screen, R.id.current_password, "secret11");
        type(screen, R.id.new_password, "secret99");
        type(screen, R.id.confirm_password, "secret98");
        a.changePassword(null);
        // Mismatched new and confirm passwords are refused on the device, and the new-password
        // field is emptied.
        assertEquals("New password didn't match confirm password. Please try again.", message());
        assertEquals("", text(screen.findViewById(R.id.new_password)));
        // All three fields are typed again before the retry.
        type(screen, R.id.current_password, "secret11");
        type(screen, R.id.new_password, "secret99");
        type(screen, R.id.confirm_password, "secret99");
        a.changePassword(null);
        idle();
        // A changed password also ends the session; logging in with the new one proves it was
        // saved.
        assertEquals(LoginActivity.class.getName(), started());
        login("alice@example.com", "secret99");
    }

    private ListView notifications() {
        signIn("alice");
        return open(NotificationsActivity.class, null).findViewById(R.id.lvNotifications);
    }

    private static View row(ListView lv, int position, View recycled) {
        // The recycled view is passed as convertView, letting a test reuse another row's view as
        // ListView would.
        return lv.getAdapter().getView(position, recycled, lv);
    }

    private static int check(View row) {
        return row.findViewById(R.id.imgNotificationCheck).getVisibility();
    }

    @Test
    public void notificationPreferences() {
        ListView lv = notifications();
        // Row 0 is the Push Notifications header, and row 1 starts checked.
        assertEquals("Push Notifications", text(row(lv, 0, null).findViewById(R.id.tv_setting_name)));
        assertEquals(View.VISIBLE, check(row(lv, 1, null)));
        // Clicking a checked row turns its preference off on the server, and a rebuilt row then
        // shows no check.
        row(lv, 1, null).performClick();
        idle();
        assertEquals("Notification preferences updated", ShadowToast.getTextOfLatestToast());
        assertEquals(false, ok(client.userPreferences()).get("pushNotifyCashback"));
        assertEquals(View.INVISIBLE, check(row(lv, 1, null)));
    }

    /** S16: rows are not repeated after a pause and resume. */
    @Test
    public void notificationRowsAfterResume() {
        signIn("alice");
        ActivityController<NotificationsActivity> c = Robolectric.buildActivity(NotificationsActivity.class).setup();
        idle();
        c.pause().resume();
        idle();
        // setup already ran create through resume, so the extra pause and resume is what could add
        // rows again; the adapter must still hold twelve.
        assertEquals(12, ((ListView) c.get().findViewById(R.id.lvNotifications)).getAdapter().getCount());
    }

    /** S17: a header row sends nothing. */
    @Test
    public void notificationHeaderRows() {
        ListView lv = notifications();
        // Row 4 is a header: clicking it gives no toast, and every preference stays true.
        row(lv, 4, null).performClick();
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(ok(client.userPreferences()).containsValue(false));
    }

    /** S18: a recycled row's check mark follows its own value. */
    @Test
    public void notificationCheckOnRecycledRow() {
        ListView lv = notifications();
        row(lv, 1, null).performClick();
        idle();
        // The view built for row 2 is reused for row 1 after row 1 was turned off, so the check
        // must hide whatever the reused view showed.
        assertEquals(View.INVISIBLE, check(row(lv, 1, row(lv, 2, null))));
    }

    /** A transaction alert recreated (a rotation) while its lookup runs drops its dialog and opens one screen. */
    @Test
    public void transactionAlertRecreatedWhileLoading() {
        signIn("dan");
        List<Runnable> lookups = new ArrayList<Runnable>();
        // Async tasks are queued into the list instead of running, so the lookup is still pending
        // when the activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        ActivityController<TxAlertLoadingActivity> c = Robolectric.buildActivity(TxAlertLoadingActivity.class,
                new Intent().putExtra("alertId", 3L)).setup();
        Dialog first = ShadowDialog.getLatestDialog();
        // Recreating must dismiss the first instance's loading dialog.
        c.recreate();
        assertFalse(first.isShowing());
        // Running the queued lookups afterwards must start the donation selection screen exactly
        // once.
        lookups.forEach(Runnable::run);
        idle();
        assertEquals(TransactionDonateSelection.class.getName(), started());
        assertNull(nextStarted());
    }

    @Test
    public void privacy() {
        signIn("alice");
        SettingsActivity a = open(SettingsActivity.class, null);
        ((ViewGroup) a.findViewById(R.id.llPreferences)).getChildAt(1).performClick();
        idle();
        AlertDialog d = dialog();
        assertEquals("Show My Purchases To:", shadowOf(d).getTitle().toString());
        // The first option is checked on opening; picking the second saves FRIENDS on the server.
        assertEquals(0, d.getListView().getCheckedItemPosition());
        shadowOf(d).clickOnItem(1);
        idle();
        assertEquals("Privacy settings updated", ShadowToast.getTextOfLatestToast());
        assertEquals("FRIENDS", ok(client.userGet("self")).privacyLevel);
    }
}
