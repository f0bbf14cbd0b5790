// Stand-in for the vendor framework's WifiManagerCommonEx (com.hihonor.android.net.wifi.WifiManagerCommonEx),
// so the app runs off-device: the metered hint comes from the stock ConnectivityManager.
package com.hihonor.android.net.wifi;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * Wi-Fi helpers.
 */
public final class WifiManagerCommonEx {
    private WifiManagerCommonEx() {
    }

    /**
     * Whether the connected network is metered (e.g. a phone's hotspot).
     *
     * @param context context
     * @return true only when the active network is metered
     */
    public static boolean getHwMeteredHint(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        return connectivityManager != null && connectivityManager.isActiveNetworkMetered();
    }
}
