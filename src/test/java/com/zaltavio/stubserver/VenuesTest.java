/*
 * Tests venue search, sorting and paging, bookmarks, reward activity and a venue's monthly user
 * totals. Small helpers run a search and collect the ids. cashbackNow repeats the server's rule
 * for the current cash back so that the cashback sort can be checked from the answers alone.
 */
package com.zaltavio.stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaltavio.api.v2.model.RestBusiness;
import com.zaltavio.api.v2.model.RestBusinessUserTotal;
import com.zaltavio.api.v2.model.RestVariableReward;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

public class VenuesTest extends ServerTest {

    private List<RestBusiness> search(Object... params) {
        return ok(client.venuesSearch(map(params))).results;
    }

    private static List<Integer> ids(List<RestBusiness> venues) {
        List<Integer> ids = new ArrayList<Integer>();
        for (RestBusiness b : venues) {
            ids.add(b.id);
        }
        return ids;
    }

    /**
     * Takes the best discount among active rewards, or the default discount when none is active;
     * the starting value of -1 stands for none found yet.
     */
    private static double cashbackNow(RestBusiness b) {
        double best = -1;
        for (RestVariableReward r : b.rewards) {
            best = r.active ? Math.max(best, r.discount) : best;
        }
        return best < 0 ? b.defaultDiscount : best;
    }

    @Test
    public void nearbySearchKeepsVenuesWithinTheDistanceNearestFirst() {
        // With lat, long and a positive distance but no location, only venues within 2 miles are
        // kept. "distance" is not a named sort, so the default applies, which is nearest first
        // whenever coordinates are given.
        List<RestBusiness> near = search("lat", 40.7128, "long", -74.0060, "distance", 2, "sort", "distance", "page", 1);
        assertEquals(Arrays.asList(4, 2, 1), ids(near));
        // Each distance comes back in miles, rounded to hundredths.
        assertEquals(0.46, near.get(1).distance, 0.01);
        assertTrue(near.get(2).distance <= 2);
    }

    @Test
    public void searchFiltersByCityQueryCategoryAndPrice() throws Exception {
        assertEquals(Arrays.asList(6, 7, 8), ids(search("queryLocation", "San Diego", "sort", "abc_asc")));
        // The query is decoded once more by the server. Every word must match, scoring 2 when
        // found in the name and 1 when found only in the categories, and ties are ordered by name.
        assertEquals(Arrays.asList(7, 1), ids(search("query", URLEncoder.encode("pizza", "utf-8"), "sort", "relevance")));
        assertEquals(Arrays.asList(2), ids(search("query", URLEncoder.encode("sushi bar", "utf-8"), "sort", "relevance")));
        assertEquals(Arrays.asList(7, 1), ids(search("categories", "Italian", "sort", "abc_asc")));
        // A "$$$" tier matches venues whose price range has the same number of characters.
        assertEquals(Arrays.asList(6, 2), ids(search("priceRanges", "$$$", "sort", "abc_asc")));
    }

    @Test
    public void sortsAndPages() {
        List<RestBusiness> all = search("sort", "rating", "page", 1);
        for (int i = 1; i < all.size(); i++) {
            assertTrue(all.get(i - 1).rating >= all.get(i).rating);
        }
        all = search("sort", "cashback", "page", 1);
        for (int i = 1; i < all.size(); i++) {
            assertTrue(cashbackNow(all.get(i - 1)) >= cashbackNow(all.get(i)));
        }
        // jackpot_desc orders venues by the first amount of their jackpot, largest first.
        assertEquals(2, search("sort", "jackpot_desc").get(0).id.intValue());
        assertEquals("Empire Burger Co.", search("sort", "abc_asc").get(0).name);
        // hits counts every match, 8 here, even for a page past the end. That page holds no
        // results because a page has 20 entries and page 2 starts at offset 20.
        assertEquals(8, ok(client.venuesSearch(map("page", 2))).hits);
        assertTrue(search("page", 2).isEmpty());
    }

    @Test
    public void bookmarksFollowBookmarkAndRemove() {
        // The Bookmarks category reads the token's user, so without a login the answer is 401.
        fails(401, client.venuesSearch(map("categories", "Bookmarks", "distance", 0)));
        login("alice");
        assertEquals(Arrays.asList(2), ids(search("categories", "Bookmarks", "distance", 0)));
        ok(client.addVenueBookmark("1"));
        assertTrue(ok(client.venueLookup("1")).bookmarked);
        // Compared as sets, since the search orders by name rather than by when each venue was
        // bookmarked.
        assertEquals(new HashSet<Integer>(Arrays.asList(1, 2)), new HashSet<Integer>(ids(search("categories", "Bookmarks"))));
        assertTrue(ok(client.removeVenueBookmark("1")));
        assertFalse(ok(client.venueLookup("1")).bookmarked);
    }

    @Test
    public void rewardsAreActiveInTheirWindowOnTheirDay() {
        RestBusiness cafe = ok(client.venueLookup("4"));
        Calendar now = Calendar.getInstance();
        // Clock time as HHMM, so 14:05 gives 1405, the same form as the rewards' startsAt and
        // endsAt.
        int hhmm = now.get(Calendar.HOUR_OF_DAY) * 100 + now.get(Calendar.MINUTE);
        assertEquals(2, cafe.rewards.size());
        for (RestVariableReward r : cafe.rewards) {
            // Each of today's rewards is active exactly when startsAt is at or before now and
            // endsAt is after it.
            assertEquals(r.startsAt <= hhmm && hhmm < r.endsAt, r.active);
        }
        String today = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(new Date());
        Map<String, List<RestVariableReward>> schedule = cafe.offers.get(0).details.schedule;
        // A Daily entry in the seed is copied to every weekday, so all seven days appear.
        assertEquals(7, schedule.size());
        for (Map.Entry<String, List<RestVariableReward>> day : schedule.entrySet()) {
            // Rewards listed under any day other than today are never marked active.
            assertTrue(day.getKey().equals(today) || !day.getValue().get(0).active);
        }
        fails(404, client.venueLookup("99"));
    }

    @Test
    public void userTotalsRankTheMonthsCashBack() {
        assertEquals(100.0, ok(client.venueSummary("1", map("offset", 0, "numResults", 1))).results.get(0).firstAmount, 0);
        List<RestBusinessUserTotal> month = ok(client.userVenueTotals("1", null)).results;
        assertEquals(3, month.size());
        for (int i = 0; i < month.size(); i++) {
            assertEquals(i + 1, month.get(i).rank);
            assertTrue(i == 0 || month.get(i - 1).curMonthCashback >= month.get(i).curMonthCashback);
        }
        assertEquals(2, ok(client.userVenueTotals("1", map("numResults", 2))).results.size());
        // Asking for one user returns only that user's row, with the rank it holds among all of
        // the month's users.
        RestBusinessUserTotal dan = ok(client.userVenueTotals("1", map("user", 4))).results.get(0);
        assertEquals(4, dan.user.id.intValue());
        assertEquals(3, dan.rank);
        Calendar then = Calendar.getInstance();
        then.add(Calendar.MONTH, -1);
        // The first day of last month in M/d/yyyy form; Calendar months start at 0, which is why 1
        // is added.
        String date = (then.get(Calendar.MONTH) + 1) + "/1/" + then.get(Calendar.YEAR);
        assertEquals(1, ok(client.userVenueTotals("1", map("date", date))).results.get(0).user.id.intValue());
        // A date that cannot be parsed is refused with an error on date.
        fails(400, client.userVenueTotals("1", map("date", "soon")), "date");
    }
}
