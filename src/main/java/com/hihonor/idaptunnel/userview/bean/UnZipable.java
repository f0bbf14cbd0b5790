package com.hihonor.idaptunnel.userview.bean;

/**
 * Compressed file interface
 *
 **/
public interface UnZipable {
    /**
     * Both implementations return null when the path cannot be resolved or extraction fails.
     */
    LogFile unCompress();
}
