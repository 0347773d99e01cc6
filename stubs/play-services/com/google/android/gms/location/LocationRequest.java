package com.google.android.gms.location;

/**
 * Stand-in for Play services' location request: the update intervals.
 */
public class LocationRequest {
    private long interval = 3600000, fastestInterval = 600000;

    public LocationRequest setInterval(long millis) {
        // Negatives accepted here; Play services throws IllegalArgumentException.
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }
}
