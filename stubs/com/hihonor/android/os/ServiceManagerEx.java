// Stand-in for the vendor framework's ServiceManagerEx (com.hihonor.android.os.ServiceManagerEx), so the app
// runs off-device: the vendor's native system services (such as hiview) do not exist here.
package com.hihonor.android.os;

import android.os.IBinder;

/**
 * Lookup of system services by name.
 */
public final class ServiceManagerEx {
    private ServiceManagerEx() {
    }

    /**
     * Look up a system service without waiting for it.
     *
     * @param name service name
     * @return always null: none of the vendor's services run off-device
     */
    public static IBinder checkService(String name) {
        return null;
    }
}
