/*
 * Tests donations on the stub server. A donation draws from a transaction's remaining cash back,
 * is credited to the fundraiser's total and to the venue's 90-day meal count, and appears in the
 * user's list. An amount over what is left, and a transaction the user cannot see, are refused.
 */
package com.zaltavio.stubserver;

import static org.junit.Assert.assertEquals;

import com.zaltavio.api.v2.model.RestUserDonation;

import org.junit.Test;

public class DonationsTest extends ServerTest {

    /**
     * Reads mealsDonated90 from the first result of the venue summary.
     */
    private int meals90(String venue) {
        return ok(client.venueSummary(venue, null)).results.get(0).mealsDonated90;
    }

    @Test
    public void donatingTakesFromTheTransactionsCashBackAndRecordsIt() {
        login("alice");
        RestUserDonation lookup = ok(client.donateLookup(map("transaction", 4)));
        // Before donating, transaction 4 has 5.80 left and is tied to fundraiser 1.
        assertEquals(5.80, lookup.cashValue, 0.001);
        assertEquals(1, lookup.fundraiser.id.intValue());
        double raised = ok(client.getFundraiserSummary(1)).totalCashback;
        int meals = meals90("2");
        RestUserDonation d = ok(client.donate(map("transaction", 4, "donationValue", 1.8)));
        assertEquals(1.8, d.cashValue, 0.001);
        assertEquals(1, d.fundraiser.id.intValue());
        // 5.80 minus the 1.8 donated leaves 4.0 for the next lookup.
        assertEquals(4.0, ok(client.donateLookup(map("transaction", 4))).cashValue, 0.001);
        assertEquals(raised + 1.8, ok(client.getFundraiserSummary(1)).totalCashback, 0.001);
        // The 1.8 donation adds 9 meals to venue 2's 90-day count.
        assertEquals(meals + 9, meals90("2"));
        // The user's donation list holds 3 entries once this donation is recorded.
        assertEquals(3, ok(client.donateList(null)).hits);
    }

    @Test
    public void moreThanIsLeftOrAnotherUsersTransactionIsRefused() {
        login("alice");
        // 5.81 is one cent above the 5.80 left, so the refusal names donationValue.
        fails(400, client.donate(map("transaction", 4, "donationValue", 5.81)), "donationValue");
        fails(404, client.donateLookup(map("transaction", 2)));
    }
}
