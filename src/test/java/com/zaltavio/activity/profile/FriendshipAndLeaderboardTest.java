/*
 * Checks friendship actions from a profile header and the friends leaderboard. Each test taps
 * views and then checks what client reports from the server, such as a user's pending friendships,
 * or checks the Intent the tap started.
 */
package com.zaltavio.activity.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltavio.AppTest;
import com.zaltavio.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs J46 and J51: ask for or end a friendship from a profile, and the friends leaderboard. */
public class FriendshipAndLeaderboardTest extends AppTest {

    /**
     * Number of pending friendships the server holds for the user, read from hits.
     */
    private int pending(int userId) {
        return ok(client.userFriends(String.valueOf(userId), map("state", "PENDING"))).hits;
    }

    private static void click(View v) {
        v.performClick();
        // Taps, then idles so the request's answer and its alert are in place before the check.
        idle();
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void requestThenRemoveFriendshipFromProfile() {
        signIn("carol");
        ProfileActivity p = open(ProfileActivity.class, new Intent().putExtra("userId", "4"));
        click(p.findViewById(R.id.imgHeaderIcon));
        assertEquals("Friend Request sent", message());
        // One pending request for user 4 after the first tap; a second tap on the same icon
        // removes it, bringing the count back to 0.
        assertEquals(1, pending(4));
        click(p.findViewById(R.id.imgHeaderIcon));
        assertEquals("Friend Removed", message());
        assertEquals(0, pending(4));
    }

    @Test
    public void friendsLeaderboardShowsTheUserAsYou() {
        signIn("alice");
        FriendsLeaderboardActivity a = open(FriendsLeaderboardActivity.class, null);
        ViewGroup table = a.findViewById(R.id.tblMonthFriendsLeaderboard);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < table.getChildCount(); i++) {
            names.add(((TextView) table.getChildAt(i).findViewById(R.id.tvFriendLeaderboardName)).getText().toString());
        }
        // Three rows: two friends plus the signed-in user, who is labelled "You".
        assertEquals(3, names.size());
        // Sorted so the check does not depend on row order.
        assertEquals(List.of("Bob C", "Dan E", "You"), names.stream().sorted().toList());
        click(table.getChildAt(names.indexOf("Bob C")));
        // userId goes as a String extra.
        assertEquals("2", nextStarted().getStringExtra("userId"));
    }
}
