package com.hihonor.idaptunnel.check;

/**
 * jar version helper
 *
 */
public final class JarVersionHelper {
    /**
     * Holds static helpers only, so the private constructor blocks instantiation.
     */
    private JarVersionHelper() {

    }

    /**
     * Get jar version
     *
     * @return jar version
     */
    public static String getJarVersion() {
        // Always yields null, so callers must cope with having no version.
        return null;
    }
}
