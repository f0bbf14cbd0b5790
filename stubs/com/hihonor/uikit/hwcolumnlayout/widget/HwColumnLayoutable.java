// Stand-in for the vendor UI kit's HwColumnLayoutable (com.hihonor.uikit.hwcolumnlayout.widget.HwColumnLayoutable),
// so the app runs off-device: the interface the app's HwColumnLinearLayout implements.
package com.hihonor.uikit.hwcolumnlayout.widget;

/**
 * A layout whose width follows the column system.
 */
public interface HwColumnLayoutable {
    /**
     * Lay the columns for a window of the given size instead of the screen's.
     *
     * @param widthPixels window width in pixels
     * @param heightPixels window height in pixels
     * @param density display density
     */
    void configureColumn(int widthPixels, int heightPixels, float density);

    /**
     * get column type
     *
     * @return the column type
     */
    int getColumnType();

    /**
     * set column type
     *
     * @param columnType the column type
     */
    void setColumnType(int columnType);
}
