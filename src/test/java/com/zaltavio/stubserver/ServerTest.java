/*
 * Gives each test the shared server, freshly reset, and a new client, along with helpers to log
 * in, unwrap success answers, check error answers and build parameter maps. connect() runs before
 * each test, and shared() resets the server state and sets api.host and push.host before the
 * client is created.
 */
package com.zaltavio.stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.service.ExtendedMoglClient;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the stand-in server's tests: the shared server reset to its seed, and the app's own
 * client pointed at it. Seeded users: alice (1), bob (2), carol (3), dan (4) @example.com,
 * passwords secret11 … secret44.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected ApiServer server;
    protected ExtendedMoglClient client;
    protected Context context;

    @Before
    public void connect() throws Exception {
        server = ApiServer.shared();
        context = RuntimeEnvironment.getApplication();
        client = new ExtendedMoglClient("test-client", "test-secret");
    }

    /** Logs in as a seeded user by first name, e.g. "alice". */
    protected void login(String name) {
        // The password digit comes from the name's first letter: 'a' sits at index 1 of "xabcd",
        // so alice gets secret11 and dan gets secret44. Any other initial gives -1, which produces
        // "secret-11".
        login(name + "@example.com", "secret" + ("xabcd".indexOf(name.charAt(0)) * 11));
    }

    protected void login(String user, String password) {
        assertNotNull(client.userLogin(user, password, context));
    }

    protected static <T> T ok(RestResponse<T> r) {
        // The server's error text is the assertion message, so a failed call shows why it was
        // refused.
        assertEquals(r.meta.error, 200, r.meta.code);
        return r.response;
    }

    /** Asserts an error answer with that code and a message for each field named. */
    protected static void fails(int code, RestResponse<?> r, String... fields) {
        assertEquals(code, r.meta.code);
        assertNotNull(r.meta.error);
        for (String f : fields) {
            assertTrue(r.meta.errorDetails.toString(), r.meta.errorDetails.containsKey(f));
        }
    }

    /**
     * Reads the arguments as key, value pairs. An odd count throws ArrayIndexOutOfBoundsException,
     * and a key that is not a String throws ClassCastException.
     */
    protected static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }
}
