package com.zaltavio.content;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Instance ID listener that restarts device registration when the token changes
 *
 */
public class MoglInstanceIdListenerService extends InstanceIDListenerService {

    private static final String TAG = "MoglInstanceIDLS";

    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onTokenRefresh() {
        // Start the registration service to handle the updated Instance ID token.
        Intent intent = new Intent(this, MoglRegistrationIntentService.class);
        // The token is not read here; MoglRegistrationIntentService does all the registration
        // work.
        startService(intent);
    }
}
