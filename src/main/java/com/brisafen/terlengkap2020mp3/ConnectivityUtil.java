/*
 * Reports whether the device has a connected active network, looked up through the application
 * context that App stores in onCreate, so App must have been created first.
 */
package com.brisafen.terlengkap2020mp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectivityUtil {

    private ConnectivityUtil() {
    }

    /**
     * True when the device has a connected active network.
     */
    public static boolean isConnected() {

        ConnectivityManager manager = (ConnectivityManager) App.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;

        return info != null && info.isConnected();
    }
}
