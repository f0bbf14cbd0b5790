// Stand-in for the vendor framework's HwCfgFilePolicy (com.hihonor.android.cust.HwCfgFilePolicy), so the app
// runs off-device: config files are looked up under /system only, where this machine keeps them.
package com.hihonor.android.cust;

import java.io.File;

/**
 * Lookup of customization config files by relative path.
 */
public final class HwCfgFilePolicy {
    private static final String CFG_ROOT = "/system";

    private HwCfgFilePolicy() {
    }

    /**
     * Find a config file, e.g. "etc/hiview/x.xml" gives /system/etc/hiview/x.xml.
     *
     * @param relativePath path below the config root
     * @param type lookup type; there is one root here, so it is not used
     * @return the file, or null when it does not exist
     */
    public static File getCfgFile(String relativePath, int type) {
        if (relativePath == null) {
            return null;
        }
        String path = relativePath.startsWith("/") ? relativePath.substring(1) : relativePath;
        File file = new File(CFG_ROOT, path);
        return file.exists() ? file : null;
    }
}
