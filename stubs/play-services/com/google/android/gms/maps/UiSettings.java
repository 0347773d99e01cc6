package com.google.android.gms.maps;

/**
 * Stand-in for Play services' map UI settings: the flags set.
 */
public class UiSettings {
    /**
     * The flags are only stored here, and no control appears or disappears as it would in Play
     * services.
     */
    private boolean compass = true, myLocationButton = true, zoomControls = true;

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public boolean isCompassEnabled() {
        return compass;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButton;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControls;
    }
}
