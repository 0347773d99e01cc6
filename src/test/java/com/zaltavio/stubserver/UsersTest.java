/*
 * Runs the user endpoints end to end against the reset server: summaries, venue history, signup,
 * alerts, settings, profile and secure updates, OAuth links, payments and name search. Most tests
 * log in first, because these endpoints act on the token's user.
 */
package com.zaltavio.stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zaltavio.api.v2.exceptions.LoginException;
import com.zaltavio.api.v2.model.RestBusinessUserTotal;
import com.zaltavio.api.v2.model.RestTransaction;
import com.zaltavio.api.v2.model.RestUser;
import com.zaltavio.api.v2.model.RestUserTxSummary;
import com.zaltavio.service.ExtendedMoglClient;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class UsersTest extends ServerTest {

    @Test
    public void summaryTotalsTheUsersTransactionsAndDonations() {
        login("alice");
        double cash = 0;
        for (RestTransaction t : ok(client.userTransactions("self")).results) {
            cash += t.cashbackAmount;
        }
        RestUserTxSummary before = ok(client.userSummary("self"));
        // totalCashback is the user's transaction cash back summed and rounded to cents, which is
        // why the comparison uses a tolerance.
        assertEquals(cash, before.totalCashback, 0.001);
        ok(client.donate(map("transaction", 1, "donationValue", 1.0)));
        RestUserTxSummary after = ok(client.userSummary("self"));
        // Donating 1.0 dollar lowers the next pay period by that dollar, while donationLast90
        // counts meals: 1.0 at 0.2 dollars per meal is 5.
        assertEquals(before.nextPayPeriodAmount - 1.0, after.nextPayPeriodAmount, 0.001);
        assertEquals(before.donationLast90 + 5, after.donationLast90, 0.001);
    }

    @Test
    public void venueHistoryCountsVisitsAndJackpotsOnlyKeepsPlacesOneToThree() {
        login("alice");
        for (RestBusinessUserTotal v : ok(client.userVenueHistory("self", null)).results) {
            if (v.business.id == 1) {
                assertEquals(2, v.numVisits);
            }
        }
        List<RestBusinessUserTotal> jackpots = ok(client.userVenueHistory("self", map("jackpotsOnly", true))).results;
        assertFalse(jackpots.isEmpty());
        for (RestBusinessUserTotal j : jackpots) {
            // The jackpots-only history keeps past months in which the user placed 1 to 3 by cash
            // back at that venue, each with that place's jackpot amount.
            assertTrue(j.rank >= 1 && j.rank <= 3);
            assertNotNull(j.jackpotAmount);
        }
    }

    @Test
    public void signupChecksEachFieldAndTheNewUserCanLogIn() {
        // All invalid fields are reported in one answer: the empty first name, the malformed
        // email, a zip that is not five digits and a password under six characters.
        fails(400, client.usersSignup("", "Stone", "not-an-email", "123", "abc", null, null),
                "firstName", "email", "address.postalCode", "password");
        // A form that is otherwise valid fails on email alone when the address already belongs to
        // a user; the match ignores case.
        fails(400, client.usersSignup("Eve", "Stone", "alice@example.com", "92103", "abcdef", null, null), "email");
        RestUser eve = ok(client.usersSignup("Eve", "Stone", "eve@example.com", "92103", "abcdef", null, null));
        // The zip 92103 is mapped to metro 2 through the metros' zip prefixes.
        assertEquals(2, eve.address.metroId.intValue());
        login("eve@example.com", "abcdef");
        assertEquals(eve.id, ok(client.userGet("self")).id);
    }

    @Test
    public void forgotPasswordIsTrueOnlyForAKnownEmail() {
        assertTrue(ok(client.userForgotPassword("carol@example.com")));
        assertFalse(ok(client.userForgotPassword("nobody@example.com")));
    }

    @Test
    public void dismissingAlertsClearsTheCount() {
        login("alice");
        assertTrue(ok(client.userAlerts(null)).results.stream().anyMatch(a -> a.type.equals("TRANSACTION2") && a.targetId == 1L));
        assertTrue(ok(client.userGet("self")).numAlerts > 0);
        // Dismissing stores the current time as seen, and only alerts dated after that time are
        // counted, so the count drops to 0.
        assertEquals(0, ok(client.userAlertsDismiss(null)).numAlerts);
        assertEquals(0, ok(client.userGet("self")).numAlerts);
    }

    @Test
    public void notificationSettingsChangeThroughUpdate() {
        login("alice");
        Map<String, Object> prefs = ok(client.userPreferences());
        assertEquals(10, prefs.size());
        assertEquals(Boolean.TRUE, prefs.get("weeklyStats"));
        ok(client.userUpdate(map("userEmailPreference.weeklyStats", false)));
        assertEquals(Boolean.FALSE, ok(client.userPreferences()).get("weeklyStats"));
        // An unknown preference is refused with an error keyed by the full parameter name.
        fails(400, client.userUpdate(map("userEmailPreference.nope", true)), "userEmailPreference.nope");
    }

    @Test
    public void updateChangesNameZipDonationAndPrivacyOrNothingOnAFault() {
        login("alice");
        // The request sends firstName and lastName, and the server stores them under the
        // lowercased keys the answer reads, such as firstname.
        RestUser u = ok(client.userUpdate(map("firstName", "Ally", "lastName", "Walker", "address.postalCode", "92101")));
        assertEquals("Ally", u.firstname);
        assertEquals(2, u.address.metroId.intValue());
        assertEquals(0.3, ok(client.userUpdate(map("donatePercent", 0.3f))).donatePercent, 0.001);
        assertEquals("FRIENDS", ok(client.userUpdate(map("privacyLevel", "FRIENDS"))).privacyLevel);
        // Both fields are invalid, so both errors come back and nothing is applied, because
        // changes are made on a copy that is kept only when there are no errors. The zip therefore
        // stays 92101.
        fails(400, client.userUpdate(map("address.postalCode", "1234", "privacyLevel", "NOBODY")), "address.postalCode", "privacyLevel");
        assertEquals("92101", ok(client.userGet("self")).address.postalCode);
    }

    @Test
    public void secureNeedsTheCurrentPassword() {
        login("alice");
        // Every secure change needs the current password, and a wrong one fails before the other
        // fields are looked at.
        fails(400, client.userUpdateSecure(map("password", "wrong", "newPassword", "newpass1")), "password");
        fails(400, client.userUpdateSecure(map("password", "secret11", "email", "bob@example.com")), "email");
        ok(client.userUpdateSecure(map("password", "secret11", "newPassword", "newpass1")));
        // The password was just changed to newpass1, so newpass1 is now the current password to
        // send.
        assertEquals("ally@example.com", ok(client.userUpdateSecure(map("password", "newpass1", "email", "ally@example.com"))).email);
        try {
            // The old email and password no longer log in, which the client reports as a
            // LoginException.
            client.usersLogin("alice@example.com", "secret11");
            fail();
        } catch (LoginException expected) {
        }
        login("ally@example.com", "newpass1");
    }

    @Test
    public void oauthLinkListAndUnlink() {
        login("bob");
        assertTrue(ok(client.listOAuth()).isEmpty());
        // Fails on provider because this token is already linked to another user's FACEBOOK login.
        fails(400, client.userOauthLink(map("provider", "FACEBOOK", "ss", "T=fb-test-token")), "provider");
        assertTrue(ok(client.userOauthLink(map("provider", "FACEBOOK", "ss", "T=bob-token"))));
        assertEquals(Arrays.asList("FACEBOOK"), ok(client.listOAuth()));
        ExtendedMoglClient other = new ExtendedMoglClient("test-client", "test-secret");
        // A FACEBOOK login sends "FACEBOOK" as the user name and the T= token as the password; a
        // second client confirms that it resolves to user 2.
        other.userLogin("FACEBOOK", "T=bob-token", context);
        assertEquals(2, ok(other.userGet("self")).id.intValue());
        assertTrue(ok(client.userOauthUnlink("FACEBOOK")));
        // A second unlink answers false because nothing is linked any more.
        assertFalse(ok(client.userOauthUnlink("FACEBOOK")));
    }

    @Test
    public void paymentsAndSearchByName() {
        login("alice");
        // The description is built from the amount, "paid to", the method and the date, so only
        // its start is compared.
        assertTrue(ok(client.userPayments()).results.get(0).paymentDescription.startsWith("$10.00 paid to Visa ending 1111"));
        // Search matches the query anywhere in "first last" regardless of case, so "car" should
        // find only one user.
        List<RestUser> found = ok(client.userSearch(map("query", "car"))).results;
        assertEquals(1, found.size());
        assertEquals("Carol", found.get(0).firstname);
    }
}
