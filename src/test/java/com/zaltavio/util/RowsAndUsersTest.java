/*
 * Checks two things: that two User objects with the same id act as one hash key, and that the
 * fundraiser and friends-leaderboard adapters size each row's bar from that row's own data when
 * one view is bound to rows 0, 1 and 0 in turn. Each bar's width is read after layout as a share
 * of its parent's width.
 */
package com.zaltavio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;

import com.zaltavio.AppTest;
import com.zaltavio.R;
import com.zaltavio.api.v2.model.RestCompactUser;
import com.zaltavio.api.v2.model.RestFundraiser;
import com.zaltavio.api.v2.model.RestFundraiserSummary;
import com.zaltavio.api.v2.model.RestUrl;
import com.zaltavio.api.v2.model.RestUserTxSummary;
import com.zaltavio.model.User;
import com.zaltavio.util.adapters.FundraiserSearchListAdapter;
import com.zaltavio.widget.FriendLeaderboardAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Users as keys, and progress bars of list rows that a recycled view binds again. */
public class RowsAndUsersTest extends AppTest {

    @Test
    public void usersWithTheSameIdAreOneKey() {
        User a = new User(), b = new User();
        a.setUserId(7);
        b.setUserId(7);
        // This holds only if User's equals and hashCode both depend on the user id alone.
        assertTrue(new HashSet<User>(List.of(a)).contains(b));
    }

    private static RestCompactUser person(int id) {
        RestCompactUser u = new RestCompactUser();
        u.id = id;
        u.firstname = "Ann";
        u.lastname = "Lee";
        u.thumbnailUrl = new RestUrl("");
        return u;
    }

    /**
     * Shows row 0 on the screen, binds rows 0, 1 and 0 into that view in turn, and gives the bar's
     * width after each layout as a share of its frame.
     */
    private static List<Double> barShares(Activity a, ArrayAdapter<?> adapter, int bar) {
        List<Double> shares = new ArrayList<Double>();
        // Row 0 is inflated once and put on screen so that it gets a real layout; the later calls
        // bind into that same view, as a list does when it reuses rows.
        View row = adapter.getView(0, null, null);
        a.setContentView(row);
        for (int position : new int[] {0, 1, 0}) {
            adapter.getView(position, row, null);
            // A second of looper time lets the posted layout and bar updates run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            View v = row.findViewById(bar);
            // Rounded to hundredths, so a bar 240 wide in a frame 300 wide gives 0.8.
            shares.add(Math.round(100.0 * v.getWidth() / ((View) v.getParent()).getWidth()) / 100.0);
        }
        return shares;
    }

    @Test
    public void recycledRowsShowTheirOwnProgress() {
        Activity a = Robolectric.setupActivity(Activity.class);
        List<RestFundraiser> fundraisers = new ArrayList<RestFundraiser>();
        ArrayList<RestUserTxSummary> friends = new ArrayList<RestUserTxSummary>();
        for (double raised : new double[] {80, 40}) {
            RestFundraiser f = new RestFundraiser();
            f.organizer = person(1);
            f.thumbnailUrl = f.organizer.thumbnailUrl;
            f.goalAmount = 100.0;
            f.fundraiserSummary = new RestFundraiserSummary();
            f.fundraiserSummary.totalCashback = raised;
            fundraisers.add(f);
            RestUserTxSummary s = new RestUserTxSummary();
            s.user = person((int) raised);
            // Ranks 1 and 2 follow list order, and the friend ids 80 and 40 reuse the raised
            // amounts.
            s.rank = fundraisers.size();
            s.donationLast90 = raised;
            friends.add(s);
        }
        // The fundraiser bar shows raised over goal: 80 and 40 out of 100 give 0.8 and 0.4, and
        // row 0 gives 0.8 again once it is bound back into the view.
        assertEquals(List.of(0.8, 0.4, 0.8), barShares(a, new FundraiserSearchListAdapter(a,
                R.layout.fundraiser_search_results_item_layout, a, fundraisers), R.id.tvFundraiserSearchResultsThermometer));
        // The leaderboard bar is expected relative to the largest donation, so 80 fills the bar
        // and 40 fills half of it.
        assertEquals(List.of(1.0, 0.5, 1.0), barShares(a, new FriendLeaderboardAdapter(a,
                R.layout.month_jackpot_friends_leaderboard_item, friends, "2"), R.id.tvFriendsLeaderboardMealsDonated));
    }
}
