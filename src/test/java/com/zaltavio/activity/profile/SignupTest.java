/*
 * Drives the forgot-password, donation-percent, email and Facebook sign-up, card-skip and offline
 * flows through real screens. It asserts on dialogs, toasts, the next started intent and what the
 * API client reads back from the server afterwards. Each test opens a screen, types into fields
 * and clicks. It then calls idle before checking, so that work started by the click has finished.
 * The helpers next, dialog, signUp and send hold no state of their own; the only shared state is
 * the static Facebook token.
 */
package com.zaltavio.activity.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zaltavio.AppTest;
import com.zaltavio.R;
import com.zaltavio.activity.LoginActivity;
import com.zaltavio.activity.MainActivity;
import com.zaltavio.activity.donations.ChooseDonationAmount;
import com.zaltavio.activity.settings.AddCardActivity;
import com.zaltavio.api.v2.model.RestUser;
import com.zaltavio.facebook.FacebookService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Forgot password, choosing a donation percent, signing up (email, Facebook) and the card step. */
public class SignupTest extends AppTest {

    /**
     * Expected as a dialog from forgot password and as a toast from sign-up when no connection can
     * be made, so both checks in the offline test compare the same words.
     */
    private static final String OFFLINE = "Unable to reach the server, please try again later";

    @After
    public void signOutOfFacebook() {
        // Runs after every test, failing ones included, because several tests set this static
        // token and it would otherwise carry into the next test.
        FacebookService.setAccessToken(null);
    }

