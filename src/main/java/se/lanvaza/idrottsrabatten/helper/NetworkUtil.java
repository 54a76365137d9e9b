/*
 * Sorts the active network into one of three codes: not connected, Wi-Fi, or anything else, which
 * counts as mobile.
 */
package se.lanvaza.idrottsrabatten.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity of the active network, as HelperClass.isNetAvailable reads it.
 */
public class NetworkUtil {

    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Guards a null service, so the method returns TYPE_NOT_CONNECTED instead of throwing.
        NetworkInfo activeNetwork = cm == null ? null : cm.getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isConnected())
            return TYPE_NOT_CONNECTED;
        // Any connected type other than Wi-Fi, such as Ethernet or a VPN, falls through to
        // TYPE_MOBILE.
        if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
            return TYPE_WIFI;
        return TYPE_MOBILE;
    }
}
