// Stand-in for the vendor framework's HwTelephonyManager (com.hihonor.android.telephony.HwTelephonyManager),
// so the app runs off-device: it answers from the stock TelephonyManager.
package com.hihonor.android.telephony;

import android.telephony.TelephonyManager;

/**
 * Telephony queries per subscription.
 */
public class HwTelephonyManager {
    private static final HwTelephonyManager INSTANCE = new HwTelephonyManager();

    private HwTelephonyManager() {
    }

    /**
     * get instance
     *
     * @return the shared instance
     */
    public static HwTelephonyManager getDefault() {
        return INSTANCE;
    }

    /**
     * Get the ISO country code of the SIM.
     *
     * @param telephonyManager telephony manager
     * @param sub subscription; the stand-in knows one SIM only, so it is not used
     * @return the country code, or "" without a telephony manager
     */
    public String getSimCountryIso(TelephonyManager telephonyManager, int sub) {
        if (telephonyManager == null) {
            return "";
        }
        return telephonyManager.getSimCountryIso();
    }
}
