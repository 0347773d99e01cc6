package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for Play services' camera move: a new target and/or zoom, bounds to fit, or a pixel
 * scroll. {@link GoogleMap} applies it.
 */
public final class CameraUpdate {
    final LatLng target;
    final float zoom;
    final LatLngBounds bounds;
    final int padding;
    final float dx, dy;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding, float dx, float dy) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
        this.dx = dx;
        this.dy = dy;
    }
}
