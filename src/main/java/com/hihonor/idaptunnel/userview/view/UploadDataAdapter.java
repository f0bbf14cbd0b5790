/*
 * Supplies list rows for the log browser, one per child of mCurrentFile, and keeps a ViewHolder on
 * each row so its name text and divider are not looked up again. Rows under the root directory
 * show the name from its fourth underscore field on; rows in deeper directories show the full
 * name. Each row also gets column padding from the parent activity and edge padding.
 */
package com.hihonor.idaptunnel.userview.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hihonor.common.utils.EdgesBorderUiUtils;
import com.hihonor.hiviewtunnel.R;
import com.hihonor.idaptunnel.common.Logger;
import com.hihonor.idaptunnel.userview.bean.LogFile;
import com.hihonor.idaptunnel.userview.utils.CommonConstantValues;
import com.hihonor.userexperience.ui.BaseActivity;

import java.io.File;

/**
 * 上传数据Adapter
 */
public class UploadDataAdapter extends BaseAdapter {
    /**
     * Zero-based index of the name field where root rows start; a name needs at least four fields
     * to be shortened.
     */
    private static final int TIME_INDEX = 3;
    private Context mContext;
    private LogFile mCurrentFile;
    private Activity mParentActivity;

    UploadDataAdapter(Context context, LogFile currentFile,Activity activity) {
        this.mContext = context;
        this.mCurrentFile = currentFile;
        mParentActivity = activity;
    }

    /**
     * Swaps the shown directory; getCount and getView read the new child list from then on.
     */
    void setCurrentFile(LogFile currentFile) {
        this.mCurrentFile = currentFile;
    }

    @Override
    public int getCount() {
        // A null file or child list gives an empty list rather than an error.
        return mCurrentFile != null && mCurrentFile.getChildList() != null ? mCurrentFile.getChildList().size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Rows expose no item object or id, so only the position identifies a row.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.upload_data_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.textView = convertView.findViewById(R.id.tv_data_name);
            viewHolder.divider = convertView.findViewById(R.id.list_divider);
            convertView.setTag(viewHolder);
        } else {
            if (convertView.getTag() instanceof ViewHolder) {
                viewHolder = (ViewHolder) convertView.getTag();
            } else {
                // A recycled view without a ViewHolder tag gets a fresh holder, but the holder is
                // not stored as the tag, so these lookups repeat the next time the view is reused.
                viewHolder =  new ViewHolder();
                viewHolder.textView = convertView.findViewById(R.id.tv_data_name);
                viewHolder.divider = convertView.findViewById(R.id.list_divider);
            }
        }

        File rootViewFile = new LogFile(CommonConstantValues.USER_VIEW_PATH);
        String childName = mCurrentFile.getChildList().get(position).getName();
        if (TextUtils.isEmpty(childName)) {
            Logger.error("UploadDataAdapter", "getView childName is null");
            // An empty name is logged and null is returned instead of a row.
            return null;
        }
        // 根目录下只显示文件名中从时间开始的部分
        if (rootViewFile.getName().equals(mCurrentFile.getName())) {
            String[] nameFields = childName.split("_");
            if (nameFields.length > TIME_INDEX) {
                // For example, aa_bb_cc_dd_ee.zip splits into five fields, field 3 is dd, and the
                // row shows dd_ee.zip. indexOf finds the first occurrence of dd, so an earlier dd
                // in the name would start the text there.
                int startIndex = childName.indexOf(nameFields[TIME_INDEX]);
                viewHolder.textView.setText(childName.substring(startIndex));
            } else {
                viewHolder.textView.setText(childName);
            }

        } else {
            viewHolder.textView.setText(childName);
        }

        // 增加分割线
        viewHolder.divider.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
        // Without a parent activity, the row keeps its existing padding.
        if (mParentActivity != null) {
            int columnMargin = BaseActivity.getColumnLayoutMargin(mParentActivity);
            convertView.setPaddingRelative(columnMargin,convertView.getPaddingTop(),
                    columnMargin,convertView.getPaddingBottom());
        }
        setEdgesRingBorder(convertView);
        return convertView;
    }

    private void setEdgesRingBorder(View convertview) {
        EdgesBorderUiUtils.setViewPadding(convertview);
    }

    public static class ViewHolder {
        TextView textView;
        View divider;
    }
}
