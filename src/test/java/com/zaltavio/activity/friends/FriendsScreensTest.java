/*
 * Exercises the friends screens: the friend and request lists, member search, invites by email and
 * from the device's contacts, and the Facebook connect, invite and add flows. Tests sign in as a
 * seeded user, open a screen, and click through it with click() or the invite helpers. They then
 * check toasts, alert messages, started intents and the server's friend lists, which pending() and
 * client read back. Several tests swap the AsyncTask executor for a list, so queued tasks can be
 * run in a chosen order or held back. The Contacts provider supplies the device's contacts once it
 * is registered under the contacts authority.
 */
package com.zaltavio.activity.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltavio.AppTest;
import com.zaltavio.R;
import com.zaltavio.activity.profile.ProfileActivity;
import com.zaltavio.activity.settings.FacebookConnectedActivity;
import com.zaltavio.facebook.FacebookService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Jobs J43–J49: friends, requests, member search, invites by email, contacts and Facebook. */
public class FriendsScreensTest extends AppTest {

    @After
    public void signOutOfFacebook() {
        // The Facebook token is set through static calls, so clearing it after each test keeps one
        // test's connection out of the next.
        FacebookService.setAccessToken(null);
    }

    /** Logs in and lets the app's client take the stored token, as the header does on each screen. */

    private static View row(View list, int i) {
        // The list must be a ViewGroup; rows are indexed among its direct children, in layout
        // order.
        return ((ViewGroup) list).getChildAt(i);
    }

