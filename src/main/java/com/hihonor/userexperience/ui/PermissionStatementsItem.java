/*
 * Immutable pair of head and sub strings that the permission statements adapter shows as one list
 * row.
 */
package com.hihonor.userexperience.ui;

public class PermissionStatementsItem {

    private String mHead;
    private String mSub;

    public PermissionStatementsItem(String head, String sub) {
        mHead = head;
        mSub = sub;
    }

    public String getHead() {
        return mHead;
    }

    public String getSub() {
        return mSub;
    }
}
