/*
 * Checks where the help entries lead. The Settings help rows and the learn-more button are tapped
 * and the Intents they start are read. The FAQ screens' WebViews are checked for the URL they
 * loaded and for their loading dialog closing, both after loading and when the screen is destroyed
 * mid-load.
 */
package com.zaltavio.activity.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltavio.AppTest;
import com.zaltavio.R;
import com.zaltavio.activity.donations.ChooseDonationAmount;
import com.zaltavio.activity.settings.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Help items in Settings (J66), the FAQ screens (J67, S38) and "learn more" (J68). */
public class HelpTest extends AppTest {

    /**
     * Taps every row in llHelp whose label equals the given text, then returns the next started
     * Intent; when no row matches, nothing is tapped.
     */
    private Intent tapHelpRow(SettingsActivity settings, String label) {
        LinearLayout rows = settings.findViewById(R.id.llHelp);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tv_setting_name)).getText().toString().equals(label)) {
                row.performClick();
            }
        }
        // If no row matched, this is whatever nextStarted yields, which can be null.
        return nextStarted();
    }

    @Test
    public void helpRowsOpenTheFaqPageAnEmailToSupportAndTheTour() {
        SettingsActivity settings = open(SettingsActivity.class, null);
        Intent faq = tapHelpRow(settings, "FAQ");
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals("http://help.example", faq.getDataString());
        Intent mail = tapHelpRow(settings, "Contact Us");
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // EXTRA_EMAIL holds a String array, and only its first address is checked.
        assertEquals("support@helpdesk.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("MOGL Android Support", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Intent tour = tapHelpRow(settings, "Tour");
        assertEquals(TourActivity.class.getName(), tour.getComponent().getClassName());
        // The tour opened from Settings carries hideButtons set to true.
        assertTrue(tour.getBooleanExtra("hideButtons", false));
    }

    @Test
    public void faqScreensLoadTheirPageOnTheUiThread() {
        FAQActivity screen = open(FAQActivity.class, null);
        WebView page = screen.findViewById(R.id.faq_view);
        assertEquals("http://help.app.example", shadowOf(page).getLastLoadedUrl());
        // The loading dialog is closed once the page has loaded.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        FAQFragment fragment = new FAQFragment();
        // commitNow attaches the fragment at once, so its view exists before idle() runs.
        screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        // The fragment's root view is itself the WebView.
        assertEquals("https://www.app.example/st/faq.ajax", shadowOf((WebView) fragment.getView()).getLastLoadedUrl());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void faqFragmentDialogClosesWithItsScreenMidLoad() {
        ActivityController<FAQActivity> screen = Robolectric.buildActivity(FAQActivity.class).setup();
        idle();
        screen.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FAQFragment()).commitNow();
        // Taken before idle(), so the fragment's loading dialog is still showing.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        screen.pause().stop().destroy(); // as on a rotation
        assertFalse(loading.isShowing());
        // idle() afterwards lets the pending load finish against the destroyed screen, and the
        // test must not fail on it.
        idle();
    }

    @Test
    public void learnMoreOpensTheTrackerPage() {
        open(ChooseDonationAmount.class, null).findViewById(R.id.btnLearnMore).performClick();
        Intent page = nextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://www.vendor.example/tracker", page.getDataString());
    }
}
