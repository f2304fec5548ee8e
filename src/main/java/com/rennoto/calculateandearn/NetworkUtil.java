/*
 * Maps the active network to one of three fixed messages: Wi-Fi, mobile data, or not connected.
 * The wording has to change in step with the code that compares against it.
 */
package com.rennoto.calculateandearn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Describes the active connection with the messages that NoInternet and NetworkChangeReceiver
 * match.
 */
public class NetworkUtil {

    public static String getConnectivityStatusString(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // A null network, or one that is not yet connected, falls through to the last return.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return "Wifi enabled";
            }
            // Connected types other than Wi-Fi and mobile, such as Ethernet, also end as not
            // connected.
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return "Mobile data enabled";
            }
        }
        return "Not connected to Internet";
    }
}
