package com.hihonor.uikit.hwcolumnlayout;

public final class R {
    public static final class styleable {
        public static final int[] HwColumnLinearLayout = {0x7f010005};
        public static final int HwColumnLinearLayout_hwColumnType = 0;
    }
}
