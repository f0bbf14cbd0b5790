// Stand-in for the vendor UI kit's HwColumnSystem (com.hihonor.uikit.hwcolumnsystem.widget.HwColumnSystem), so
// the app runs off-device: it lays a column grid over the window from the app's hwcolumnsystem_cs_* resources.
package com.hihonor.uikit.hwcolumnsystem.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import com.hihonor.uikit.hwcolumnsystem.R;

/**
 * Column grid. The usable width is the window width less a margin on each side; it holds
 * hwcolumnsystem_cs_total_count columns with a gutter between each two. A column type (content, button, ...)
 * spans at least its _count columns and at most its _max_count columns, each with the type's own margin and
 * gutter.
 */
public class HwColumnSystem {
    private static final String TAG = "HwColumnSystem";

    /**
     * The page content type; its margin is the page margin.
     */
    private static final int TYPE_CONTENT = 0;

    /**
     * Resource ids (margin, gutter, count, max count) indexed by column type: 0 content, 1 button, 2 double
     * button (what a single-button layout with several children turns into), 3 bubble, 4 card, 5 toast,
     * 6 menu, 7 small dialog, 8 large dialog, 9 small toolbar, 10 large toolbar, 11 small bottom tab,
     * 12 large bottom tab.
     */
    private static final int[][] TYPE_RESOURCES = {
        {R.dimen.hwcolumnsystem_cs_content_margin, R.dimen.hwcolumnsystem_cs_content_gutter,
            R.integer.hwcolumnsystem_cs_content_count, R.integer.hwcolumnsystem_cs_content_max_count},
        {R.dimen.hwcolumnsystem_cs_button_margin, R.dimen.hwcolumnsystem_cs_button_gutter,
            R.integer.hwcolumnsystem_cs_button_count, R.integer.hwcolumnsystem_cs_button_max_count},
        {R.dimen.hwcolumnsystem_cs_double_button_margin, R.dimen.hwcolumnsystem_cs_double_button_gutter,
            R.integer.hwcolumnsystem_cs_double_button_count, R.integer.hwcolumnsystem_cs_double_button_max_count},
        {R.dimen.hwcolumnsystem_cs_bubble_margin, R.dimen.hwcolumnsystem_cs_bubble_gutter,
            R.integer.hwcolumnsystem_cs_bubble_count, R.integer.hwcolumnsystem_cs_bubble_max_count},
        {R.dimen.hwcolumnsystem_cs_card_margin, R.dimen.hwcolumnsystem_cs_card_gutter,
            R.integer.hwcolumnsystem_cs_card_count, R.integer.hwcolumnsystem_cs_card_max_count},
        {R.dimen.hwcolumnsystem_cs_toast_margin, R.dimen.hwcolumnsystem_cs_toast_gutter,
            R.integer.hwcolumnsystem_cs_toast_count, R.integer.hwcolumnsystem_cs_toast_max_count},
        {R.dimen.hwcolumnsystem_cs_menu_margin, R.dimen.hwcolumnsystem_cs_menu_gutter,
            R.integer.hwcolumnsystem_cs_menu_count, R.integer.hwcolumnsystem_cs_menu_max_count},
        {R.dimen.hwcolumnsystem_cs_small_dialog_margin, R.dimen.hwcolumnsystem_cs_small_dialog_gutter,
            R.integer.hwcolumnsystem_cs_small_dialog_count, R.integer.hwcolumnsystem_cs_small_dialog_max_count},
        {R.dimen.hwcolumnsystem_cs_large_dialog_margin, R.dimen.hwcolumnsystem_cs_large_dialog_gutter,
            R.integer.hwcolumnsystem_cs_large_dialog_count, R.integer.hwcolumnsystem_cs_large_dialog_max_count},
        {R.dimen.hwcolumnsystem_cs_small_toolbar_margin, R.dimen.hwcolumnsystem_cs_small_toolbar_gutter,
            R.integer.hwcolumnsystem_cs_small_toolbar_count, R.integer.hwcolumnsystem_cs_small_toolbar_max_count},
        {R.dimen.hwcolumnsystem_cs_large_toolbar_margin, R.dimen.hwcolumnsystem_cs_large_toolbar_gutter,
            R.integer.hwcolumnsystem_cs_large_toolbar_count, R.integer.hwcolumnsystem_cs_large_toolbar_max_count},
        {R.dimen.hwcolumnsystem_cs_small_bottomtab_margin, R.dimen.hwcolumnsystem_cs_small_bottomtab_gutter,
            R.integer.hwcolumnsystem_cs_small_bottomtab_count,
            R.integer.hwcolumnsystem_cs_small_bottomtab_max_count},
        {R.dimen.hwcolumnsystem_cs_large_bottomtab_margin, R.dimen.hwcolumnsystem_cs_large_bottomtab_gutter,
            R.integer.hwcolumnsystem_cs_large_bottomtab_count,
            R.integer.hwcolumnsystem_cs_large_bottomtab_max_count}
    };

