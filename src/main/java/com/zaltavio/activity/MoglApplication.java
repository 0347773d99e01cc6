package com.zaltavio.activity;

import android.app.Application;

/**
 * The application. It keeps whether one of the app's screens is visible, as the screens report on
 * resume and pause, so that NetworkConnectedReceiver opens NoConnectionFound only then.
 */
public class MoglApplication extends Application {

    private static boolean activityVisible;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
