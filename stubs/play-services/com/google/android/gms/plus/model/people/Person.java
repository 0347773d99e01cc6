package com.google.android.gms.plus.model.people;

/**
 * Stand-in for Play services' social-profile person; only its Image type is used.
 */
public interface Person {
    interface Image {
        String getUrl();
    }
}
