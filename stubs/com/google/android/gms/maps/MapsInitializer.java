// Stand-in for Google Play services' MapsInitializer: no Play services on this host; the
// stand-in maps need no initialisation.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
