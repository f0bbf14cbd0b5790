package com.hihonor.hiviewtunnel;

/**
 * HiViewTunnel permission names.
 */
public final class Manifest {
    /**
     * HiViewTunnel permission declaration.
     *
     */
    public static final class permission {
        /**
         * app quality query permission.
         */
        public static final String AppQualityQuery = "com.hihonor.idaptunnel.AppQualityQuery";
        /**
         * user experience access permission.
         */
        public static final String ACCESS = "com.hihonor.userexperience.permission.ACCESS";
        /**
         * read userview permission
         */
        public static final String SHOW_HISTORY = "com.hihonor.idaptunnel.userview.permission.SHOW_HISTORY";
        /**
         * @hide Defines show lock view permission
         */
        public static final String SHOW_LOCK_VIEW = "com.hihonor.hiviewtunnel.permission.SHOW_LOCK_VIEW";

        /**
         * @hide Defines upload DATA permission
         */
        public static final String UPLOAD_UE_DATA = "com.hihonor.hiviewtunnel.permission.UPLOAD_UE_DATA";
    }
}
