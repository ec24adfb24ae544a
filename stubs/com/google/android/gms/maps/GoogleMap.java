/*
 * Part of the stand-in for Google Maps, a renderer inside Google Play services that cannot run
 * here. The map draws nothing: GoogleMap logs what it would draw under the tag "GoogleMap".
 */
package com.google.android.gms.maps;

import android.util.Log;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

    static final String TAG = "GoogleMap";

    private final UiSettings uiSettings = new UiSettings();

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public void setMyLocationEnabled(boolean enabled) {
        Log.d(TAG, "my-location " + (enabled ? "on" : "off"));
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
    }

    public void moveCamera(CameraUpdate update) {
        Log.d(TAG, "camera " + update.target + " zoom " + update.zoom);
    }

    public void clear() {
        Log.d(TAG, "clear");
    }

    public void addMarker(MarkerOptions options) {
        Log.d(TAG, "marker " + options.title + " at " + options.position + " icon "
                + options.icon.bitmap.getWidth() + "x" + options.icon.bitmap.getHeight());
    }

    public Circle addCircle(CircleOptions options) {
        Log.d(TAG, "circle at " + options.center + " radius " + options.radius
                + " colour " + String.format("#%08X", options.strokeColor));
        return new Circle(options.center);
    }
}
