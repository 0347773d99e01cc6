/*
 * Lazily builds one shared client on first call; synchronization keeps concurrent first calls from
 * creating two.
 */
package com.zaltavio.service;

import com.zaltavio.api.v2.MoglClient;

public class MOGLService {
    private static MoglClient client = null;

    public static synchronized MoglClient getClient()
    {
        if (client == null)
            client = new ExtendedMoglClient("YOUR_MOGL_CLIENT_ID", "YOUR_MOGL_CLIENT_ID");
        return client;
    }
}
