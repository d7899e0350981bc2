/*
 * Gives a best-effort offline check in which any unknown state counts as online.
 */
package com.pelmemex.fieldops;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class NativeConnectivity {
    private NativeConnectivity() { }

    public static boolean isOffline(Context context) {
        // A null context, a missing service or a SecurityException all answer online, so callers
        // still attempt work.
        if (context == null) return false;
        try {
            ConnectivityManager connectivity =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity == null) return false;
            Network active = connectivity.getActiveNetwork();
            // No active network is the only case treated as offline without checking capabilities.
            if (active == null) return true;
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(active);
            // Offline only when the active network is known to lack Internet capability.
            return capabilities != null
                    && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (SecurityException ignored) {
            return false;
        }
    }
}