    /** The text of the view with that id in each row of a list (a row without one: its own text). */
    private static List<String> texts(View list, int id) {
        List<String> l = new ArrayList<String>();
        for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
            View v = row(list, i).findViewById(id);
            // A row without that id is read as a TextView itself. That is how an empty-list
            // message or the "Invite Selected Friends" footer appears in the result.
            l.add(((TextView) (v == null ? row(list, i) : v)).getText().toString());
        }
        return l;
    }

    private static void click(View v) {
        v.performClick();
        // Clicks here usually start server work, so the click is always followed by idle() before
        // callers assert.
        idle();
    }

    private static String message() {
        // Reads the message of the most recent AlertDialog, so each check must come right after
        // the action whose alert it means.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private int pending(int userId) {
        // hits is the server's count of that user's friend entries in the PENDING state.
        return ok(client.userFriends(String.valueOf(userId), map("state", "PENDING"))).hits;
    }

    /** Types an address and presses Send, giving the invite dialog that opens. */
    private static Dialog compose(InviteEmailActivity a, String to) {
        ((EditText) a.findViewById(R.id.etEmailOrPhone)).setText(to);
        // Send on the screen opens the invite dialog, which is then the latest dialog shown.
        a.findViewById(R.id.btnSend).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Types an address and presses Send, then the given button of the invite dialog. */
    private static void invite(InviteEmailActivity a, String to, int button) {
        // The button is searched in the dialog, not the activity, because both have a btnSend.
        compose(a, to).findViewById(button).performClick();
        idle();
    }

    @Test
    public void friendsAndPendingRequestsShow() {
        signIn("alice");
        FriendsActivity a = open(FriendsActivity.class, null);
        // Pending requests and confirmed friends are separate lists, and each name comes from its
        // row's tvFriendName.
        assertEquals(List.of("Carol Diaz"), texts(a.findViewById(R.id.llFriendsRequest), R.id.tvFriendName));
        assertEquals(List.of("Bob Chen", "Dan Evans"), texts(a.findViewById(R.id.llFriends), R.id.tvFriendName));
        assertEquals("2 Friends", ((TextView) a.findViewById(R.id.tvNumberFriends)).getText().toString());
        // Row 1 is the second friend in list order, whose profile opens with user id "4".
        click(row(a.findViewById(R.id.llFriends), 1).findViewById(R.id.llFriendContainer));
        Intent profile = nextStarted();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("4", profile.getStringExtra("userId"));
    }

    @Test
    public void acceptRequestThenRemoveFriend() {
        signIn("alice");
        FriendsActivity a = open(FriendsActivity.class, null);
        // Accepting the only request empties the request list, which then holds just its empty
        // message, and the count rises from 2 to 3.
        click(row(a.findViewById(R.id.llFriendsRequest), 0).findViewById(R.id.imgAdd));
        assertEquals("Added Carol successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("You don't have any Pending Friends"), texts(a.findViewById(R.id.llFriendsRequest), R.id.tvFriendName));
        assertEquals("3 Friends", ((TextView) a.findViewById(R.id.tvNumberFriends)).getText().toString());
        // Row 0 is the first friend in list order, and removing it leaves the other two.
        click(row(a.findViewById(R.id.llFriends), 0).findViewById(R.id.imgDeny));
        assertEquals("Removed user successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Carol Diaz", "Dan Evans"), texts(a.findViewById(R.id.llFriends), R.id.tvFriendName));
    }

    @Test
    public void searchMembersOpensProfileAndShowsEmptyText() {
        signIn("alice");
        SearchFriendsActivity a = open(SearchFriendsActivity.class, null);
        ((EditText) a.findViewById(R.id.etSearch)).setText("car");
        // Typing starts a search, and idle() lets it answer before the adapter is read.
        idle();
        ListView lv = a.findViewById(R.id.lvFriends);
        // Row 0 is built straight from the adapter, so it is the first result whether or not it
        // has been laid out.
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("Carol D", ((TextView) row.findViewById(R.id.tvFriendName)).getText().toString());
        // Clicking the result opens that member's profile, with the id as a string extra.
        lv.performItemClick(row, 0, 0);
        assertEquals("3", nextStarted().getStringExtra("userId"));
        ((EditText) a.findViewById(R.id.etSearch)).setText("zzz");
        idle();
        TextView empty = a.findViewById(R.id.tvEmptyList);
        // A term with no match shows the empty text in place of the list.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("Search for users based on their first and last name.", empty.getText().toString());
    }

    @Test
    public void searchResultsOfAnEarlierTermAreDropped() {
        signIn("alice");
        SearchFriendsActivity a = open(SearchFriendsActivity.class, null);
        List<Runnable> tasks = new ArrayList<Runnable>();
        // From here every AsyncTask is queued, not run, in submission order: the "car" search is
        // tasks[0] and the "dan" search tasks[1].
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ((EditText) a.findViewById(R.id.etSearch)).setText("car");
        ((EditText) a.findViewById(R.id.etSearch)).setText("dan");
        // The newer search answers first and the older one last. A late answer for an old term
        // must not replace the newer results.
        tasks.get(1).run();
        tasks.get(0).run();
        idle();
        ListView lv = a.findViewById(R.id.lvFriends);
        assertEquals("Dan E", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tvFriendName)).getText().toString());
    }

    @Test
    public void inviteByEmailSendsOnlyTheEntryNotCancelled() {
        signIn("carol");
        InviteEmailActivity a = open(InviteEmailActivity.class, null);
        // The first entry is cancelled in its dialog. Only the second is sent, so user 4 gets one
        // pending request and user 2 none.
        invite(a, "bob@example.com", R.id.btnCancel);
        invite(a, "dan@example.com", R.id.btnSend);
        assertEquals("Invite Sent", message());
        assertEquals(1, pending(4));
        assertEquals(0, pending(2));
    }

    @Test
    public void inviteByEmailForgetsAnEntryBackedOutOf() {
        signIn("carol");
        InviteEmailActivity a = open(InviteEmailActivity.class, null);
        // Back dismisses the dialog like Cancel, and the address typed for it must not go out with
        // the next invite.
        compose(a, "bob@example.com").onBackPressed();
        idle();
        invite(a, "dan@example.com", R.id.btnSend);
        assertEquals(0, pending(2));
    }

    @Test
    public void inviteByEmailShowsItsMistakes() {
        signIn("carol");
        InviteEmailActivity a = open(InviteEmailActivity.class, null);
        // An empty field gives an alert at once instead of opening the dialog.
        a.findViewById(R.id.btnSend).performClick();
        assertEquals("Please enter an email address or phone number", message());
        // An entry that is neither an email nor a phone number still reaches the dialog, and its
        // Send gives the failure alert.
        invite(a, "not valid", R.id.btnSend);
        assertEquals("Couldn't send invite. Please check that the phone number or email is valid.", message());
    }

    @Test
    public void inviteIsSentOnceAndReportedAfterCancel() {
        signIn("carol");
        Dialog d = compose(open(InviteEmailActivity.class, null), "dan@example.com");
        List<Runnable> tasks = new ArrayList<Runnable>();
        // Queuing starts after the dialog is open, so the send request is the only task and sits
        // at tasks[0].
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        View send = d.findViewById(R.id.btnSend);
        send.performClick();
        // The dialog's Send disables itself at once, so a second click cannot send the invite
        // twice.
        assertFalse(send.isEnabled());
        // Cancel dismisses the dialog while the send is still queued. The result alert must still
        // appear once the request completes.
        d.findViewById(R.id.btnCancel).performClick();
        idle();
        tasks.get(0).run();
        idle();
        assertEquals("Invite Sent", message());
    }

    @Test
    public void sendOpensTheInviteWhileTheUserStillLoads() {
        // Registers Contacts under the contacts authority, so the screen's contact queries are
        // answered from it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        signIn("carol");
        List<Runnable> tasks = new ArrayList<Runnable>();
        // From here tasks queue without running. tasks[0], the signed-in user's load, is never
        // run, so the dialog must open without it.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        assertNotNull(compose(open(InviteEmailActivity.class, null), "dan@example.com").findViewById(R.id.etInviteText));
        InviteContactsActivity c = open(InviteContactsActivity.class, null);
        // The contacts load; the user's request stays pending.
        tasks.get(1).run();
        idle();
        // Check all and send then open the same invite dialog from the contacts screen, still
        // without the user's data.
        c.findViewById(R.id.tvCheckAll).performClick();
        c.findViewById(R.id.btnSendInvite).performClick();
        idle();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.etInviteText));
    }

    /** The device's contacts: 501 Ann Lee with a mobile number, 502 Dan Evans with an email. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(columns);
            String path = uri.getPath();
            // Only contact 501 has a phone and only contact 502 has an email, so each contact
            // reaches exactly one lookup.
            if (path.equals("/contacts")) {
                c.addRow(new Object[] {501L, "Ann Lee"});
                c.addRow(new Object[] {502L, "Dan Evans"});
            } else if (path.equals("/data/phones") && args[0].equals("501")) {
                // The phone row carries the mobile type constant.
                c.addRow(new Object[] {"555-123-4567", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE});
            } else if (path.equals("/data/emails") && args[0].equals("502")) {
                c.addRow(new Object[] {"dan@example.com", 1});
            }
            return c;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void checkAllInvitesTheContactsNumbersAndEmails() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        signIn("carol");
        InviteContactsActivity a = open(InviteContactsActivity.class, null);
        // Sending with nothing checked is refused with a toast before any dialog opens.
        a.findViewById(R.id.btnSendInvite).performClick();
        assertEquals("Please select at least one contact to invite", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.tvCheckAll).performClick();
        a.findViewById(R.id.btnSendInvite).performClick();
        idle();
        // The dialog's Send is pressed after the screen's own Send, which only opens the dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSend).performClick();
        idle();
        assertEquals("Invite Sent", message());
        // The invite is confirmed through user 4's pending requests, which rise to one.
        assertEquals(1, pending(4));
    }

    @Test
    public void checkAllAfterASearchInvitesTheMatchesOnly() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        signIn("carol");
        InviteContactsActivity a = open(InviteContactsActivity.class, null);
        ((EditText) a.findViewById(R.id.etSearch)).setText("dan");
        // Check all after a filter checks only the contacts still shown, so only the match is
        // invited.
        a.findViewById(R.id.tvCheckAll).performClick();
        a.findViewById(R.id.btnSendInvite).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSend).performClick();
        idle();
        assertEquals(1, pending(4));
    }

    @Test
    public void facebookRowConnectsFirstThenOpensInvite() {
        signIn("bob");
        FacebookService.setAccessToken("bob-fb-token");
        FriendsActivity friends = open(FriendsActivity.class, null);
        // Row 0 of the invite types is the Facebook row. With a token but no linked account, the
        // app refuses and starts the connect step.
        click(row(friends.findViewById(R.id.tblFriendsInviteTypes), 0));
        assertEquals("You must first be connected to Facebook.", ShadowToast.getTextOfLatestToast());
        // The connect screen is started for a result, so it comes from the for-result queue, not
        // nextStarted().
        Intent connect = shadowOf(friends).getNextStartedActivityForResult().intent;
        assertEquals(FacebookConnectedActivity.class.getName(), connect.getComponent().getClassName());
        FacebookConnectedActivity c = open(FacebookConnectedActivity.class, connect);
        // Connecting links the account on the server, as listOAuth then shows, and goes straight
        // on to the invite screen.
        c.findViewById(R.id.btnFacebookConnect).performClick();
        idle();
        assertEquals(InviteFacebookActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(List.of("FACEBOOK"), ok(client.listOAuth()));
        // A second click on the same row now opens the invite screen without the connect step.
        click(row(friends.findViewById(R.id.tblFriendsInviteTypes), 0));
        assertEquals(InviteFacebookActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void facebookFriendsListedInvitedAndAdded() {
        signIn("alice");
        FacebookService.setAccessToken("fb-test-token");
        InviteFacebookActivity a = open(InviteFacebookActivity.class, null);
        // Friends already on the app and the other friends are shown in two separate lists with
        // their own counts.
        View onApp = a.findViewById(R.id.llFbFriendsOnMogl), others = a.findViewById(R.id.llFbFriends);
        assertEquals("1 Facebook Friend on Mogl", ((TextView) a.findViewById(R.id.tvNumFbFriendsOnMogl)).getText().toString());
        assertEquals(List.of("Priya Nair"), texts(onApp, R.id.tvFriendName));
        assertEquals("3 Facebook Friends", ((TextView) a.findViewById(R.id.tvNumFbFriends)).getText().toString());
        assertEquals(List.of("Dana Whitfield", "Marco Reyes", "Tom Okafor", "Invite Selected Friends"), texts(others, R.id.tvFriendName));
        // Row 3 is the footer button. With nothing checked it gives a toast; checking row 0 first
        // lets it send.
        click(row(others, 3));
        assertEquals("Please select at least 1 friend to invite", ShadowToast.getTextOfLatestToast());
        click(row(others, 0));
        click(row(others, 3));
        assertEquals("Invite sent successfully", message());
        // The invite is recorded under the Facebook id of the checked friend.
        assertTrue(FacebookService.getInvited().contains("100001"));
        // The add icon on an app friend sends a friend request, which is then checked through user
        // 3's confirmed friends on the server.
        click(row(onApp, 0).findViewById(R.id.imgAdd));
        assertEquals("Friend Request sent successfully", message());
        assertEquals(1, ok(client.userFriends("3", map("state", "CONFIRMED"))).hits);
    }

    @Test
    public void facebookChecksOutlastAPauseAndASearch() {
        signIn("alice");
        FacebookService.setAccessToken("fb-test-token");
        // A controller lets the test run a full lifecycle cycle on the same instance.
        ActivityController<InviteFacebookActivity> c = Robolectric.buildActivity(InviteFacebookActivity.class).setup();
        idle();
        View others = c.get().findViewById(R.id.llFbFriends);
        // Row 2 is checked before the cycle and must still count after it.
        click(row(others, 2));
        // The cycle goes down through stop and back up, so the check must survive more than a
        // pause.
        c.pause().stop().restart().start().resume();
        idle();
        ((EditText) c.get().findViewById(R.id.etSearch)).setText("mar");
        // The search narrows the list to one match plus the footer. The earlier check must survive
        // even though its row is hidden.
        idle();
        assertEquals(List.of("Marco Reyes", "Invite Selected Friends"), texts(others, R.id.tvFriendName));
        // Counting from the current size ignores invites that earlier sends left in the list.
        int before = FacebookService.getInvited().size();
        click(row(others, 0));
        click(row(others, 1));
        List<String> invited = FacebookService.getInvited();
        // Both checks are sent, the earlier one hidden by the search and the visible match, and
        // they are recorded in exactly this order.
        assertEquals(List.of("100004", "100002"), invited.subList(before, invited.size()));
    }
}
