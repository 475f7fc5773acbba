/*
 * Feeds a RecyclerView from a mixed list of row objects, one per position. getItemViewType maps
 * each object's class to a view type, and for entries also whether a preview image URL is present.
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it after checking
 * both the holder class and the item class. Text entries highlight the words of the string passed
 * to setLookupString, which also fills the no-results title. A tap on an entry goes to the
 * OnEntryClickListener, and a long press opens a dialog that offers to view the result's URL in a
 * browser.
 */
package com.welsabex.android.autocomplete.grapesearch.adapters;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.welsabex.android.R;
import com.welsabex.android.autocomplete.grapesearch.adapters.GrapeSearchResultItem.AwaitingInputItem;
import com.welsabex.android.autocomplete.grapesearch.adapters.GrapeSearchResultItem.Entry;
import com.welsabex.android.autocomplete.grapesearch.adapters.GrapeSearchResultItem.Header;
import com.welsabex.android.autocomplete.grapesearch.adapters.GrapeSearchResultItem.LoadingItem;
import com.welsabex.android.autocomplete.grapesearch.adapters.GrapeSearchResultItem.NoResultsItem;
import com.welsabex.android.autocomplete.grapesearch.api.GrapeSearchResult;
import com.welsabex.android.utils.ExceptionsUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;

public class GrapeSearchResultsAdapter extends RecyclerView.Adapter {

    /**
     * View-type ids returned by getItemViewType and checked in onCreateViewHolder; only their
     * distinctness matters, and text entries, awaiting-input and no-results rows all share the
     * text layout.
     */
    private static final int VIEW_TYPE_ITEM_AWAITING_INPUT = 3;
    private static final int VIEW_TYPE_ITEM_ENTRY_IMAGE = 5;
    private static final int VIEW_TYPE_ITEM_ENTRY_TEXT = 4;

    private static final int VIEW_TYPE_ITEM_HEADER = 1;
    private static final int VIEW_TYPE_ITEM_LOADING = 2;
    private static final int VIEW_TYPE_ITEM_NO_RESULTS = -1;

    private final Context mContext;
    /**
     * Lowercased and split on spaces when text entries are bound, and formatted into the
     * no-results title, so it must be non-null before any Entry row is bound.
     */
    private String mLookupString;
    /**
     * Rows in display order; any object that is not one of the GrapeSearchResultItem classes gets
     * the text view type but is left unbound.
     */
    private ArrayList<Object> mListElements;
    /**
     * Resolved once from the primary color resource and reused for every highlight span.
     */
    private final int mHighlightColor;

    private OnEntryClickListener mEntryClickListener;

    /**
     * Keeps the given list itself rather than a copy; setListItems is the path that copies and
     * notifies.
     */
    public GrapeSearchResultsAdapter(Context context, ArrayList<Object> listElements, OnEntryClickListener entryClickListener) {
        mContext = context;
        mListElements = listElements;
        mHighlightColor = context.getResources().getColor(R.color.primary_color);
        mEntryClickListener = entryClickListener;
    }

    /**
     * Returns the live backing list, so edits made through it are not followed by
     * notifyDataSetChanged.
     */
    public ArrayList<Object> getListItems() {
        return mListElements;
    }

    /**
     * Copies the incoming list so later edits to the caller's list cannot change what is shown,
     * then rebinds every row.
     */
    public void setListItems(ArrayList<Object> listItems) {
        mListElements = new ArrayList<>(listItems);
        notifyDataSetChanged();
    }

    /**
     * Only stores the string; rows already on screen keep their old highlighting until they are
     * bound again.
     */
    public void setLookupString(String lookupString) {
        mLookupString = lookupString;
    }