    /** The screen started last, checked to be of that class. */
    private Intent next(Class<?> screen) {
        // Each call takes the next started intent in turn, so calling next repeatedly walks the
        // flow step by step; the class-name comparison fails with both names shown when the flow
        // went elsewhere.
        Intent intent = nextStarted();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Opens the sign-up screen, fills first, last name, zip, email and password and sends it. */
    private SignupActivity signUp(Intent intent, String... typed) {
        // A null intent opens the screen with no extras, as the error and offline tests do.
        return send(open(SignupActivity.class, intent), typed);
    }

    private static SignupActivity send(SignupActivity signup, String... typed) {
        // The id order matches the order of the typed arguments; typed must hold at least five
        // values or the loop throws ArrayIndexOutOfBoundsException.
        int[] fields = {R.id.signup_fname, R.id.signup_lname, R.id.signup_zip, R.id.signup_email, R.id.signup_password};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) signup.findViewById(fields[i])).setText(typed[i]);
        }
        // The click handler is called directly with a null view; idle then lets the sign-up
        // request and its callback finish before the caller asserts.
        signup.signupClickHandler(null);
        idle();
        return signup;
    }

    @Test
    public void forgotPasswordForAnEmptyAnUnknownAndAKnownEmail() {
        ForgotPasswordActivity forgot = open(ForgotPasswordActivity.class, null);
        forgot.findViewById(R.id.btnResetPassword).performClick();
        // An empty email is refused on the device with a dialog, before any request is made, so no
        // idle is needed here.
        assertEquals("Please enter an email address", shadowOf(dialog()).getMessage());

        ((EditText) forgot.findViewById(R.id.etEmailReset)).setText("nobody@example.com");
        forgot.findViewById(R.id.btnResetPassword).performClick();
        idle();
        // An address the server does not know gives a toast and keeps the screen open for another
        // try.
        assertEquals("We couldn't find an account with that email address.", ShadowToast.getTextOfLatestToast());
        assertFalse(forgot.isFinishing());

        ((EditText) forgot.findViewById(R.id.etEmailReset)).setText("carol@example.com");
        forgot.findViewById(R.id.btnResetPassword).performClick();
        idle();
        assertEquals("An email with a link to reset your password has been sent.", ShadowToast.getTextOfLatestToast());
        // A known address sends the reset mail and closes the screen.
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void chosenPercentGoesWithTheSignUpThenTheCardStep() {
        ChooseDonationAmount choose = open(ChooseDonationAmount.class, null);
        ((SeekBar) choose.findViewById(R.id.sbDonationAmount)).setProgress(25);
        // The label follows the bar: progress 25 reads "25%".
        assertEquals("25%", ((TextView) choose.findViewById(R.id.tvDonatePercent)).getText());
        choose.findViewById(R.id.btnNext).performClick();
        assertTrue(choose.isFinishing());

        // The chosen percent travels in the intent that starts sign-up, which is why the intent
        // returned by next is passed straight into signUp.
        signUp(next(SignupActivity.class), "Erin", "Fox", "92101", "erin@example.com", "secret55");
        // Coming from sign-up, the card screen is told to show its skip link.
        assertTrue(next(AddCardActivity.class).getBooleanExtra("showSkip", false));
        // The progress dialog shown during the request must be gone once sign-up succeeds.
        assertFalse(dialog().isShowing());
        client.getAccessToken(context);
        RestUser erin = ok(client.userGet("self"));
        assertEquals("Erin", erin.firstname);
        // Progress 25 on the bar is stored as the fraction 0.25.
        assertEquals(0.25, erin.donatePercent, 1e-6);
    }

    @Test
    public void signUpListsEachMistakeTheServerFinds() {
        // An empty first name, a three-digit zip, an address already in use and a three-character
        // password each break a different server rule, so all four messages must be listed.
        signUp(null, "", "Fox", "921", "alice@example.com", "abc");
        AlertDialog mistakes = dialog();
        assertEquals("Please correct the following:", shadowOf(mistakes).getTitle());
        String message = shadowOf(mistakes).getMessage().toString();
        for (String m : new String[] {"Please enter your first name.", "Please enter a 5 digit zip code.",
                "This email address is already in use.", "The password needs at least 6 characters."}) {
            // Each mistake must appear as its own "- " line ending in a newline, so the list
            // format is checked and not just the words; the whole message is the failure text.
            assertTrue(message, message.contains("- " + m + "\n"));
        }
        // After the negative button, no dialog, the progress dialog included, may still be
        // showing.
        mistakes.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(ShadowAlertDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing()));
    }

    @Test
    public void facebookSignUpLogsInALinkedAccountElseClosesItsDialog() {
        SignupActivity signup = open(SignupActivity.class, null);
        // A token with no account behind it: the lookup ends quietly, closing its dialog and
        // leaving the screen open.
        FacebookService.setAccessToken("not-linked");
        signup.findViewById(R.id.btnFacebookConnect).performClick();
        idle();
        assertFalse(dialog().isShowing());
        assertFalse(signup.isFinishing());

        // A token already tied to an account logs straight in, starting the main screen and
        // closing sign-up.
        FacebookService.setAccessToken("fb-test-token");
        signup.findViewById(R.id.btnFacebookConnect).performClick();
        idle();
        next(MainActivity.class);
        assertEquals("There is already a Mogl account associated with this Facebook info. You are now logged in.",
                ShadowToast.getTextOfLatestToast());
        assertFalse(dialog().isShowing());
        assertTrue(signup.isFinishing());
    }

    @Test
    public void facebookSignUpOfANewAccountLinksIt() {
        SignupActivity signup = open(SignupActivity.class, null);
        // The Facebook connect click comes first, and the sign-up sent next on the same screen
        // creates an account tied to this token, which the later Facebook login shows.
        FacebookService.setAccessToken("erin-fb-token");
        signup.findViewById(R.id.btnFacebookConnect).performClick();
        idle();
        send(signup, "Erin", "Fox", "92101", "erin@example.com", "secret55");
        next(AddCardActivity.class);
        client.setAccessToken(context); // logged out

        LoginActivity login = open(LoginActivity.class, null);
        login.findViewById(R.id.btnFacebookConnect).performClick();
        idle();
        // The login screen reports success through its result code; reading the user back then
        // shows which account the Facebook login signed in.
        assertEquals(20, shadowOf(login).getResultCode());
        client.getAccessToken(context);
        assertEquals("Erin", ok(client.userGet("self")).firstname);
    }

    @Test
    public void skippingTheCardLeadsThroughToTheRestaurants() {
        // The showSkip extra is what offers the skip link, as sign-up sets it.
        AddCardActivity card = open(AddCardActivity.class, new Intent().putExtra("showSkip", true));
        card.findViewById(R.id.tvSkip).performClick();
        // Each step's started intent is passed to open, so the next screen is built with the
        // extras the flow gave it.
        DontLikeCashbackActivity dontLike = open(DontLikeCashbackActivity.class, next(DontLikeCashbackActivity.class));
        dontLike.findViewById(R.id.btnSkip).performClick();
        open(SignupFinishedActivity.class, next(SignupFinishedActivity.class))
                .findViewById(R.id.btnNearbyRestaurants).performClick();
        next(MainActivity.class);
        // The cash-back screen stays usable after the flow moved on; its link-card button simply
        // closes it.
        dontLike.findViewById(R.id.btnLinkCard).performClick();
        assertTrue(dontLike.isFinishing());
    }

    @Test
    public void offlineForgotPasswordAndSignUpShowAMessage() {
        ProxySelector online = ProxySelector.getDefault();
        // The unresolved host under the reserved .invalid name can never be reached, so the port
        // does not matter; connectFailed is left empty because failing is the aim.
        ProxySelector.setDefault(new ProxySelector() { // every connection fails, as without a network
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.SOCKS, InetSocketAddress.createUnresolved("offline.invalid", 1)));
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // The default selector is global to the JVM, so the finally block restores it even when an
        // assertion fails, keeping later tests online.
        try {
            ForgotPasswordActivity forgot = open(ForgotPasswordActivity.class, null);
            ((EditText) forgot.findViewById(R.id.etEmailReset)).setText("carol@example.com");
            forgot.findViewById(R.id.btnResetPassword).performClick();
            idle();
            // Forgot password reports the failure in a dialog, while sign-up reports it in a toast
            // and closes its progress dialog.
            assertEquals(OFFLINE, shadowOf(dialog()).getMessage());

            signUp(null, "Erin", "Fox", "92101", "erin@example.com", "secret55");
            assertEquals(OFFLINE, ShadowToast.getTextOfLatestToast());
            assertFalse(dialog().isShowing());
        } finally {
            ProxySelector.setDefault(online);
        }
    }
}
