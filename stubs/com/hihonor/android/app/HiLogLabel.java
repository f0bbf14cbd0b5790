// Stand-in for the vendor framework's HiLogLabel (com.hihonor.android.app.HiLogLabel), so the app runs
// off-device: it only carries the values HiLog.authPrintf prints.
package com.hihonor.android.app;

/**
 * Log type, domain and tag of a HiLog record.
 */
public final class HiLogLabel {
    final int type;

    final int domain;

    final String tag;

    /**
     * constructor
     *
     * @param type log type
     * @param domain log domain
     * @param tag log tag
     */
    public HiLogLabel(int type, int domain, String tag) {
        this.type = type;
        this.domain = domain;
        this.tag = tag;
    }
}
