package com.google.android.gms.maps;

import android.support.v4.app.Fragment;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play services' map: draws nothing, keeps markers, circles, camera, settings and
 * listeners. Camera moves finish at once. getMarkers/getCircles and the listener getters are
 * this stand-in's own, for reading its state.
 */
public class GoogleMap {
    private final Fragment fragment;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Circle> circles = new ArrayList<Circle>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private boolean myLocationEnabled;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener onInfoWindowClickListener;

    GoogleMap(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // No permission check; Play services throws SecurityException without location permission.
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, width(), height());
    }

    private int width() {
        return fragment.getView() == null ? 0 : fragment.getView().getWidth();
    }

    private int height() {
        return fragment.getView() == null ? 0 : fragment.getView().getHeight();
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, 0, callback);
    }

    /** Bounds are fitted into the view less the padding; with no laid-out view the zoom stays. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        LatLng target = update.target != null ? update.target : camera.target;
        float zoom = Float.isNaN(update.zoom) ? camera.zoom : update.zoom;
        if (update.bounds != null) {
            double x0 = Projection.x(update.bounds.southwest.longitude), x1 = Projection.x(update.bounds.northeast.longitude);
            double y0 = Projection.y(update.bounds.northeast.latitude), y1 = Projection.y(update.bounds.southwest.latitude);
            target = Projection.latLng((x0 + x1) / 2, (y0 + y1) / 2);
            int w = width() - 2 * update.padding, h = height() - 2 * update.padding;
            // An unlaid-out view keeps the old zoom; Play services throws IllegalStateException.
            if (w > 0 && h > 0) {
                zoom = (float) Math.max(0, Math.min(21, Math.log(Math.min(w / (x1 - x0), h / (y1 - y0))) / Math.log(2)));
            }
        }
        camera = new CameraPosition(target, zoom);
        if (update.dx != 0 || update.dy != 0) {
            camera = new CameraPosition(getProjection().fromScreen(width() / 2.0 + update.dx, height() / 2.0 + update.dy), zoom);
        }
        // Called before returning; Play services finishes the animation later and may call
        // onCancel instead.
        if (callback != null) {
            callback.onFinish();
        }
    }

    public Marker addMarker(MarkerOptions options) {
        // A null position is accepted here; Play services throws IllegalArgumentException.
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(this, options);
        circles.add(circle);
        return circle;
    }

    public void clear() {
        markers.clear();
        circles.clear();
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public List<Circle> getCircles() {
        return circles;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public OnInfoWindowClickListener getOnInfoWindowClickListener() {
        return onInfoWindowClickListener;
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }
}
