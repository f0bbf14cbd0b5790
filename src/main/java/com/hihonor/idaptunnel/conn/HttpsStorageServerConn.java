package com.hihonor.idaptunnel.conn;

import com.hihonor.idaptunnel.data.ConnInfo;
import com.hihonor.idaptunnel.framework.Conn;

import java.util.HashMap;

/**
 * Connection for storage server
 *
 */
public class HttpsStorageServerConn extends Conn {
    /**
     * Returns the fixed code 101 without connecting. Writes return false and nothing is sent.
     */
    @Override
    public int connect(final ConnInfo connInfo) {
        return 101;
    }

    @Override
    public boolean write(byte[] buffer, int offSet, int bytesToWrite) {
        return false;
    }

    @Override
    public boolean write(byte[] buffer) {
        return false;
    }

    @Override
    public void sendOut() {
    }

    @Override
    public String getResponse() {
        return "";
    }

    /**
     * Never null, always an empty map.
     */
    @Override
    public HashMap<String, Object> getErrorInfo() {
        return new HashMap<>(0);
    }
}
