/*
 * Checks ExtendedMoglClient's logins against the stub server. userLogin returns null for a wrong
 * password or an unlinked FACEBOOK token, even right after a successful login. usersLogin on a
 * fresh client returns a token, after which the self lookup resolves to that account.
 */
package com.zaltavio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.zaltavio.AppTest;

import org.junit.Test;

/** The client's logins give the outcome of the login they make (J5, J6). */
public class ExtendedMoglClientTest extends AppTest {

    @Test
    public void aRefusedLoginGivesNoToken() {
        login("alice");
        assertNull(client.userLogin("alice@example.com", "wrong-password", context));
        assertNull(client.userLogin("FACEBOOK", "T=unlinked-token", context));
    }

    @Test
    public void usersLoginWorksOnAFreshClient() {
        assertNotNull(client.usersLogin("bob@example.com", "secret22"));
        assertEquals("bob@example.com", ok(client.userGet("self")).email);
    }
}
