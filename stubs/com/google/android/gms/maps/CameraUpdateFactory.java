/*
 * Part of the stand-in for Google Maps, a renderer inside Google Play services that cannot run
 * here. The map draws nothing: GoogleMap logs what it would draw under the tag "GoogleMap".
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(target, zoom);
    }
}
