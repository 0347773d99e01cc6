package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric's SDK set-up: starts nothing and sends nothing.
 */
public class Fabric {
    private static final Fabric INSTANCE = new Fabric();

    /**
     * Ignores the context and kits and returns one shared instance; the real Fabric.with starts
     * the given kits.
     */
    public static Fabric with(Context context, Kit... kits) {
        return INSTANCE;
    }
}
