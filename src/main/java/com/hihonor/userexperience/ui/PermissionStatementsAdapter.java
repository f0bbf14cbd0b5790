/*
 * Binds a list of head and sub text pairs to list rows. Each call to getView inflates a fresh row
 * from the item layout and fills its two text views from the item at that position.
 */
package com.hihonor.userexperience.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.hihonor.hiviewtunnel.R;

import java.util.List;

public class PermissionStatementsAdapter extends ArrayAdapter<PermissionStatementsItem> {
    /**
     * These hold the views of the row built most recently. Each getView call overwrites them, so
     * they do not keep state for any one row.
     */
    private TextView mHead;
    private TextView mSub;

    public PermissionStatementsAdapter(Context context, List<PermissionStatementsItem> items) {
        super(context, R.layout.hiviewtunnel_permission_statements_item, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PermissionStatementsItem item = getItem(position);
        View permissionStatementsItemView = LayoutInflater.from(getContext()).inflate(R.layout.hiviewtunnel_permission_statements_item, parent, false);
        if (permissionStatementsItemView != null) {
            mHead = permissionStatementsItemView.findViewById(R.id.statements_head);
            mSub = permissionStatementsItemView.findViewById(R.id.statements_sub);
        }
        // A null item leaves the newly inflated row showing the layout's default text.
        if (item != null) {
            mHead.setText(item.getHead());
            mSub.setText(item.getSub());
        }
        return permissionStatementsItemView;
    }
}
