/*
 * Tests friendships on the stub server: approving and denying requests, a request appearing as
 * pending for its recipient, invites, and the friends leaderboard. The count helper reads the hits
 * of the self friends list filtered by a state value.
 */
package com.zaltavio.stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaltavio.api.v2.model.RestUserTxSummary;

import java.util.List;

import org.junit.Test;

public class FriendsTest extends ServerTest {

    private int count(String state) {
        return ok(client.userFriends("self", map("state", state))).hits;
    }

    @Test
    public void approvingAPendingRequestMakesAFriendAndDenyEndsIt() {
        login("alice");
        assertEquals("Carol", ok(client.userFriends("self", map("state", "PENDING"))).results.get(0).friend.firstname);
        // Approving moves the pending request into the confirmed list, taking confirmed friends
        // from 2 to 3.
        assertEquals("Carol", ok(client.userApprove("3")).friend.firstname);
        assertEquals(0, count("PENDING"));
        assertEquals(3, count("CONFIRMED"));
        // Once approved, no pending request remains, so a second approve answers 404. deny still
        // ends the confirmed friendship, and a second deny finds nothing.
        fails(404, client.userApprove("3"));
        assertTrue(ok(client.userDeny("3")));
        assertEquals(2, count("CONFIRMED"));
        fails(404, client.userDeny("3"));
    }

    @Test
    public void aRequestWaitsForTheOtherUser() {
        login("bob");
        // The request stays pending until the other user acts, so it shows in the recipient's
        // PENDING list.
        ok(client.userRequestFriendship("3"));
        login("carol");
        assertEquals("Bob", ok(client.userFriends("self", map("state", "PENDING"))).results.get(0).friend.firstname);
    }

    @Test
    public void inviteKeepsEachInviteeAndRefusesMalformedOnes() {
        login("bob");
        // The invitees are a comma-separated mix of an email address and a phone number, passed as
        // a StringBuilder rather than a String. Each entry becomes one hit.
        assertEquals(2, ok(client.userInvite(map("invitees", new StringBuilder("pal@example.org,555-123-4567"), "message", "Join me"))).hits);
        // One malformed entry rejects the whole invite, with invitees named as the failing field.
        fails(400, client.userInvite(map("invitees", "pal@example.org,not-valid")), "invitees");
    }

    @Test
    public void leaderboardRanksFriendsByMealsOfTheLast90Days() {
        login("alice");
        List<RestUserTxSummary> rows = ok(client.userFriendsLeaderboard("self", null)).results;
        assertEquals(3, rows.size());
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(i + 1, rows.get(i).rank.intValue());
            // Ranks run 1, 2, 3 in order, and donationLast90 never rises further down the list.
            assertTrue(i == 0 || rows.get(i - 1).donationLast90 >= rows.get(i).donationLast90);
        }
        login("dan");
        // An offset of -1 with one result asks for the caller's own row, here user 4 at rank 3.
        RestUserTxSummary own = ok(client.userFriendsLeaderboard("self", map("offset", -1, "numResults", 1))).results.get(0);
        assertEquals(4, own.user.id.intValue());
        assertEquals(3, own.rank.intValue());
    }
}
