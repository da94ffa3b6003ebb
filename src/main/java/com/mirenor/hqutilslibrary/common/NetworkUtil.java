/*
 * Asks the ConnectivityManager whether the active network is connected.
 */
package com.mirenor.hqutilslibrary.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    /**
     * Whether a network is connected; needs the ACCESS_NETWORK_STATE permission.
     */
    public static boolean isNetworkAvaliable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network; a network present but not yet
        // connected also gives false.
        return null != networkInfo && networkInfo.isConnected();
    }
}
