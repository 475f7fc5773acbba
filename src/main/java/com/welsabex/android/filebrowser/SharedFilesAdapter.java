/*
 * Backs a RecyclerView list of shared files with sticky day headers. Results arrive in batches
 * through addAndReplaceItemsToListItems, which merges them into one list, removes duplicates by
 * URL and keeps it sorted by time; every row and header is then bound from that list by position.
 * Each row shows a thumbnail or file-type icon, the name, time and author, and a download marker
 * when its URL is in the cached-files set the caller supplies. Tapping a row hands its result to
 * the OnFileClickListener. getHeaderId turns each item's date into a number, so consecutive items
 * from one day share a header.
 */
package com.welsabex.android.filebrowser;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.welsabex.android.R;
import com.welsabex.android.api.SearchFilesResponse;
import com.welsabex.android.utils.MessageDisplayUtils;
import com.welsabex.android.utils.Utils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class SharedFilesAdapter extends RecyclerView.Adapter implements StickyRecyclerHeadersAdapter {
    private static final String TAG = SharedFilesAdapter.class.getSimpleName();

    /**
     * The only view type this adapter reports, and the only one onCreateViewHolder builds.
     */
    public static final int VIEW_TYPE_DEFAULT = 4;

    public interface OnFileClickListener {
        void onClick(SearchFilesResponse.SharedFilesResult sharedFilesResults);
    }

    private Activity mActivity;
    private OnFileClickListener mOnFileClickListener;
    /**
     * URLs of files already cached for the channel. The set is held by reference, so
     * onBindViewHolder consults the caller's own set.
     */
    private HashSet<String> mAllCachedFilesForChannelWithId;
    private ArrayList<SearchFilesResponse.SharedFilesResult> mFilesListElements = new ArrayList<>();
    /**
     * Mirrors the URLs in mFilesListElements, giving constant-time duplicate checks when new
     * batches arrive.
     */
    private HashSet<String> mFilesUrlsHashSet = new HashSet<>();

    public SharedFilesAdapter(Activity activity, HashSet<String> allCachedFilesForChannelWithId, OnFileClickListener onFileClickListener) {
        mActivity = activity;
        mAllCachedFilesForChannelWithId = allCachedFilesForChannelWithId;
        mOnFileClickListener = onFileClickListener;
    }

    /**
     * Appends each result whose URL is not yet listed, so a repeated URL keeps the earlier copy
     * and duplicates within one batch also collapse. It then re-sorts the whole list and refreshes
     * every row. Sorting after each batch keeps items from the same day adjacent, which the sticky
     * headers need.
     */
    public void addAndReplaceItemsToListItems(ArrayList<SearchFilesResponse.SharedFilesResult> sharedFilesResults) {
        for (SearchFilesResponse.SharedFilesResult item : sharedFilesResults) {
            if (!mFilesUrlsHashSet.contains(item.getUrl())) {
                mFilesListElements.add(item);
                mFilesUrlsHashSet.add(item.getUrl());
            }
        }

        Collections.sort(mFilesListElements, new Comparator<SearchFilesResponse.SharedFilesResult>() {
            @Override
            public int compare(SearchFilesResponse.SharedFilesResult o1, SearchFilesResponse.SharedFilesResult o2) {
                // The arguments are swapped (o2 against o1), which gives descending order by
                // getTime().
                return o2.getTime().compareTo(o1.getTime());
            }
        });
        notifyDataSetChanged();
    }


    public static class DefaultItemViewHolder extends RecyclerView.ViewHolder {
        public final View layout;
        public final SimpleDraweeView thumbDraweeView;
        public final TextView nameText;
        public final TextView senderAndDateText;

        public DefaultItemViewHolder(View itemView) {
            super(itemView);

            layout = ButterKnife.findById(itemView, R.id.file_browser_list_item_layout);
            thumbDraweeView = ButterKnife.findById(itemView, R.id.file_browser_list_item_icon);
            nameText = ButterKnife.findById(itemView, R.id.file_browser_list_item_file_name);
            senderAndDateText = ButterKnife.findById(itemView, R.id.file_browser_list_item_sender_and_date);
        }
    }

    public static class HeaderItemViewHolder extends RecyclerView.ViewHolder {
        public final View layout;
        public final TextView nameText;

        public HeaderItemViewHolder(View itemView) {
            super(itemView);
            layout = ButterKnife.findById(itemView, R.id.file_browser_list_header_layout);
            nameText = ButterKnife.findById(itemView, R.id.file_browser_list_header_name_text);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any view type other than VIEW_TYPE_DEFAULT. getItemViewType never returns
        // another type, so that path is not reached here.
        RecyclerView.ViewHolder recyclerItemViewHolder = null;

        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case VIEW_TYPE_DEFAULT:
                View widgetChannelListDefaultItemView = layoutInflater.inflate(R.layout.widget_channel_details_file_browser_list_item, parent, false);
                recyclerItemViewHolder = new DefaultItemViewHolder(widgetChannelListDefaultItemView);
                break;
        }
        return recyclerItemViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder itemHolder, int position) {
        final SearchFilesResponse.SharedFilesResult listElement = mFilesListElements.get(position);

        if (itemHolder instanceof DefaultItemViewHolder) {
            DefaultItemViewHolder itemDefaultItemViewHolder = (DefaultItemViewHolder) itemHolder;
            // A file without a thumbnail URL falls back to the icon resource for its file type,
            // turned into a URI so the same SimpleDraweeView call can load it.
            if (listElement.getThumbUrl() != null) {
                itemDefaultItemViewHolder.thumbDraweeView.setImageURI(Uri.parse(listElement.getThumbUrl()));
            }else{
                itemDefaultItemViewHolder.thumbDraweeView.setImageURI(Utils.resourceToUri(listElement.getFileIconDrawableResId()));
            }

            itemDefaultItemViewHolder.nameText.setText(listElement.getName());

            // Stays empty when the time cannot be parsed, so the row shows no time instead of
            // failing.
            String time = "";
            DateTime messageCreateTime = MessageDisplayUtils.parseDateTime(listElement.getTime());
            if (messageCreateTime != null) {
                time = DateTimeFormat.shortTime().print(messageCreateTime);
            }

            if (listElement.getAuthor().getDisplayName() != null) {
                itemDefaultItemViewHolder.senderAndDateText.setText(mActivity.getString(R.string.time_by_user, time, listElement.getAuthor().getDisplayName()));
            } else {
                itemDefaultItemViewHolder.senderAndDateText.setText(time);
            }

            // Both branches set the drawable because holders are recycled. Without the reset, a
            // row reused for an uncached file would keep the download icon.
            if (mAllCachedFilesForChannelWithId.contains(listElement.getUrl())) {
                itemDefaultItemViewHolder.senderAndDateText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_file_download_mini, 0, 0, 0);
            } else {
                itemDefaultItemViewHolder.senderAndDateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            // The listener is replaced on every bind and captures this position's element, so a
            // recycled holder never reports its previous file.
            InstrumentationCallbacks.setOnClickListenerCalled(itemDefaultItemViewHolder.layout, view -> {
                mOnFileClickListener.onClick(listElement);
            });
        }
    }


    /**
     * Example: an item dated 7 March 2021 formats as "20210307" and returns 20210307, so all items
     * from that day share one header. Items whose time cannot be parsed all get 0 and are grouped
     * together.
     */
    @Override
    public long getHeaderId(int position) {
        // returned long / 10000 gives year, / 100 % 100 gives month, % 100 gives day; used for sticky headers
        DateTime messageCreateTime = MessageDisplayUtils.parseDateTime(mFilesListElements.get(position).getTime());
        if (messageCreateTime == null) {
            return 0;
        } else {
            return Long.parseLong(String.format("%02d%02d%02d", messageCreateTime.getYear(), messageCreateTime.getMonthOfYear(), messageCreateTime.getDayOfMonth()));
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.widget_channel_details_file_browser_list_header, parent, false);
        return new HeaderItemViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder itemHolder, int position) {
        // The cast holds because onCreateHeaderViewHolder always creates a HeaderItemViewHolder.
        // The header text is the long date of the item at this position, or empty when the date
        // cannot be parsed.
        HeaderItemViewHolder sectionHeaderItemHolder = (HeaderItemViewHolder) itemHolder;
        DateTime createdDate = MessageDisplayUtils.parseDateTime(mFilesListElements.get(position).getTime());
        String createdDateString = "";
        if (createdDate != null) {
            createdDateString = DateTimeFormat.longDate().print(createdDate);
        }
        sectionHeaderItemHolder.nameText.setText(createdDateString);
    }

    @Override
    public int getItemCount() {
        return mFilesListElements.size();
    }

    /**
     * Replaces the cached-URL set and rebinds all rows so the download markers match it.
     */
    public void setAllCachedFilesForChannel(HashSet<String> allCachedFilesForChannelWithId) {
        mAllCachedFilesForChannelWithId = allCachedFilesForChannelWithId;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_DEFAULT;
    }
}
