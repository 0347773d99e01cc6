/*
 * Tests linking and unlinking a Facebook login on the connected-accounts screen, opened directly
 * or from the Settings list. Each case signs in an app user and sets the static Facebook token.
 * One button toggles between connect and disconnect, and the result is checked on the status label
 * and in the server's OAuth list. The @After method clears the static token so it does not carry
 * into other tests.
 */
package com.zaltavio.activity.settings;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltavio.AppTest;
import com.zaltavio.R;
import com.zaltavio.facebook.FacebookService;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job J50: link and unlink the signed-in Facebook account. */
public class FacebookConnectTest extends AppTest {

    @After
    public void signOutOfFacebook() {
        FacebookService.setAccessToken(null);
    }

    /**
     * The app session and the Facebook token are both in place before the screen opens, since it
     * reads its state on opening.
     */
    private FacebookConnectedActivity openAs(String name, String facebookToken) {
        signIn(name);
        FacebookService.setAccessToken(facebookToken);
        return open(FacebookConnectedActivity.class, null);
    }

    @Test
    public void connectThenDisconnectFacebook() {
        FacebookConnectedActivity a = openAs("bob", "bob-fb-token");
        TextView status = a.findViewById(R.id.tvFacebookConnectedStatus);
        assertEquals("Currently Not Connected", status.getText().toString());
        // The same button connects when not linked and disconnects when linked, so two clicks
        // return to the start.
        a.findViewById(R.id.btnFacebookConnect).performClick();
        idle();
        assertEquals("Currently Connected", status.getText().toString());
        // The server now lists exactly one provider, FACEBOOK, for this user.
        assertEquals(List.of("FACEBOOK"), ok(client.listOAuth()));
        a.findViewById(R.id.btnFacebookConnect).performClick();
        idle();
        assertEquals("Currently Not Connected", status.getText().toString());
        assertEquals(List.of(), ok(client.listOAuth()));
    }

    @Test
    public void disconnectFromSettings() {
        signIn("alice"); // linked to fb-test-token
        FacebookService.setAccessToken("fb-test-token");
        SettingsActivity settings = open(SettingsActivity.class, null);
        // The third preferences row is Facebook; the label check catches a change in row order.
        View row = ((ViewGroup) settings.findViewById(R.id.llPreferences)).getChildAt(2);
        assertEquals("Facebook", ((TextView) row.findViewById(R.id.tv_setting_name)).getText().toString());
        row.performClick();
        // The intent the row started is used to open the screen, so it gets the flow's extras.
        FacebookConnectedActivity a = open(FacebookConnectedActivity.class, started(FacebookConnectedActivity.class));
        assertEquals("Currently Connected", ((TextView) a.findViewById(R.id.tvFacebookConnectedStatus)).getText().toString());
        a.findViewById(R.id.btnFacebookConnect).performClick();
        idle();
        assertEquals(List.of(), ok(client.listOAuth()));
    }

    @Test
    public void connectingAFacebookLoginOfAnotherAccountFails() {
        // This token already belongs to another account, so linking it must fail with a toast and
        // the status must stay unchanged.
        FacebookConnectedActivity a = openAs("bob", "fb-test-token");
        a.findViewById(R.id.btnFacebookConnect).performClick();
        idle();
        assertEquals("Couldn't link Facebook account", ShadowToast.getTextOfLatestToast());
        assertEquals("Currently Not Connected", ((TextView) a.findViewById(R.id.tvFacebookConnectedStatus)).getText().toString());
    }
}