    private static final int MARGIN = 0;
    private static final int GUTTER = 1;
    private static final int COUNT = 2;
    private static final int MAX_COUNT = 3;

    private static final int NO_LIMIT = -1;

    private int columnType = TYPE_CONTENT;
    private int widthPixels;
    private float density;

    private int margin;
    private int minColumnWidth;
    private int maxColumnWidth = NO_LIMIT;

    /**
     * constructor, for the content type and the context's screen
     *
     * @param context context
     */
    public HwColumnSystem(Context context) {
        this(context, TYPE_CONTENT);
    }

    /**
     * constructor, for the context's screen
     *
     * @param context context
     * @param columnType column type
     */
    public HwColumnSystem(Context context, int columnType) {
        this.columnType = columnType;
        updateConfigation(context);
    }

    /**
     * Set the column type; it takes effect at the next updateConfigation.
     *
     * @param columnType column type; an unknown one is treated as content
     */
    public void setColumnType(int columnType) {
        this.columnType = columnType;
    }

    /**
     * Lay the grid for the context's screen.
     *
     * @param context context
     */
    public void updateConfigation(Context context) {
        if (context == null) {
            return;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        updateConfigation(context, metrics.widthPixels, metrics.heightPixels, metrics.density);
    }

    /**
     * Lay the grid for a window of the given size.
     *
     * @param context context whose resources hold the grid values
     * @param widthPixels window width in pixels
     * @param heightPixels window height in pixels; the grid depends on the width only
     * @param density display density; the grid values (in dp) are scaled with it
     */
    public void updateConfigation(Context context, int widthPixels, int heightPixels, float density) {
        this.widthPixels = widthPixels;
        this.density = density;
        if (context == null) {
            return;
        }
        try {
            calculate(context.getResources());
        } catch (Resources.NotFoundException e) {
            Log.w(TAG, "column resources missing, width not limited: " + e.getMessage());
            margin = 0;
            minColumnWidth = 0;
            maxColumnWidth = NO_LIMIT;
        }
    }

    /**
     * get margin
     *
     * @return the type's margin on each side, in pixels
     */
    public int getMargin() {
        return margin;
    }

    /**
     * get min column width
     *
     * @return width of the type's _count columns with the gutters between them, in pixels
     */
    public int getMinColumnWidth() {
        return minColumnWidth;
    }

    /**
     * get max column width
     *
     * @return width of the type's _max_count columns with the gutters between them, in pixels; negative
     *     when the type has no limit
     */
    public int getMaxColumnWidth() {
        return maxColumnWidth;
    }

    private void calculate(Resources res) {
        int[] ids = columnType >= 0 && columnType < TYPE_RESOURCES.length
                ? TYPE_RESOURCES[columnType] : TYPE_RESOURCES[TYPE_CONTENT];
        margin = dimension(res, ids[MARGIN]);
        int gutter = dimension(res, ids[GUTTER]);
        int totalCount = Math.max(1, res.getInteger(R.integer.hwcolumnsystem_cs_total_count));
        int count = res.getInteger(ids[COUNT]);
        int maxCount = res.getInteger(ids[MAX_COUNT]);

        int usableWidth = Math.max(0, widthPixels - 2 * margin);
        float columnWidth = Math.max(0f, (usableWidth - (totalCount - 1) * gutter) / (float) totalCount);
        minColumnWidth = spanWidth(Math.min(Math.max(count, 0), totalCount), columnWidth, gutter);
        maxColumnWidth = maxCount <= 0 ? NO_LIMIT : spanWidth(Math.min(maxCount, totalCount), columnWidth, gutter);
    }

    private static int spanWidth(int columns, float columnWidth, int gutter) {
        if (columns <= 0) {
            return 0;
        }
        return Math.round(columns * columnWidth + (columns - 1) * gutter);
    }

    /**
     * The resources' own density is used unless another one was given, e.g. 16dp is 48px at density 3.
     */
    private int dimension(Resources res, int id) {
        float resDensity = res.getDisplayMetrics().density;
        if (density <= 0 || resDensity <= 0 || density == resDensity) {
            return res.getDimensionPixelSize(id);
        }
        return Math.round(res.getDimension(id) / resDensity * density);
    }
}
