// Stand-in for Google Play services' FusedLocationProviderClient: no Play services on this host;
// location comes from Android's own LocationManager (gps, network and fused providers): the
// newest last known fix at once, then every update, until removeLocationUpdates.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {

    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, "fused"};

    private final LocationManager locationManager;
    private final Map<LocationCallback, List<LocationListener>> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback,
                                       Looper looper) {
        removeLocationUpdates(callback);
        if (looper == null) looper = Looper.getMainLooper();
        List<String> available = locationManager.getAllProviders();
        List<LocationListener> registered = new ArrayList<>();
        Location last = null;
        for (String provider : PROVIDERS) {
            if (!available.contains(provider)) continue;
            // With only coarse permission the gps provider refuses; the others still serve.
            try {
                Location known = locationManager.getLastKnownLocation(provider);
                if (known != null && (last == null || known.getTime() > last.getTime()))
                    last = known;
                LocationListener listener = location -> deliver(callback, location);
                locationManager.requestLocationUpdates(provider, request.getInterval(), 0f,
                        listener, looper);
                registered.add(listener);
            } catch (SecurityException e) {
                // no permission for this provider
            }
        }
        listeners.put(callback, registered);
        if (last != null) {
            final Location first = last;
            new Handler(looper).post(() -> deliver(callback, first));
        }
    }

    public void removeLocationUpdates(LocationCallback callback) {
        List<LocationListener> registered = listeners.remove(callback);
        if (registered == null) return;
        for (LocationListener listener : registered) {
            locationManager.removeUpdates(listener);
        }
    }

    private void deliver(LocationCallback callback, Location location) {
        // Nothing reaches a callback once its updates are removed.
        if (!listeners.containsKey(callback)) return;
        callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
    }
}
