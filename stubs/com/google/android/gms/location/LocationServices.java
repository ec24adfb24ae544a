/*
 * Part of the stand-in for the fused location provider, a device service inside Google Play
 * services. It hands on to android.location.LocationManager's last known GPS location.
 */
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
