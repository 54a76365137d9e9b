// Stand-in for Google Play services' ConnectionResult: no Play services on this host; only the
// SUCCESS code the app compares against.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
