package com.google.android.gms.location;

import android.app.Activity;

/** Stand-in for Google Play services' LocationServices: the fused client reads Android's LocationManager. */
public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
