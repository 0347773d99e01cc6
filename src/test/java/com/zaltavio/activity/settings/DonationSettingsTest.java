/*
 * Checks that the share of cash back chosen on a seek bar is saved to the user and shown again,
 * both on the fundraiser settings screen and on My Rewards. It also checks that leaving a
 * fundraiser clears it. The saves29 helper holds the shared save path: set the bar, submit, wait,
 * then read the value back from the server and from a freshly opened screen.
 */
package com.zaltavio.activity.settings;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zaltavio.AppTest;
import com.zaltavio.R;
import com.zaltavio.activity.MainActivity;
import com.zaltavio.activity.fundraisers.FundraiserLandingPageActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J37, J38: the share of cash back to donate, in the fundraiser settings and in My Rewards. */
public class DonationSettingsTest extends AppTest {

    private static String text(Activity a, int id) {
        // getText returns a CharSequence, which would not equal a String in assertEquals, hence
        // the toString.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Sets the bar to 29 %, saves, and checks the screen closes and a new one reads 29 % back. */
    private void saves29(Activity a, int submit) {
        ((SeekBar) a.findViewById(R.id.sbDonationAmount)).setProgress(29);
        a.findViewById(submit).performClick();
        idle();
        assertTrue(a.isFinishing());
        // The bar's 29 is stored as the fraction 0.29; the delta absorbs floating-point rounding.
        assertEquals(0.29, ok(client.userGet("self")).donatePercent, 0.0001);
        // A new instance of the same class proves the value comes from the server, not from the
        // closed screen.
        assertEquals("29%", text(open(a.getClass(), null), R.id.tvDonatePercent));
    }

    @Test
    public void fundraiserSettingsSaveThePercentAndLeave() {
        signIn("bob");
        FundraiserSettingsActivity a = open(FundraiserSettingsActivity.class, null);
        assertEquals("25%", text(a, R.id.tvDonatePercent));
        assertEquals("Hoboken Food Pantry Drive", text(a, R.id.tvFundraiserSettingsFundraiserName));
        // Tapping the fundraiser name opens its landing page.
        a.findViewById(R.id.tvFundraiserSettingsFundraiserName).performClick();
        started(FundraiserLandingPageActivity.class);
        saves29(a, R.id.btnFundraiserSettingsSubmit);

        // The screen above has finished, so leaving needs a freshly opened one.
        a = open(FundraiserSettingsActivity.class, null);
        a.findViewById(R.id.btnFundraiserSettingsLeave).performClick();
        idle();
        assertEquals("Fundraiser disassociated successfully", ShadowToast.getTextOfLatestToast());
        started(MainActivity.class);
        // After leaving, the user has no fundraiser at all.
        assertNull(ok(client.userGet("self")).fundraiser);
    }

    @Test
    public void myRewardsFromSettingsSavesThePercent() {
        signIn("dan");
        SettingsActivity s = open(SettingsActivity.class, null);
        ((ViewGroup) s.findViewById(R.id.llAccountInfo)).getChildAt(0).performClick();
        started(MyRewardsActivity.class);
        MyRewardsActivity a = open(MyRewardsActivity.class, null);
        // This user starts at 0%, so reaching 29% shows a real change.
        assertEquals("0%", text(a, R.id.tvDonatePercent));
        saves29(a, R.id.btnSubmit);
    }
}
