/*
 * Part of the stand-in for Google Maps, a renderer inside Google Play services that cannot run
 * here. The map draws nothing: GoogleMap logs what it would draw under the tag "GoogleMap".
 */
package com.google.android.gms.maps.model;

import android.util.Log;

public class Circle {
    private final LatLng center;

    public Circle(LatLng center) {
        this.center = center;
    }

    public LatLng getCenter() {
        return center;
    }

    public void remove() {
        Log.d("GoogleMap", "circle removed");
    }
}
