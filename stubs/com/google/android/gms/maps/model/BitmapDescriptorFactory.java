// Stand-in for Google Play services' BitmapDescriptorFactory: no Play services on this host;
// makes BitmapDescriptors that hold their resource id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
