package com.hihonor.uikit.hwcolumnsystem;

public final class R {
    public static final class dimen {
        /**
         * margin for bubble space
         */
        public static final int hwcolumnsystem_cs_bubble_margin = 2131230721;

        /**
         * gutter for bubble space
         */
        public static final int hwcolumnsystem_cs_bubble_gutter = 2131230720;

        /**
         * margin for button space
         */
        public static final int hwcolumnsystem_cs_button_margin = 2131230723;

        /**
         * gutter for button space
         */
        public static final int hwcolumnsystem_cs_button_gutter = 2131230722;

        /**
         * margin for card space
         */
        public static final int hwcolumnsystem_cs_card_margin = 2131230725;

        /**
         * gutter for card space
         */
        public static final int hwcolumnsystem_cs_card_gutter = 2131230724;

        /**
         * margin for content space
         */
        public static final int hwcolumnsystem_cs_content_margin = 2131230727;

        /**
         * gutter for content space
         */
        public static final int hwcolumnsystem_cs_content_gutter = 2131230726;

        /**
         * margin for double button space
         */
        public static final int hwcolumnsystem_cs_double_button_margin = 2131230729;

        /**
         * gutter for double button space
         */
        public static final int hwcolumnsystem_cs_double_button_gutter = 2131230728;

        /**
         * margin for large bottomtab space
         */
        public static final int hwcolumnsystem_cs_large_bottomtab_margin = 2131230731;

        /**
         * gutter for large bottomtab space
         */
        public static final int hwcolumnsystem_cs_large_bottomtab_gutter = 2131230730;

        /**
         * margin for large dialog space
         */
        public static final int hwcolumnsystem_cs_large_dialog_margin = 2131230733;

        /**
         * gutter for large dialog space
         */
        public static final int hwcolumnsystem_cs_large_dialog_gutter = 2131230732;

        /**
         * margin for large toolbar space
         */
        public static final int hwcolumnsystem_cs_large_toolbar_margin = 2131230735;

        /**
         * gutter for large toolbar space
         */
        public static final int hwcolumnsystem_cs_large_toolbar_gutter = 2131230734;

        /**
         * margin for menu space
         */
        public static final int hwcolumnsystem_cs_menu_margin = 2131230737;

        /**
         * gutter for menu space
         */
        public static final int hwcolumnsystem_cs_menu_gutter = 2131230736;

        /**
         * margin for small bottomtab space
         */
        public static final int hwcolumnsystem_cs_small_bottomtab_margin = 2131230739;

        /**
         * gutter for small bottomtab space
         */
        public static final int hwcolumnsystem_cs_small_bottomtab_gutter = 2131230738;

        /**
         * margin for small dialog space
         */
        public static final int hwcolumnsystem_cs_small_dialog_margin = 2131230741;

        /**
         * gutter for small dialog space
         */
        public static final int hwcolumnsystem_cs_small_dialog_gutter = 2131230740;

        /**
         * margin for small toolbar space
         */
        public static final int hwcolumnsystem_cs_small_toolbar_margin = 2131230743;

        /**
         * gutter for small toolbar space
         */
        public static final int hwcolumnsystem_cs_small_toolbar_gutter = 2131230742;

        /**
         * margin for toast space
         */
        public static final int hwcolumnsystem_cs_toast_margin = 2131230745;

        /**
         * gutter for toast space
         */
        public static final int hwcolumnsystem_cs_toast_gutter = 2131230744;
    }

    public static final class integer {
        /**
         * col_count for bubble space
         */
        public static final int hwcolumnsystem_cs_bubble_count = 2131296256;

        /**
         * max_col_count for bubble space
         */
        public static final int hwcolumnsystem_cs_bubble_max_count = 2131296257;

        /**
         * col_count for button space
         */
        public static final int hwcolumnsystem_cs_button_count = 2131296258;

        /**
         * max_col_count for button space
         */
        public static final int hwcolumnsystem_cs_button_max_count = 2131296259;

        /**
         * col_count for card space
         */
        public static final int hwcolumnsystem_cs_card_count = 2131296260;

        /**
         * max_col_count for card space
         */
        public static final int hwcolumnsystem_cs_card_max_count = 2131296261;

        /**
         * col_count for content space
         */
        public static final int hwcolumnsystem_cs_content_count = 2131296262;

        /**
         * max_col_count for content space
         */
        public static final int hwcolumnsystem_cs_content_max_count = 2131296263;

        /**
         * col_count for double button space
         */
        public static final int hwcolumnsystem_cs_double_button_count = 2131296264;

        /**
         * max_col_count for double button space
         */
        public static final int hwcolumnsystem_cs_double_button_max_count = 2131296265;

        /**
         * col_count for large bottomtab space
         */
        public static final int hwcolumnsystem_cs_large_bottomtab_count = 2131296266;

        /**
         * max_col_count for large  bottomtab space
         */
        public static final int hwcolumnsystem_cs_large_bottomtab_max_count = 2131296267;

        /**
         * col_count for large dialog space
         */
        public static final int hwcolumnsystem_cs_large_dialog_count = 2131296268;

        /**
         * max_col_count for large dialog space
         */
        public static final int hwcolumnsystem_cs_large_dialog_max_count = 2131296269;

        /**
         * col_count for large toolbar space
         */
        public static final int hwcolumnsystem_cs_large_toolbar_count = 2131296270;

        /**
         * max_col_count for large toolbar space
         */
        public static final int hwcolumnsystem_cs_large_toolbar_max_count = 2131296271;

        /**
         * col_count for menu space
         */
        public static final int hwcolumnsystem_cs_menu_count = 2131296272;

        /**
         * max_col_count for menu space
         */
        public static final int hwcolumnsystem_cs_menu_max_count = 2131296273;

        /**
         * col_count for small bottomtab space
         */
        public static final int hwcolumnsystem_cs_small_bottomtab_count = 2131296274;

        /**
         * max_col_count for small bottomtab space
         */
        public static final int hwcolumnsystem_cs_small_bottomtab_max_count = 2131296275;

        /**
         * col_count for small dialog space
         */
        public static final int hwcolumnsystem_cs_small_dialog_count = 2131296276;

        /**
         * max_col_count for small dialog space
         */
        public static final int hwcolumnsystem_cs_small_dialog_max_count = 2131296277;

        /**
         * col_count for small toolbar space
         */
        public static final int hwcolumnsystem_cs_small_toolbar_count = 2131296278;

        /**
         * max_col_count for small toolbar space
         */
        public static final int hwcolumnsystem_cs_small_toolbar_max_count = 2131296279;

        /**
         * col_count for toast space
         */
        public static final int hwcolumnsystem_cs_toast_count = 2131296280;

        /**
         * max_col_count for toast space
         */
        public static final int hwcolumnsystem_cs_toast_max_count = 2131296281;

        /**
         * col_count for total space
         */
        public static final int hwcolumnsystem_cs_total_count = 2131296282;
    }
}
