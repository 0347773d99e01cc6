/*
 * Tests the stub server's authentication through the client. Password and FACEBOOK token logins
 * decide which account self refers to. A wrong password raises LoginException carrying the
 * server's message, and user calls answer 401 with no token or after the server is reset.
 */
package com.zaltavio.stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zaltavio.api.v2.exceptions.LoginException;

import org.junit.Test;

public class AuthTest extends ServerTest {

    @Test
    public void passwordLoginMakesSelfTheTokensUser() {
        login("bob");
        assertEquals("bob@example.com", ok(client.userGet("self")).email);
    }

    @Test
    public void wrongPasswordIsRefusedWithADescription() {
        try {
            // fail is reached only if no LoginException is thrown.
            client.usersLogin("bob@example.com", "secret23");
            fail();
        } catch (LoginException e) {
            assertEquals("Wrong username or password.", e.getMessage());
        }
    }

    @Test
    public void facebookLoginTakesTheUserWhoLinkedTheToken() {
        login("FACEBOOK", "T=fb-test-token");
        // The linked token belongs to user id 1, so self resolves to that user.
        assertEquals(1, ok(client.userGet("self")).id.intValue());
        try {
            // A token that no user has linked must raise LoginException.
            client.usersLogin("FACEBOOK", "T=unlinked-token");
            fail();
        } catch (LoginException expected) {
        }
    }

    @Test
    public void callsForTheUserNeedAValidToken() throws Exception {
        assertEquals(401, client.userGet("self").meta.code);
        login("bob");
        // After reset, the token from the earlier login is refused just as having no token is.
        server.reset();
        assertEquals(401, client.userGet("self").meta.code);
    }
}
