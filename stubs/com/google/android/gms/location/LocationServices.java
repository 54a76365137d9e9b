// Stand-in for Google Play services' LocationServices: no Play services on this host; hands out
// a FusedLocationProviderClient backed by Android's own LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
