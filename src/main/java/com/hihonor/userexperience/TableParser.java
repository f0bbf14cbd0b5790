/*
 * Pulls the cells of the first HTML table out of a string and returns them as a list of rows, each
 * a list of cell texts. getTabContent checks for both table tags, slices out the text between the
 * first <table> and the next </table>, and passes it to getTabStrings. getTabStrings sizes the
 * grid from the first row's cell count and the number of <tr>...</tr> pairs. It then fills the
 * grid by repeatedly reading the first <td>...</td> and cutting it from a working copy. Only the
 * exact lowercase tags without attributes are recognised, and cell text comes back raw, neither
 * trimmed nor unescaped.
 */
package com.hihonor.userexperience;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TableParser {
    public static final String TAB_START_TAG = "<table>";

    public static final String TAB_END_TAG = "</table>";

    private static final String TAB_ROW_START_TAG = "<tr>";

    private static final String TAB_ROW_END_TAG = "</tr>";

    private static final String TAB_ITEM_START_TAG = "<td>";

    private static final String TAB_ITEM_END_TAG = "</td>";

    /**
     * Value String.indexOf returns when a tag is not found.
     */
    private static final int ERROR_POS = -1;

    /**
     * webhtml中有table标签则解析表格转为二维链表
     * 否则直接返回空链表list
     *
     * @param information information
     * @return List
     */
    public static List<List<String>> getTabContent(String information) {
        // Null, empty or tagless input skips parsing and returns this empty, mutable list.
        List<List<String>> tabMatrix = new ArrayList<>();
        if (hasTableTag(information)) {
            tabMatrix = getTabStrings(getTableString(information));
        }
        return tabMatrix;
    }

    /**
     * getTableColumns and getTableRows only reassign their own parameter, so information is still
     * the whole table when the cell loop starts. Rows are filled by taking the next columnCount
     * cells from the whole table text in order, not from inside each <tr>.
     */
    private static List<List<String>> getTabStrings(String information) {
        List<List<String>> tabMatrix = new ArrayList<>();
        if (information.contains(TAB_ROW_START_TAG) && information.contains(TAB_ROW_END_TAG)) {
            int columnCount = getTableColumns(information);
            // A zero count on either axis returns an empty list rather than a list of empty rows.
            if (columnCount != 0) {
                int rowCount = getTableRows(information);
                if (rowCount != 0) {
                    // For "<tr><td>a</td><td>b</td></tr><tr><td>c</td></tr>" there are 2 columns
                    // and 2 rows: the first row gets a and b, the second gets c and then finds no
                    // <td> left, so it stays one cell long.
                    for (int i = 0; i < rowCount; i++) {
                        List<String> tabRow = new ArrayList<>();
                        for (int j = 0; j < columnCount; j++) {
                            if (information.contains(TAB_ITEM_START_TAG)
                                    && information.contains(TAB_ITEM_END_TAG)) {
                                String itemContent = getTabItemString(information);
                                tabRow.add(itemContent);
                                // Only the first cell is cut out, so cells with the same text
                                // are consumed one at a time.
                                information = information.replaceFirst(
                                        Pattern.quote(TAB_ITEM_START_TAG + itemContent + TAB_ITEM_END_TAG), "");
                            }
                        }
                        tabMatrix.add(tabRow);
                    }
                }
            }
        }
        return tabMatrix;
    }

    /**
     * Counts <tr>...</tr> pairs by cutting out the first one on each pass until an opening or
     * closing tag is no longer present.
     */
    private static int getTableRows(String information) {
        int index = 0;
        while (information.contains(TAB_ROW_START_TAG) && information.contains(TAB_ROW_END_TAG)) {
            String tabContent = getTabOneRowString(information);
            index++;
            // Each found row is cut out so the next search finds the next row. Identical rows are
            // removed one at a time and each is counted.
            information = information.replaceFirst(
                    Pattern.quote(TAB_ROW_START_TAG + tabContent + TAB_ROW_END_TAG), "");
        }
        return index;
    }

    /**
     * Counts cells in the first row only, and that count sets the grid width for every row; an
     * empty first-row slice gives 0.
     */
    private static int getTableColumns(String information) {
        String tabRowContent = getTabOneRowString(information);
        int index = 0;
        while (tabRowContent.contains(TAB_ITEM_START_TAG) && tabRowContent.contains(TAB_ITEM_END_TAG)){
            String tabContent = getTabItemString(tabRowContent);
            index ++;
            // The quoted literal's first match is always the cell just read, because no <td>
            // occurs earlier in the string.
            tabRowContent = tabRowContent.replaceFirst(
                    Pattern.quote(TAB_ITEM_START_TAG + tabContent + TAB_ITEM_END_TAG), "");
        }
        return index;
    }

    /**
     * 获取table中的完整内容字符串
     * @param information information
     * @return String string
     */
    public static String getTableString(String information) {
        // Returns the text strictly between the first <table> and the first </table> after it,
        // tags excluded, or an empty string when either is missing in that order; a nested table
        // ends the slice at its own closing tag.
        String ts;
        int startIndex = information.indexOf(TAB_START_TAG);
        if (startIndex == ERROR_POS) {
            return "";
        }
        // Searching only after the opening tag keeps an earlier stray </table> from being taken as
        // the end.
        String tempString = information.substring(startIndex + TAB_START_TAG.length());
        int endIndex = tempString.indexOf(TAB_END_TAG);
        if (endIndex == ERROR_POS) {
            ts = "";
        } else {
            ts = tempString.substring(0, endIndex);
        }
        return ts;
    }

    /**
     * 获取每一行字符串内容
     * @param information information
     * @return String string
     */
    private static String getTabOneRowString(String information) {
        String tempString;
        String trs;
        // Same slicing as getTableString applied to <tr>: the text of the first row, or empty when
        // no </tr> follows the first <tr>.
        int startIndex = information.indexOf(TAB_ROW_START_TAG);
        if (startIndex == ERROR_POS) {
            return "";
        }
        tempString = information.substring(startIndex + TAB_ROW_START_TAG.length());
        int endIndex = tempString.indexOf(TAB_ROW_END_TAG);
        if (endIndex == ERROR_POS) {
            trs = "";
        } else {
            trs = tempString.substring(0, endIndex);
        }
        return trs;
    }

    /**
     * 获取每一行的每一项字符串内容
     * @param information information
     * @return String string
     */
    private static String getTabItemString(String information) {
        String tempString;
        String tds;
        // Same slicing for <td>: the text of the first cell, or empty when no </td> follows the
        // first <td>.
        int startIndex = information.indexOf(TAB_ITEM_START_TAG);
        if (startIndex == ERROR_POS) {
            return "";
        }
        tempString = information.substring(startIndex + TAB_ITEM_START_TAG.length());
        int endIndex = tempString.indexOf(TAB_ITEM_END_TAG);
        if (endIndex == ERROR_POS) {
            tds = "";
        } else {
            tds = tempString.substring(0, endIndex);
        }
        return tds;
    }

    /**
     * 判断是否包含table标签
     * @param webString webString
     * @return boolean
     */
    public static boolean hasTableTag(String webString) {
        // Both tags only need to appear somewhere, in any order; getTableString still returns
        // empty if </table> does not follow <table>.
        return !TextUtils.isEmpty(webString)
                && webString.contains(TAB_START_TAG) && webString.contains(TAB_END_TAG);
    }

}
