/*
 * Part of the stand-in for Google Maps, a renderer inside Google Play services that cannot run
 * here. The map draws nothing: GoogleMap logs what it would draw under the tag "GoogleMap".
 */
package com.google.android.gms.maps;

public class UiSettings {
    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
