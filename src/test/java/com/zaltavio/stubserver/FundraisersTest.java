/*
 * Tests fundraisers on the stub server. The summary total matches the sum of the listed donations,
 * supporters are ranked by amount, and joining and leaving set the user's fundraiser. Name search
 * pages with an offset and count, and unknown fundraiser ids answer 404.
 */
package com.zaltavio.stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zaltavio.api.v2.model.RestFundraiser;
import com.zaltavio.api.v2.model.RestFundraiserUserTotal;
import com.zaltavio.api.v2.model.RestResults;
import com.zaltavio.api.v2.model.RestUserDonation;

import java.util.List;

import org.junit.Test;

public class FundraisersTest extends ServerTest {

    @Test
    public void summaryTotalsTheRecordedDonations() {
        RestFundraiser f = ok(client.getFundraiser(1));
        assertEquals("Hoboken Food Pantry Drive", f.name);
        assertEquals(1, f.organizer.id.intValue());
        double sum = 0;
        // The sum only matches the summary if this 30-entry page holds every recorded donation.
        for (RestUserDonation d : ok(client.getDonationList(1, 30)).results) {
            sum += d.cashValue;
        }
        assertEquals(sum, ok(client.getFundraiserSummary(1)).totalCashback, 0.001);
        fails(404, client.getFundraiser(9));
    }

    @Test
    public void supportersAreRankedByAmount() {
        List<RestFundraiserUserTotal> totals = ok(client.getUserFundraiserTotals(1, 15)).results;
        assertEquals(2, totals.size());
        assertEquals(1, totals.get(0).user.id.intValue());
        // The first supporter is user 1, and the second gave no more than the first.
        assertTrue(totals.get(0).amount >= totals.get(1).amount);
    }

    @Test
    public void joinAndLeaveSetTheUsersFundraiser() {
        login("dan");
        assertNull(ok(client.userGet("self")).fundraiser);
        assertTrue(ok(client.joinFundraiser(3)));
        assertEquals(3, ok(client.userGet("self")).fundraiser.id.intValue());
        // leave answers true while the user is in the fundraiser and false once the user is
        // already out.
        assertTrue(ok(client.leaveFundraiser(3)));
        assertNull(ok(client.userGet("self")).fundraiser);
        assertFalse(ok(client.leaveFundraiser(3)));
        fails(404, client.joinFundraiser(9));
    }

    @Test
    public void searchMatchesNamesWithOffsetAndCount() {
        // The lowercase query matches a name written with a capital, and only part of the name is
        // needed.
        assertEquals("Brooklyn Soup Kitchen", ok(client.doFundraiserSearch("soup", 0, 25)).results.get(0).name);
        // A null query matches all 3 fundraisers. Offset 1 with count 1 returns only the second,
        // id 2.
        RestResults<RestFundraiser> page = ok(client.doFundraiserSearch(null, 1, 1));
        assertEquals(3, page.hits);
        assertEquals(1, page.results.size());
        assertEquals(2, page.results.get(0).id.intValue());
    }
}
