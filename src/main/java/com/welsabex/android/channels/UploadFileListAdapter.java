/*
 * Adapts an array of File objects to list rows showing a name, a folder or file icon and, for
 * files only, size and last-modified time. Rows are recycled, with a ViewHolder kept in each row
 * view's tag. When the flag is set, the first entry is labelled ".." whatever its real name.
 */
package com.welsabex.android.channels;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsabex.android.R;
import com.welsabex.android.utils.MessageDisplayUtils;
import com.welsabex.android.utils.Utils;

import java.io.File;

import org.joda.time.DateTime;

public class UploadFileListAdapter extends BaseAdapter {
    private static final String TAG = "com.welsabex.android.channels.UploadFileListAdapter";

    /**
     * Caches a row's child views so a recycled row skips findViewById.
     */
    public static class ViewHolder {
        public ImageView fileIcon;
        public TextView fileName;
        public TextView fileSizeAndModified;
    }
    
    private final Context mContext;
    /**
     * Must be non-null: getCount reads its length directly.
     */
    private File[] mFiles = null;
    /**
     * When true, position 0 is shown as "..", but its icon and size line still come from that
     * File's own directory state.
     */
    private final boolean mFirstItemIsUp;

    public UploadFileListAdapter(Context context, File[] files, boolean firstItemIsUp) {
        mContext = context;
        mFiles = files;
        mFirstItemIsUp = firstItemIsUp;
    }

    @Override
    public int getCount() {
        return mFiles.length;
    }

    @Override
    public Object getItem(int position) {
        return mFiles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * @return A view of a file item
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled view already carries the holder stored in its tag when it was first inflated
        // below.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.widget_file_attachment_browser_list_item, parent, false);
            holder = new ViewHolder();
            holder.fileIcon = (ImageView) convertView.findViewById(R.id.file_icon);
            holder.fileName = (TextView) convertView.findViewById(R.id.file_name);
            holder.fileSizeAndModified = (TextView) convertView.findViewById(R.id.file_size_and_modified);
            convertView.setTag(holder);
        }

        File file = mFiles[position];

        // Set text
        if (position == 0 && mFirstItemIsUp) {
            holder.fileName.setText("..");
        } else {
            holder.fileName.setText(file.getName());
        }

        // Icon
        if (file.isDirectory()) {
            holder.fileIcon.setImageResource(R.drawable.ic_file_folder_blue);
        } else {
            holder.fileIcon.setImageResource(R.drawable.ic_file_blue);
        }

        // Decoration (last modified / file size)
        DateTime lastModifiedDate = new DateTime(file.lastModified());
        String lastModifiedTxt = MessageDisplayUtils.getFullTimeString(lastModifiedDate);

        // Visibility is set in both branches because a recycled row may have been hidden for a
        // directory before being reused for a file.
        if (file.isDirectory()) {
            holder.fileSizeAndModified.setVisibility(View.GONE);
        } else {
            holder.fileSizeAndModified.setVisibility(View.VISIBLE);
            // Size and last-modified text are joined with " - " into one line.
            holder.fileSizeAndModified.setText(Utils.getFileSizeString(file.length()) + " - " + lastModifiedTxt);
        }

        return convertView;
    }
}
