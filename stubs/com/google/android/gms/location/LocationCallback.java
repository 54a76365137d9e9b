// Stand-in for Google Play services' LocationCallback: no Play services on this host; receives
// the fixes that FusedLocationProviderClient takes from Android's LocationManager.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult locationResult) {
    }
}
