/*
 * Drives the metro endpoints through the app's client. It checks the gap figures after a donation
 * and after a signup, the month-by-month meal summary, and the rankings of top users and
 * businesses. Each test starts from the reset seed, so expected changes are measured against a
 * reading taken before the change.
 */
package com.zaltavio.stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaltavio.api.v2.model.RestBusinessTxSummary;
import com.zaltavio.api.v2.model.RestMetro;
import com.zaltavio.api.v2.model.RestMetroSummary;
import com.zaltavio.api.v2.model.RestUserTxSummary;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;

public class MetrosTest extends ServerTest {

    @Test
    public void gapFollowsMealsDonatedAndMembers() {
        RestMetro before = ok(client.getMetro(1));
        login("alice");
        ok(client.donate(map("transaction", 1, "donationValue", 4.0)));
        // 4.0 dollars at 0.2 dollars per meal is 20 meals, and gapPercent is this month's meals
        // over the metro's meal goal. The assertion therefore holds only for a goal of 400 and a
        // gap still below its cap of 1.
        assertEquals(before.gapPercent + 20 / 400.0, ok(client.getMetro(1)).gapPercent, 1e-6);
        // The zip 10002 must fall under one of metro 1's zip prefixes for the new user to count as
        // a member there and lower the members still needed by one.
        ok(client.usersSignup("Eve", "Stone", "eve@example.com", "10002", "abcdef", null, null));
        assertEquals(before.gapMembersNeeded - 1, ok(client.getMetro(1)).gapMembersNeeded.intValue());
        fails(404, client.getMetro(9));
    }

    @Test
    public void monthlySummaryStartsWithThisMonth() {
        List<RestMetroSummary> months = ok(client.metroSummary(1, map("numResults", 6))).results;
        assertEquals(6, months.size());
        Calendar first = Calendar.getInstance();
        first.setTime(months.get(0).date);
        assertEquals(Calendar.getInstance().get(Calendar.MONTH), first.get(Calendar.MONTH));
        login("alice");
        ok(client.donate(map("transaction", 1, "donationValue", 2.0)));
        // 2.0 dollars is 10 meals, and they land in the first row because the donation is dated
        // now, in the current month.
        assertEquals(months.get(0).curMonthMealsDonated + 10,
                ok(client.metroSummary(1, map("numResults", 6))).results.get(0).curMonthMealsDonated);
    }

    @Test
    public void topUsersAndBusinessesAreRankedByMealsDonated() {
        List<RestUserTxSummary> users = ok(client.metroTopUsers(1, map("numResults", 5))).results;
        assertEquals(3, users.size());
        for (int i = 0; i < users.size(); i++) {
            assertEquals(i + 1, users.get(i).rank.intValue());
            assertTrue(i == 0 || users.get(i - 1).donationLast90 >= users.get(i).donationLast90);
        }
        List<RestBusinessTxSummary> venues = ok(client.metroTopBusinesses(1, map("numResults", 5))).results;
        assertEquals(5, venues.size());
        for (int i = 1; i < venues.size(); i++) {
            assertTrue(venues.get(i - 1).mealsDonated90 >= venues.get(i).mealsDonated90);
        }
    }
}
