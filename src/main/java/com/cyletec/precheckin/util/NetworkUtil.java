/*
 * Answers connectivity questions from the ConnectivityManager's active network, looked up again
 * through the stored context on each call, so each result reflects the moment of that call.
 */
package com.cyletec.precheckin.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyletec.precheckin.R;

public class NetworkUtil {
    private Context context;

    public NetworkUtil(Context context) {
        this.context = context;
    }

    public boolean isOnline() {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        // Null means no active network; a network that exists but is not yet connected also counts
        // as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The type of the connection in use, or the no-connection message.
     */
    public String getConnectivityStatusString() {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return networkInfo.getTypeName();
        }
        // A localized message comes back in place of a type name, so check isOnline to tell the
        // two cases apart.
        return context.getString(R.string.message_no_internet_connection);
    }

    private NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }
}
