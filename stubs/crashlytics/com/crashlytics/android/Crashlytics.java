package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics crash-reporting kit: crashes go to the log as usual, nothing is sent.
 */
public class Crashlytics extends Kit {
}
