package com.hihonor.idaptunnel.conn;

import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.data.ConnInfo;
import com.hihonor.idaptunnel.framework.Conn;

import java.util.HashMap;

/**
 * Https common Conn
 *
 */
public class HttpsCertificationCommonConn extends Conn {
    /**
     * Check if use this class or not
     *
     * @return true if use, otherwise,false
     */
    public static boolean isAvailable() {
        // Always reports unavailable and logs it on every call.
        Logger.info("HttpsCertificationCommonConn", "HiViewTunnel-core not available");
        return false;
    }

    @Override
    public int connect(final ConnInfo connInfo) {
        // Returns the fixed code 101 without opening anything. Writes always fail and the response
        // is always empty.
        return 101;
    }

    @Override
    public boolean write(byte[] buffer, int offset, int length) {
        return false;
    }

    @Override
    public boolean write(byte[] buffer) {
        return false;
    }

    @Override
    public String getResponse() {
        return "";
    }

    @Override
    public void sendOut() {
    }

    @Override
    public HashMap<String, Object> getErrorInfo() {
        // Never null, always an empty map.
        return new HashMap<>(0);
    }
}
