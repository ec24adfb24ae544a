/*
 * Part of the stand-in for Google Maps, a renderer inside Google Play services that cannot run
 * here. The map draws nothing: GoogleMap logs what it would draw under the tag "GoogleMap".
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
