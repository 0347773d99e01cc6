/*
 * Turns on disk caching once at process start and keeps one process-wide flag that screens set on
 * resume and clear on pause.
 */
package com.zaltavio.activity;

import android.app.Application;

import com.zaltavio.service.DataService;

/**
 * The application. It keeps whether one of the app's screens is visible, as the screens report on
 * resume and pause, so that NetworkConnectedReceiver opens NoConnectionFound only then.
 */
public class MoglApplication extends Application {

    /**
     * Static, so it lives as long as the process and starts out false.
     */
    private static boolean activityVisible;

    @Override
    public void onCreate() {
        super.onCreate();
        // Images, JSON and cookies kept on disk from the start.
        DataService.getInstance().enableDiskCache(this);
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        // Moving between screens pauses the old one before the new one resumes, so the flag is
        // briefly false.
        activityVisible = false;
    }
}