    // Return the view type for the item at the given position
    @Override
    public int getItemViewType(int position) {
        Object object = mListElements.get(position);

        // An Entry becomes an image row only when its preview URL is non-null and non-empty; a
        // null or empty URL gives type 4 and the text layout, and any other string gives type 5.
        if (object instanceof Entry ) {
            String previewImageUrl = ((Entry) object).mGrapeSearchResult.getPreviewImageUrl();
            if (previewImageUrl == null || previewImageUrl.isEmpty()) {
                return VIEW_TYPE_ITEM_ENTRY_TEXT;
            } else {
                return VIEW_TYPE_ITEM_ENTRY_IMAGE;
            }
        } else if (object instanceof NoResultsItem) {
            return VIEW_TYPE_ITEM_NO_RESULTS;
        } else if (object instanceof AwaitingInputItem) {
            return VIEW_TYPE_ITEM_AWAITING_INPUT;
        } else if (object instanceof Header) {
            return VIEW_TYPE_ITEM_HEADER;
        } else if (object instanceof LoadingItem) {
            return VIEW_TYPE_ITEM_LOADING;
        } else {
            // Unknown row classes fall back to the text type, so onCreateViewHolder always gets a
            // type it handles.
            return VIEW_TYPE_ITEM_ENTRY_TEXT;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null only for a view type outside the constants; every value getItemViewType
        // returns matches one branch.
        RecyclerView.ViewHolder cell = null;

        // create a new view
        if (viewType == VIEW_TYPE_ITEM_ENTRY_IMAGE) {
            View cellLayout = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.widget_smartcomplete_result_image_list_item, parent, false);
            cell = new EntryImageViewHolder(cellLayout);
        } else if (viewType == VIEW_TYPE_ITEM_HEADER) {
            View cellLayout = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.widget_smartcomplete_header_list_item, parent, false);
            cell = new HeaderItemViewHolder(cellLayout);
        } else if (viewType == VIEW_TYPE_ITEM_LOADING) {
            View cellLayout = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.widget_smartcomplete_loading_list_item, parent, false);
            cell = new LoadingItemViewHolder(cellLayout);
        } else if (viewType == VIEW_TYPE_ITEM_ENTRY_TEXT || viewType == VIEW_TYPE_ITEM_AWAITING_INPUT
                || viewType == VIEW_TYPE_ITEM_NO_RESULTS) {
            // text entries, awaiting input and no results share the standard elementViewHolder
            View cellLayout = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.widget_smartcomplete_result_text_list_item, parent, false);
            cell = new EntryTextItemViewHolder(cellLayout);
        }

        return cell;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binding checks both holder and item class because the text holder serves entries,
        // awaiting-input rows and no-results rows alike; LoadingItem rows have no branch and show
        // their inflated layout unchanged.
        Object item = mListElements.get(position);

        if (holder instanceof EntryTextItemViewHolder && item instanceof Entry) {
            EntryTextItemViewHolder elementViewHolder = (EntryTextItemViewHolder) holder;
            Entry grapeSearchResultItem = (Entry) item;
            final GrapeSearchResult grapeSearchResult = grapeSearchResultItem.mGrapeSearchResult;

            // getServiceIcon switches on the service name, so it must not be null.
            elementViewHolder.iconImage.setImageResource(getServiceIcon(grapeSearchResult.getService()));

            // Highlight the query
            SpannableStringBuilder title = new SpannableStringBuilder(grapeSearchResult.getName());

            // Highlighting is case-insensitive and in order, and each term is searched for
            // starting just past the previous match. For lookup "foo bar" and name "Foo Bar Baz",
            // foo matches at 0 and colors 0 to 3, the search resumes at 4, and bar matches there
            // and colors 4 to 7. A term that is not found leaves the start position unchanged, so
            // later terms are still tried.
            String[] searchTerms = mLookupString.toLowerCase().split(" ");
            int currentSearchPosition = 0;

            for (String searchTerm : searchTerms) {
                // Offsets found in the lowercased copy are used directly as span bounds on the
                // original title.
                int position_found = title.toString().toLowerCase().indexOf(searchTerm, currentSearchPosition);

                if(position_found != -1) {
                    title.setSpan(new ForegroundColorSpan(mHighlightColor), position_found, position_found + searchTerm.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The +1 also skips the character right after a match; for name "aa" and
                    // lookup "a a", the second a is searched for from 2 and is not found.
                    currentSearchPosition = (position_found + searchTerm.length() + 1);
                }
            }

            elementViewHolder.titleText.setText(title);
            elementViewHolder.subtitleText.setText(grapeSearchResult.getContainer());

            // Set again on every bind so that a recycled holder forwards the result of its current
            // row; it is registered through the instrumentation helper.
            InstrumentationCallbacks.setOnClickListenerCalled(elementViewHolder.entryLayout, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mEntryClickListener.onEntryClicked(grapeSearchResult);
                }
            });

            // Re-enabled because awaiting-input and no-results rows turn clickability off on the
            // same holder type, which may be recycled for an entry.
            elementViewHolder.entryLayout.setClickable(true);
            elementViewHolder.entryLayout.requestFocus();

            // The row root and the inner layout share one long-press listener, so a long press on
            // either opens the same dialog for this result's URL.
            final View.OnLongClickListener onLongClickListener = generateOnLongClickListener(grapeSearchResult.getUrl());

            elementViewHolder.itemView.setOnLongClickListener(onLongClickListener);
            elementViewHolder.entryLayout.setOnLongClickListener(onLongClickListener);

            // Set in both states because recycled holders keep the previous row's visibility;
            // INVISIBLE hides the separator but keeps its space.
            if (grapeSearchResultItem.showSeparator) {
                elementViewHolder.separatorView.setVisibility(View.VISIBLE);
            } else {
                elementViewHolder.separatorView.setVisibility(View.INVISIBLE);
            }

        } else if (holder instanceof EntryImageViewHolder && item instanceof Entry) {
            EntryImageViewHolder elementViewHolder = (EntryImageViewHolder) holder;
            Entry grapeSearchResultItem = (Entry) item;
            final GrapeSearchResult grapeSearchResult = grapeSearchResultItem.mGrapeSearchResult;

            // Only reached when getItemViewType found a non-empty preview URL. The request asks
            // Fresco to resize the decoded image toward 500 by 500 pixels and to apply the image's
            // rotation metadata.
            final ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(grapeSearchResult.getPreviewImageUrl()))
                    .setResizeOptions(new ResizeOptions(500, 500))
                    .setAutoRotateEnabled(true)
                    .build();

            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setAutoPlayAnimations(true) // enable animation
                    .build();

            // A new controller on each bind replaces whatever image the recycled drawee was
            // showing.
            elementViewHolder.entryImageDrawee.setController(controller);

            // Image rows take taps on the drawee itself and send the same result to the entry
            // listener as text rows do.
            InstrumentationCallbacks.setOnClickListenerCalled(elementViewHolder.entryImageDrawee, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mEntryClickListener.onEntryClicked(grapeSearchResult);
                }
            });

            if (grapeSearchResultItem.showSeparator) {
                elementViewHolder.separatorView.setVisibility(View.VISIBLE);
            } else {
                elementViewHolder.separatorView.setVisibility(View.INVISIBLE);
            }

            final View.OnLongClickListener onLongClickListener = generateOnLongClickListener(grapeSearchResult.getUrl());

            elementViewHolder.itemView.setOnLongClickListener(onLongClickListener);
            elementViewHolder.entryImageDrawee.setOnLongClickListener(onLongClickListener);


        } else if (item instanceof AwaitingInputItem) {
            // The cast holds because type 3 is created as EntryTextItemViewHolder. Clickability
            // and the separator are turned off here because the holder may have been recycled from
            // an entry row.
            EntryTextItemViewHolder itemViewHolder = (EntryTextItemViewHolder) holder;

            itemViewHolder.iconImage.setImageResource(R.drawable.icon_service_search);

            itemViewHolder.titleText.setText(mContext.getString(R.string.grape_search_awaiting_input_title));
            itemViewHolder.subtitleText.setText(mContext.getString(R.string.grape_search_awaiting_input_subtitle));

            itemViewHolder.entryLayout.setClickable(false);
            itemViewHolder.separatorView.setVisibility(View.INVISIBLE);

        } else if (item instanceof NoResultsItem) {
            EntryTextItemViewHolder itemViewHolder = (EntryTextItemViewHolder) holder;

            itemViewHolder.iconImage.setImageResource(R.drawable.icon_service_search);

            // The current lookup string fills the format argument of the no-results title.
            itemViewHolder.titleText.setText(mContext.getString(R.string.grape_search_no_results_title, mLookupString));
            itemViewHolder.subtitleText.setText(mContext.getString(R.string.grape_search_no_results_subtitle));

            itemViewHolder.entryLayout.setClickable(false);
            itemViewHolder.separatorView.setVisibility(View.INVISIBLE);

        } else if (item instanceof Header) {
            HeaderItemViewHolder headerViewHolder = (HeaderItemViewHolder) holder;
            Header headerItem = (Header) item;

            headerViewHolder.titleText.setText(headerItem.title);

        }

    }

    /**
     * Builds the long-press behavior for one URL. The options array is built once here and
     * captured by the returned listener. The dialog maps the chosen index back to its label and
     * compares it with the open-in-browser string, so each new option needs both a label and a
     * matching branch.
     */
    private View.OnLongClickListener generateOnLongClickListener(final String url) {
        final ArrayList<CharSequence> onLongClickOptions = new ArrayList<>();

        onLongClickOptions.add(mContext.getString(R.string.open_in_browser));

        final CharSequence[] finalItems = onLongClickOptions.toArray(new CharSequence[onLongClickOptions.size()]);

        if (finalItems.length == 0) {
            return null;
        }

        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setItems(finalItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (onLongClickOptions.get(i).equals(mContext.getString(R.string.open_in_browser))) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            try {
                                mContext.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                // When no activity can handle the intent, the URL goes to the
                                // fallback dialog in ExceptionsUtil and the exception is not
                                // rethrown.
                                ExceptionsUtil.showCopyToClipboardAlertDialogAfterOpeningBrowserFailed(mContext, url);
                            }

                        }
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();

                // Returning true consumes the long press, so no ordinary click is also delivered
                // for it.
                return true;
            }
        };
    }

    @Override
    public int getItemCount() {
        return mListElements.size();
    }

    /**
     * Matching is exact and case-sensitive, so any other name, for example github written with a
     * capital G, gets the unknown-service icon. A null name throws, because a switch on a String
     * calls hashCode.
     */
    private int getServiceIcon(final String serviceName) {
        switch (serviceName) {
            case "gcal":
                return R.drawable.icon_service_gcal_inactive;
            case "github":
                return R.drawable.icon_service_github_inactive;
            case "jira":
                return R.drawable.icon_service_jira_inactive;
            case "dropbox":
                return R.drawable.icon_service_dropbox_inactive;
            case "googledrive":
                return R.drawable.icon_service_gdrive_inactive;
            case "bitbucket":
                return R.drawable.icon_service_bitbucket_inactive;
            case "trello":
                return R.drawable.icon_service_trello_inactive;
            default:
                return R.drawable.icon_service_unknown_inactive;
        }
    }

    /**
     * Looks up the shared text layout's views by id once per holder, so binding does not search
     * the view tree again.
     */
    public static class EntryTextItemViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout entryLayout;
        public final ImageView iconImage;
        public final TextView titleText;
        public final TextView subtitleText;
        public final View separatorView;

        public EntryTextItemViewHolder(View v) {
            super(v);
            entryLayout = (LinearLayout) ButterKnife.findById(v, R.id.smartcomplete_entry_layout);
            iconImage = (ImageView) ButterKnife.findById(v, R.id.smartcomplete_entry_icon);
            titleText = (TextView) ButterKnife.findById(v, R.id.smartcomplete_entry_title);
            subtitleText = (TextView) ButterKnife.findById(v, R.id.smartcomplete_entry_subtitle);
            separatorView = ButterKnife.findById(v, R.id.smartcomplete_entry_separator);
        }

    }

    /**
     * Holds the views of an image entry: the Fresco drawee that shows the preview, and the
     * separator.
     */
    public static class EntryImageViewHolder extends RecyclerView.ViewHolder {
        public final SimpleDraweeView entryImageDrawee;
        public final View separatorView;

        public EntryImageViewHolder(View v) {
            super(v);
            entryImageDrawee = (SimpleDraweeView) ButterKnife.findById(v, R.id.smartcomplete_entry_item_drawee);
            separatorView = ButterKnife.findById(v, R.id.smartcomplete_entry_separator);
        }

    }

    /**
     * Holds the header title view; unlike the entry holders it is an inner class, so each instance
     * keeps a reference to the adapter.
     */
    public class HeaderItemViewHolder extends RecyclerView.ViewHolder {
        public final View layout;
        public final TextView titleText;

        public HeaderItemViewHolder(View v) {
            super(v);
            layout = ButterKnife.findById(v, R.id.smartcomplete_header_layout);
            titleText = (TextView) ButterKnife.findById(v, R.id.smartcomplete_header_title);
        }
    }

    /**
     * Holds the loading layout's views; onBindViewHolder never writes to them.
     */
    public class LoadingItemViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout entryLayout;
        public final ProgressWheel progressWheel;
        public final TextView titleText;
        public final TextView subtitleText;

        public LoadingItemViewHolder(View v) {
            super(v);
            entryLayout = (LinearLayout) ButterKnife.findById(v, R.id.smartcomplete_entry_layout);
            progressWheel = (ProgressWheel) ButterKnife.findById(v, R.id.smartcomplete_entry_progress_wheel);
            titleText = (TextView) ButterKnife.findById(v, R.id.smartcomplete_entry_title);
            subtitleText = (TextView) ButterKnife.findById(v, R.id.smartcomplete_entry_subtitle);
        }
    }


    /**
     * Receives the GrapeSearchResult of a tapped text or image entry row.
     */
    public interface OnEntryClickListener {
        void onEntryClicked(GrapeSearchResult grapeSearchResult);
    }


}
