/*
 * Checks that PersistentCookieStore writes cookies through to the app's storage. A cookie added
 * through one instance is read back, with its name, value and domain, by a fresh instance on the
 * same Context, and clear empties what later instances see.
 */
package com.zaltavio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistentCookieStoreTest {

    @Test
    public void cookiesOutliveTheStoreUntilCleared() {
        Context context = RuntimeEnvironment.getApplication();
        BasicClientCookie auth = new BasicClientCookie("MOJO_AUTH", "abc");
        auth.setDomain("localhost");
        auth.setPath("/");
        // The writing instance is dropped at once, so only persisted state can reach the next one.
        new PersistentCookieStore(context).addCookie(auth);

        PersistentCookieStore reopened = new PersistentCookieStore(context);
        Cookie cookie = reopened.getCookies().get(0);
        assertEquals("MOJO_AUTH", cookie.getName());
        assertEquals("abc", cookie.getValue());
        assertEquals("localhost", cookie.getDomain());

        // A third instance is checked after clear, so clear must remove the stored copy and not
        // only the in-memory list.
        reopened.clear();
        assertTrue(new PersistentCookieStore(context).getCookies().isEmpty());
    }
}
