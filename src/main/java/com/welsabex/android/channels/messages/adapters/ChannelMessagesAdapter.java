/*
 * Feeds a RecyclerView with a channel's chat rows as one flat run of adapter positions over three
 * containers: locally buffered messages from position 0, then server messages mixed with
 * DayHeaderMessage rows, then smart-complete search results. getItemViewType picks a row type from
 * who wrote a message, whether it carries a file and its MessagePlacement; onCreateViewHolder
 * inflates the matching layout and onBindViewHolder fills it from the item found at that position.
 * Both message containers keep the newest item at index 0. addChannelMessageToBuffer,
 * deleteMessageFromBuffer, appendChannelMessageToListOfMessages and
 * removeChannelMessageFromListOfMessages call a maintain method after their insert or delete, so
 * neighbouring placements and day headers are repaired before the next bind. Long-pressing a
 * message opens a dialog whose options follow the message's server permissions or, without them,
 * authorship and the organization's edit timeout.
 */
package com.welsabex.android.channels.messages.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.welsabex.android.R;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.api.models.Channel;
import com.welsabex.android.api.models.Organization;
import com.welsabex.android.api.models.User;
import com.welsabex.android.autocomplete.grapesearch.api.GrapeSearchResult;
import com.welsabex.android.base.BaseActivity;
import com.welsabex.android.channels.ChannelActivity;
import com.welsabex.android.channels.ChannelFragment;
import com.welsabex.android.channels.UserProfileActivity;
import com.welsabex.android.channels.messages.MessageInfoActivity;
import com.welsabex.android.channels.messages.events.ImageClickedEvent;
import com.welsabex.android.channels.messages.events.MessageFromBufferDeleted;
import com.welsabex.android.channels.messages.models.Attachment;
import com.welsabex.android.channels.messages.models.ChannelMessage;
import com.welsabex.android.channels.messages.models.DayHeaderMessage;
import com.welsabex.android.channels.messages.models.FileInfo;
import com.welsabex.android.channels.messages.models.LinkAttachment;
import com.welsabex.android.channels.messages.models.MessagePlacement;
import com.welsabex.android.utils.CLog;
import com.welsabex.android.utils.ExceptionsUtil;
import com.welsabex.android.utils.MessageDisplayUtils;
import com.welsabex.android.utils.Utils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonElement;
import com.vdurmont.emoji.EmojiParser;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * Reaches ChannelActivity features through instanceof checks on the stored BaseActivity:
 * long-press menus, upload cancel and retry, and local database writes happen only when the host
 * is a ChannelActivity, so any other host still gets bound rows without them.
 */
public class ChannelMessagesAdapter extends RecyclerView.Adapter {
    private static final String TAG = "ChannelMessagesAdapter";

    /**
     * Day header fonts, read from the app's assets once per adapter: bold marks the header for
     * today, regular marks every other day.
     */
    private final Typeface mBoldTypeface;
    private final Typeface mNormalTypeface;
    /**
     * Operation codes for the two maintain methods; APPEND repairs neighbours after an insert at
     * an index, DELETE after a removal at an index. Their values only need to differ from each
     * other.
     */
    private static final int APPEND = 100;
    private static final int DELETE = 101;

    /**
     * Message row types 0 to 15 come in groups of four by author (self or other) and content (text
     * or file), each group ordered SINGLE, FIRST, INTERMEDIATE, LAST. onCreateViewHolder gives
     * SINGLE and FIRST the layout with a pointer and INTERMEDIATE and LAST the one without.
     */
    private static final int VIEW_TYPE_SELF_TEXT_SINGLE = 0;
    private static final int VIEW_TYPE_SELF_TEXT_FIRST = 1;
    private static final int VIEW_TYPE_SELF_TEXT_INTERMEDIATE = 2;
    private static final int VIEW_TYPE_SELF_TEXT_LAST = 3;
    private static final int VIEW_TYPE_OTHER_USER_TEXT_SINGLE = 4;
    private static final int VIEW_TYPE_OTHER_USER_TEXT_FIRST = 5;
    private static final int VIEW_TYPE_OTHER_USER_TEXT_INTERMEDIATE = 6;
    private static final int VIEW_TYPE_OTHER_USER_TEXT_LAST = 7;

    private static final int VIEW_TYPE_SELF_FILE_SINGLE = 8;
    private static final int VIEW_TYPE_SELF_FILE_FIRST = 9;
    private static final int VIEW_TYPE_SELF_FILE_INTERMEDIATE = 10;
    private static final int VIEW_TYPE_SELF_FILE_LAST = 11;

    private static final int VIEW_TYPE_OTHER_USER_FILE_SINGLE = 12;
    private static final int VIEW_TYPE_OTHER_USER_FILE_FIRST = 13;
    private static final int VIEW_TYPE_OTHER_USER_FILE_INTERMEDIATE = 14;
    private static final int VIEW_TYPE_OTHER_USER_FILE_LAST = 15;
    /**
     * Service messages get this one row type whatever their author or placement.
     */
    private static final int VIEW_TYPE_SERVICE = 16;

    /**
     * Smart-complete results sit after every message row; the constant only needs to differ from
     * the other row types.
     */
    private static final int VIEW_TYPE_GRAPE_SEARCH_RESULT = 18;
    /**
     * RecyclerView accepts any int as a view type, so a negative value works for day headers as
     * long as no other type reuses it.
     */
    private static final int VIEW_TYPE_DAY_HEADER = -1;

    /**
     * Search results forming the last segment of adapter positions, starting right after the
     * buffer and message rows.
     */
    private final SmartCompleteResultContainer mSmartCompleteResultContainer;
    /**
     * Server messages interleaved with DayHeaderMessage rows, newest at index 0; adapter position
     * is index plus buffer size.
     */
    private final MessageContainer mMessageContainer;
    /**
     * Locally created messages looked up by client-side id, newest at index 0; their indices equal
     * adapter positions because this segment starts at 0.
     */
    private final MessageBufferContainer mBufferContainer;
    /**
     * Used for resources, strings and intents and, when it is a ChannelActivity, for the
     * long-press menu and the messages data source.
     */
    private final BaseActivity mActivity;

    /**
     * Fonts are created from assets here and kept for the adapter's life; all three containers
     * start empty, so getItemCount is 0 until a setter or add method fills them.
     */
    public ChannelMessagesAdapter(BaseActivity activity) {
        mActivity = activity;
        mSmartCompleteResultContainer = new SmartCompleteResultContainer();
        mMessageContainer = new MessageContainer();
        mBufferContainer = new MessageBufferContainer();
        mBoldTypeface = Typeface.createFromAsset(mActivity.getAssets(), "fonts/Roboto-Bold.ttf");
        mNormalTypeface = Typeface.createFromAsset(mActivity.getAssets(), "fonts/Roboto-Regular.ttf");
    }

    @Override
    public int getItemViewType(int position) {
        Object listItem;

        // Maps a position into one of three segments. Example: buffer size 2, message size 10 and
        // result size 3 put positions 0-1 in the buffer, 2-11 in the messages (index = position -
        // 2) and 12-14 in the results (index = position - 12).
        if (position < mBufferContainer.size()) {
            listItem = mBufferContainer.getItemAtIndex(position);
        } else if (position >= mBufferContainer.size() && position < mBufferContainer.size() + mMessageContainer.size()) {
            listItem = mMessageContainer.getItemAtIndex(position - mBufferContainer.size());
        } else if (position >= mBufferContainer.size() + mMessageContainer.size() && position < (mBufferContainer.size() + mMessageContainer.size() + mSmartCompleteResultContainer.size())) {
            listItem = mSmartCompleteResultContainer.getItemAtIndex(position - mBufferContainer.size() - mMessageContainer.size());
        } else {
            // A position past all three segments is reported to Crashlytics and thrown wrapped in
            // a second RuntimeException, whereas onBindViewHolder only reports such a position.
            RuntimeException userIssue = new RuntimeException("Position should always be between 0 and the sum of the " +
                    "sizes of messagesBufferArrayList and messagesAndHeaders.");
            FirebaseCrashlytics.getInstance().recordException(userIssue);
            throw new RuntimeException(userIssue);
        }

        // The current user is looked up from WelsaBexAPI for each user message; a null author id
        // always counts as another user's message.
        if (listItem instanceof ChannelMessage) {
            ChannelMessage mMessage = (ChannelMessage) listItem;
            try {
                if (mMessage.isUserMessage()) {
                    // A pending upload, or a previewable attachment, makes a file row.
                    // getPreviewableAttachment is non-null only when there are attachments, so a
                    // "no attachments" test here would send every uploaded file to a text row.
                    if (mMessage.getFileInfoOfFileToBeUploaded() != null ||
                            getPreviewableAttachment(mMessage) != null) {
                        if (mMessage.getAuthorIdAsInteger() != null && mMessage.getAuthorIdAsInteger().equals(WelsaBexAPI.getInstance().getCurrentUser(true).getId())) {
                            // Placement picks one of the group's four types; a placement outside
                            // the four matched values falls through every check and ends at the
                            // default at the end of the method.
                            if (mMessage.getMessagePlacement() == MessagePlacement.SINGLE) {
                                return VIEW_TYPE_SELF_FILE_SINGLE;
                            }

                            if (mMessage.getMessagePlacement() == MessagePlacement.FIRST) {
                                return VIEW_TYPE_SELF_FILE_FIRST;
                            }

                            if (mMessage.getMessagePlacement() == MessagePlacement.INTERMEDIATE) {
                                return VIEW_TYPE_SELF_FILE_INTERMEDIATE;
                            }

                            if (mMessage.getMessagePlacement() == MessagePlacement.LAST) {
                                return VIEW_TYPE_SELF_FILE_LAST;
                            }
                        } else {
                            if (mMessage.getMessagePlacement() == MessagePlacement.SINGLE) {
                                return VIEW_TYPE_OTHER_USER_FILE_SINGLE;
                            }

                            if (mMessage.getMessagePlacement() == MessagePlacement.FIRST) {
                                return VIEW_TYPE_OTHER_USER_FILE_FIRST;
                            }

                            if (mMessage.getMessagePlacement() == MessagePlacement.INTERMEDIATE) {
                                return VIEW_TYPE_OTHER_USER_FILE_INTERMEDIATE;
                            }

                            if (mMessage.getMessagePlacement() == MessagePlacement.LAST) {
                                return VIEW_TYPE_OTHER_USER_FILE_LAST;
                            }
                        }
                    } else {
                        if (mMessage.getAuthorIdAsInteger() != null && mMessage.getAuthorIdAsInteger().equals(WelsaBexAPI.getInstance().getCurrentUser(true).getId())) {
                            if (mMessage.getMessagePlacement() == MessagePlacement.SINGLE) {
                                return VIEW_TYPE_SELF_TEXT_SINGLE;
                            }

                            if (mMessage.getMessagePlacement() == MessagePlacement.FIRST) {
                                return VIEW_TYPE_SELF_TEXT_FIRST;
                            }

                            if (mMessage.getMessagePlacement() == MessagePlacement.INTERMEDIATE) {
                                return VIEW_TYPE_SELF_TEXT_INTERMEDIATE;
                            }

                            if (mMessage.getMessagePlacement() == MessagePlacement.LAST) {
                                return VIEW_TYPE_SELF_TEXT_LAST;
                            }
                        } else {
                            if (mMessage.getMessagePlacement() == MessagePlacement.SINGLE) {
                                return VIEW_TYPE_OTHER_USER_TEXT_SINGLE;
                            }

                            if (mMessage.getMessagePlacement() == MessagePlacement.FIRST) {
                                return VIEW_TYPE_OTHER_USER_TEXT_FIRST;
                            }

                            if (mMessage.getMessagePlacement() == MessagePlacement.INTERMEDIATE) {
                                return VIEW_TYPE_OTHER_USER_TEXT_INTERMEDIATE;
                            }

                            if (mMessage.getMessagePlacement() == MessagePlacement.LAST) {
                                return VIEW_TYPE_OTHER_USER_TEXT_LAST;
                            }
                        }
                    }
                } else if (mMessage.isServiceMessage()) {
                    return VIEW_TYPE_SERVICE;
                }
            } catch (Exception e) {
                return VIEW_TYPE_OTHER_USER_TEXT_SINGLE; // default
            }
        } else if (listItem instanceof DayHeaderMessage) {
            return VIEW_TYPE_DAY_HEADER;
        } else if (listItem instanceof GrapeSearchResult) {
            return VIEW_TYPE_GRAPE_SEARCH_RESULT;
        }

        // Default for items that matched no branch above; it inflates the other-user text layout
        // with a pointer.
        return VIEW_TYPE_OTHER_USER_TEXT_SINGLE; // default
    }

    /**
     * Returns the first attachment that qualifies, scanning in list order. With empty or null text
     * every attachment qualifies, so the first one is returned; with text, an attachment needs a
     * thumbnailUrl or a Fresco-previewable type. Example: text "see file" with attachments [a: no
     * thumbnail, not previewable; b: thumbnail set] returns b. Null when there are no attachments
     * or none qualify, which makes the message a text row in getItemViewType.
     */
    private static Attachment getPreviewableAttachment(ChannelMessage message) {
        if (message.hasAttachments()) {
            for (Attachment attachment : message.getAttachments()) {
                if ((message.getMessageText() == null || message.getMessageText().isEmpty() || attachment.thumbnailUrl != null) ||
                        Attachment.canBePreviewedWithFresco(attachment)) {
                    return attachment;
                }
            }
        }

        return null;
    }

    /**
     * Inflates one layout per view type; the two switches and the final check cover disjoint
     * types, so at most one of them assigns the holder. Self and other rows use different holder
     * classes, which onBindViewHolder tells apart by instanceof.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        RecyclerView.ViewHolder viewHolder = null;

        switch (viewType) {
            // SINGLE and FIRST rows share the layout with a pointer; the own-message text holder
            // binds name, time, status icon and text.
            case VIEW_TYPE_SELF_TEXT_SINGLE: // SELF!
            case VIEW_TYPE_SELF_TEXT_FIRST:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_full_text_self_with_pointer, parent, false);
                viewHolder = new ChannelMessagesAdapter.ChatSelfMessageViewHolder(v);
                break;

            // INTERMEDIATE and LAST rows drop the pointer but keep the same holder class, so
            // binding is identical to the pointer variants.
            case VIEW_TYPE_SELF_TEXT_INTERMEDIATE: // SELF!
            case VIEW_TYPE_SELF_TEXT_LAST:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_full_text_self_without_pointer, parent, false);
                viewHolder = new ChannelMessagesAdapter.ChatSelfMessageViewHolder(v);
                break;

            // Other users' text rows use ChatOtherMessageViewHolder, which also carries an avatar;
            // its status icon is made invisible in the holder constructor.
            case VIEW_TYPE_OTHER_USER_TEXT_SINGLE: // Other user
            case VIEW_TYPE_OTHER_USER_TEXT_FIRST:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_full_text_other_user_with_pointer, parent, false);
                viewHolder = new ChannelMessagesAdapter.ChatOtherMessageViewHolder(v);
                break;

            case VIEW_TYPE_OTHER_USER_TEXT_INTERMEDIATE: // Other user
            case VIEW_TYPE_OTHER_USER_TEXT_LAST:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_full_text_other_user_without_pointer, parent, false);
                viewHolder = new ChannelMessagesAdapter.ChatOtherMessageViewHolder(v);
                break;
        }

        // Types already handled by the first switch have no case here, so the holder chosen above
        // is kept.
        switch (viewType) {
            // Own file rows, pointer or not, bind through ChatSelfFileViewHolder, which holds the
            // upload progress and retry views.
            case VIEW_TYPE_SELF_FILE_SINGLE: // SELF!
            case VIEW_TYPE_SELF_FILE_FIRST:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_full_file_self_with_pointer, parent, false);
                viewHolder = new ChannelMessagesAdapter.ChatSelfFileViewHolder(v);
                break;

            case VIEW_TYPE_SELF_FILE_INTERMEDIATE: // SELF!
            case VIEW_TYPE_SELF_FILE_LAST:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_full_file_self_without_pointer, parent, false);
                viewHolder = new ChannelMessagesAdapter.ChatSelfFileViewHolder(v);
                break;

            // Other users' file rows share OtherUserOrServiceFileViewHolder's preview fields with
            // service rows.
            case VIEW_TYPE_OTHER_USER_FILE_SINGLE: // Other user
            case VIEW_TYPE_OTHER_USER_FILE_FIRST:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_full_file_other_user_with_pointer, parent, false);
                viewHolder = new ChannelMessagesAdapter.ChatOtherUserFileViewHolder(v);
                break;

            case VIEW_TYPE_OTHER_USER_FILE_INTERMEDIATE: // Other user
            case VIEW_TYPE_OTHER_USER_FILE_LAST:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_full_file_other_user_without_pointer, parent, false);
                viewHolder = new ChannelMessagesAdapter.ChatOtherUserFileViewHolder(v);
                break;

            // Service rows have one layout for every placement.
            case VIEW_TYPE_SERVICE:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_full_text_service, parent, false);
                viewHolder = new ChannelMessagesAdapter.ServiceMessageViewHolder(v);
                break;

            // Day headers need only the day text view.
            case VIEW_TYPE_DAY_HEADER:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_channel_message_day_header, parent, false);
                viewHolder = new ChannelMessagesAdapter.DayHeaderViewHolder(v);
                break;
        }

        // Search result rows are checked outside the switches; a type not listed anywhere leaves
        // the holder null.
        if (viewType == VIEW_TYPE_GRAPE_SEARCH_RESULT) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_message_info_grape_search_result, parent, false);
            viewHolder = new GrapeSearchResultViewHolder(v);
        }

        return viewHolder;
    }

    /**
     * Resolves the item with the same three-segment mapping as getItemViewType, then binds by
     * pairing the holder class with the item class. An out-of-range position yields a null item,
     * which falls into the final else and is only reported.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final RecyclerView.ViewHolder h = holder;
        // Recycled rows get fresh full-width, wrap-height layout params and VISIBLE on each bind,
        // so whatever a previous bind set on the root view does not carry over.
        h.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        h.itemView.setVisibility(View.VISIBLE);
        // The buffer size doubles as the adapter position where the message container begins.
        final int indexOfMessageInBuffer = mBufferContainer.size();
        final int messagesWithHeadersSize = mMessageContainer.size();

        final Object listItem;

        if (position < indexOfMessageInBuffer) {
            listItem = mBufferContainer.getItemAtIndex(position);
        } else if (position >= indexOfMessageInBuffer && position < indexOfMessageInBuffer + messagesWithHeadersSize) {
            listItem = mMessageContainer.getItemAtIndex(position - indexOfMessageInBuffer);
        } else if (position >= indexOfMessageInBuffer + messagesWithHeadersSize && position < (indexOfMessageInBuffer + messagesWithHeadersSize + mSmartCompleteResultContainer.size())) {
            CLog.e(TAG, "3");
            listItem = mSmartCompleteResultContainer.getItemAtIndex(position - indexOfMessageInBuffer - messagesWithHeadersSize);
        } else {
            listItem = null;
        }

        //BUILD TEXT VIEW
        if (h instanceof ChatSelfMessageViewHolder && listItem instanceof ChannelMessage) {
            ChatSelfMessageViewHolder chatMessageViewHolder = (ChatSelfMessageViewHolder) h;
            final ChannelMessage message = (ChannelMessage) listItem;

            // nameText is null when the inflated layout has no chat_message_name view, since
            // ButterKnife.findById then returns null.
            if (chatMessageViewHolder.nameText != null) {
                chatMessageViewHolder.nameText.setText(message.getAuthorDisplayName()); // Does this even make sense?
            }

            displayTime(message.getTime(), chatMessageViewHolder.timeText);

            ArrayList additionalCharStyles;
            // Setting empty text with BufferType.SPANNABLE first makes the later single-argument
            // setText calls keep a Spannable buffer, which displaySystemMessage depends on when it
            // casts getText() to Spannable.
            chatMessageViewHolder.messageText.setText("", TextView.BufferType.SPANNABLE);

            // Collects the spans added by markdown and link parsing so the long-press listener can
            // reach them; it stays empty if parsing throws first.
            additionalCharStyles = new ArrayList();

            try {
                final String messageString;

                // A system message is laid out as action text, newline, icon spacing, then message
                // text; displaySystemMessage places its icon span right after that newline.
                // Example: action text "Call ended" (10 chars) puts the newline at 10 and the icon
                // span over characters 11 to 16.
                if ("system".equals(message.getDocType())) {
                    messageString = message.getActionText() + "\n" + message.addSpacingForSystemMessageIcon() + message.getMessageText();
                } else {
                    // trim to remove linebreaks at the beginning and/or end
                    messageString = StringUtils.trim(message.getMessageText());
                }

                // Emoji shortcodes become Unicode before markdown parsing, and the markdown pass
                // reads the text back from the TextView, so its offsets match the text as
                // displayed.
                chatMessageViewHolder.messageText.setText(EmojiParser.parseToUnicode(messageString));

                ArrayList<CharacterStyle> markdownCharStyles = MessageDisplayUtils.parseMarkdown(chatMessageViewHolder.messageText, chatMessageViewHolder.messageText.getText().toString());
                if (markdownCharStyles != null) {
                    additionalCharStyles.addAll(markdownCharStyles);
                }

                // Link spans are added after markdown and go into the same list;
                // displaySystemMessage runs last so its icon span is set on the finished text.
                additionalCharStyles.addAll(MessageDisplayUtils.linkifyText(chatMessageViewHolder.messageText));

                displaySystemMessage(message.getActionText(), message.getMessageTag(), message.getDocType(), messageString,
                        chatMessageViewHolder.messageText);
            } catch (Exception e) {
                e.printStackTrace();
                chatMessageViewHolder.messageText.setText("");
            }
            // Set message loading image (clock or check indicating if message has been sent yet)
            if (message.getMessageId() == null) {
                chatMessageViewHolder.loadingImageView.setImageDrawable(Utils.getDrawable(mActivity, R.drawable.ic_clock));
            } else {
                chatMessageViewHolder.loadingImageView.setImageDrawable(Utils.getDrawable(mActivity, R.drawable.ic_message_status_check));
            }
            // Set long-click listener
            if (mActivity instanceof ChannelActivity) {
                final View.OnLongClickListener longClickListener = generateOnLongClickListener(((ChannelActivity) mActivity), additionalCharStyles, message);
                chatMessageViewHolder.itemView.setOnLongClickListener(longClickListener);
                chatMessageViewHolder.messageText.setOnLongClickListener(longClickListener);

                if (message.isLinkPreviewMessage()) {
                    chatMessageViewHolder.linkAttachmentLayout.setOnLongClickListener(longClickListener);
                }
            }


            // Background and text holder visibility are reset here because checkForEmptyMessage
            // may have hidden the holder for a previous item in this recycled row.
            chatMessageViewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
            chatMessageViewHolder.messageTextHolder.setVisibility(View.VISIBLE);


            // Only messages with attachments may have their text area hidden; setupLinkAttachments
            // then runs and makes the holder visible again when there are link attachments, so the
            // order of these two calls matters.
            if (message.hasAttachments()) {
                checkForEmptyMessage(chatMessageViewHolder.messageText.getText().toString(), holder);
            }

            setupLinkAttachments(message, chatMessageViewHolder);

        }
        // Build File view
        else if (h instanceof ChatSelfFileViewHolder && listItem instanceof ChannelMessage) {
            final ChatSelfFileViewHolder chatFileViewHolder = (ChatSelfFileViewHolder) h;
            final ChannelMessage message = (ChannelMessage) listItem;

            if (chatFileViewHolder.nameText != null) {
                chatFileViewHolder.nameText.setText(message.getAuthorDisplayName()); // Does this even make sense?
            }

            displayTime(message.getTime(), chatFileViewHolder.timeText);
            Uri fileUri = null;

            // Computed once and captured by the click listeners below; it is null for a pending
            // upload whose message has no attachments yet.
            final Attachment previewableAttachment = getPreviewableAttachment(message);
            // A local file being uploaded is shown from a URI built by Utils.uriFromFile; the
            // failed flag decides between the retry view and the progress donut fed by
            // getUploadProgress.
            if (message.getFileInfoOfFileToBeUploaded() != null) {
                fileUri = Utils.uriFromFile(mActivity, new File(message.getFileInfoOfFileToBeUploaded().getAbsolutePath()));

                if (message.getFileInfoOfFileToBeUploaded().isUploadFailed()) {
                    // Show retry image view
                    chatFileViewHolder.fileUploadProgressDonut.setVisibility(View.GONE);
                    chatFileViewHolder.fileUploadRetryRelativeLayout.setVisibility(View.VISIBLE);
                } else {
                    // Show upload wheel/donut
                    chatFileViewHolder.fileUploadProgressDonut.setVisibility(View.VISIBLE);
                    chatFileViewHolder.fileUploadProgressDonut.setProgress(message.getUploadProgress());
                    // Hide retry image view
                    chatFileViewHolder.fileUploadRetryRelativeLayout.setVisibility(View.GONE);
                }
            } else if (previewableAttachment != null) {
                if (previewableAttachment.thumbnailUrl != null) {
                    fileUri = Uri.parse(previewableAttachment.thumbnailUrl);
                }

                // Hide donut and retry button. The file has already been uploaded.
                chatFileViewHolder.fileUploadProgressDonut.setVisibility(View.GONE);
                chatFileViewHolder.fileUploadRetryRelativeLayout.setVisibility(View.GONE);

            } else {
                // Reached when getItemViewType chose a file row but neither source exists now; it
                // is reported to Crashlytics and the URI stays null.
                FirebaseCrashlytics.getInstance().recordException(new RuntimeException("PreviewableAttachment is null! :-O"));
            }

            // Set familiar onClick listeners if this Adapter belongs to a ChannelActivity
            if (mActivity instanceof ChannelActivity) {
                // Upload controls are wired only inside a ChannelActivity, which provides
                // reuploadFile and the data source used below.
                final ChannelActivity activity = (ChannelActivity) mActivity;

                // Tapping the donut broadcasts a cancel intent carrying the message's client-side
                // id; the adapter itself changes no state here.
                InstrumentationCallbacks.setOnClickListenerCalled(chatFileViewHolder.fileUploadProgressDonut, v -> {
                    Intent intent = new Intent("CANCEL_UPLOAD_KEY");
                    intent.putExtra("CANCEL_UPLOAD_CLIENT_SIDE_MESSAgE_ID", message.getClientSideMessageId());
                    mActivity.sendBroadcast(intent);
                });

                // Retry acts only while the upload is still marked failed, so repeated taps do
                // nothing once a retry has started. The failed flag is cleared both on the message
                // and in the local buffer table, keeping a reloaded buffer in step with the row.
                InstrumentationCallbacks.setOnClickListenerCalled(chatFileViewHolder.fileUploadRetryRelativeLayout, v -> {
                    if (message.getFileInfoOfFileToBeUploaded() != null &&
                            message.getFileInfoOfFileToBeUploaded().isUploadFailed()) {
                        File file = new File(message.getFileInfoOfFileToBeUploaded().getAbsolutePath());
                        activity.reuploadFile(file, message);

                        // Set back uploadFailed to false
                        message.getFileInfoOfFileToBeUploaded().setUploadFailed(false);
                        activity.getMessagesDataSource().markUploadFailedForMessageInBuffer(message.getClientSideMessageId(), false);
                    }
                });
            }

            // Either source may allow a preview: the uploaded attachment or the local file's info.
            // Both checks run even when one of the sources is null.
            boolean canBePreviewed = Attachment.canBePreviewedWithFresco(previewableAttachment) ||
                    FileInfo.canBePreviewedWithFresco(message.getFileInfoOfFileToBeUploaded());
            // A preview needs both a previewable type and a URI; a previewable attachment without
            // a thumbnail still shows the file name view.
            if (canBePreviewed && fileUri != null) {
                // Show image preview and hide unpreviewable file TextView
                chatFileViewHolder.filePreviewImageView.setVisibility(View.VISIBLE);
                chatFileViewHolder.unpreviewableFileRelativeLayout.setVisibility(View.GONE);


                // Decoding is capped at 500 by 500 pixels for a chat thumbnail; EXIF rotation is
                // applied and animated images play automatically.
                ImageRequest request = ImageRequestBuilder
                        .newBuilderWithSource(fileUri)
                        .setResizeOptions(new ResizeOptions(500, 500))
                        .setAutoRotateEnabled(true)
                        .build();
                AbstractDraweeController controller = Fresco
                        .newDraweeControllerBuilder()
                        .setImageRequest(request)
                        .setAutoPlayAnimations(true)
                        .build();
                chatFileViewHolder.filePreviewImageView.setController(controller);

                // The image viewer is reached by posting ImageClickedEvent on the default
                // EventBus; taps on a pending upload's local preview do nothing because there is
                // no attachment yet.
                InstrumentationCallbacks.setOnClickListenerCalled(chatFileViewHolder.filePreviewImageView, v -> {
                    if (previewableAttachment != null) {
                        EventBus.getDefault().post(new ImageClickedEvent(previewableAttachment.thumbnailUrl, previewableAttachment.url));
                    }
                });
            } else {
                // Hide image preview and show unpreviewable file TextView
                chatFileViewHolder.filePreviewImageView.setVisibility(View.GONE);
                chatFileViewHolder.unpreviewableFileRelativeLayout.setVisibility(View.VISIBLE);

                // The uploaded attachment's name takes priority over the local file name.
                if (previewableAttachment != null) {
                    chatFileViewHolder.unpreviewableFileTextView.setText(previewableAttachment.name);
                } else {
                    chatFileViewHolder.unpreviewableFileTextView.setText(message.getFileInfoOfFileToBeUploaded().getName());
                }

                // Tapping a non-previewable file opens its URL with ACTION_VIEW; if no app handles
                // it, a dialog offers to copy the URL instead. Pending uploads have no URL, so
                // their taps do nothing.
                InstrumentationCallbacks.setOnClickListenerCalled(chatFileViewHolder.unpreviewableFileRelativeLayout, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (previewableAttachment != null) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(previewableAttachment.url));
                            // Try to open URL in browser
                            try {
                                mActivity.startActivity(browserIntent);
                            } catch (android.content.ActivityNotFoundException e) {
                                // If not possible, show copy to clipboard dialog.
                                ExceptionsUtil.showCopyToClipboardAlertDialogAfterOpeningBrowserFailed(mActivity, previewableAttachment.url);
                            }
                        }
                    }
                });
            }

            // File rows have no parsed text spans, so the long-press listener gets an empty list.
            ArrayList additionalCharStyles = new ArrayList();

            // No server id yet means the message is still pending: clock icon; otherwise the check
            // icon.
            if (message.getMessageId() == null) {
                chatFileViewHolder.loadingImageView.setImageDrawable(Utils.getDrawable(mActivity, R.drawable.ic_clock));
            } else {
                chatFileViewHolder.loadingImageView.setImageDrawable(Utils.getDrawable(mActivity, R.drawable.ic_message_status_check));
            }

            // Set long-click listener
            if (mActivity instanceof ChannelActivity) {
                final View.OnLongClickListener longClickListener = generateOnLongClickListener(((ChannelActivity) mActivity), additionalCharStyles, message);
                chatFileViewHolder.itemView.setOnLongClickListener(longClickListener);
                chatFileViewHolder.filePreviewImageView.setOnLongClickListener(longClickListener);
                chatFileViewHolder.unpreviewableFileRelativeLayout.setOnLongClickListener(longClickListener);
            }


            chatFileViewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);

        }
        // BUILD TEXT VIEW
        else if (h instanceof ChatOtherMessageViewHolder && listItem instanceof ChannelMessage) {
            ChatOtherMessageViewHolder chatMessageViewHolder = (ChatOtherMessageViewHolder) h;
            final ChannelMessage message = (ChannelMessage) listItem;

            // Set name and avatar
            displayOtherUserNameAndAvatar(message.getAuthorAvatarUrl(), message.getAuthorDisplayName(), chatMessageViewHolder.nameText, chatMessageViewHolder.avatarImage);

            displayTime(message.getTime(), chatMessageViewHolder.timeText);

            // The spannable reset serves the same purpose as in the own-message branch: later
            // setText calls keep a Spannable buffer for displaySystemMessage.
            chatMessageViewHolder.messageText.setText("", TextView.BufferType.SPANNABLE);
            ArrayList additionalCharStyles = new ArrayList();

            try {
                String messageString;

                // Same system text layout as own messages, so the icon index computed in
                // displaySystemMessage matches here too.
                if ("system".equals(message.getDocType())) {
                    messageString = message.getActionText() + "\n" + message.addSpacingForSystemMessageIcon() + message.getMessageText();
                } else {
                    // trim to remove linebreaks at the beginning and/or end
                    messageString = StringUtils.trim(message.getMessageText());
                }

                chatMessageViewHolder.messageText.setText(EmojiParser.parseToUnicode(messageString));

                ArrayList<CharacterStyle> markdownCharStyles = MessageDisplayUtils.parseMarkdown(chatMessageViewHolder.messageText, chatMessageViewHolder.messageText.getText().toString());
                if (markdownCharStyles != null) {
                    additionalCharStyles.addAll(markdownCharStyles);
                }

                additionalCharStyles.addAll(MessageDisplayUtils.linkifyText(chatMessageViewHolder.messageText));

                displaySystemMessage(message.getActionText(), message.getMessageTag(), message.getDocType(), messageString,
                        chatMessageViewHolder.messageText);
            } catch (Exception e) {
                e.printStackTrace();
                chatMessageViewHolder.messageText.setText("");
            }

            // Open user profile when avatar is clicked
            if (chatMessageViewHolder.avatarImage != null) {
                InstrumentationCallbacks.setOnClickListenerCalled(chatMessageViewHolder.avatarImage, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (message.getAuthorIdAsInteger() != null) {
                            Intent intent2 = new Intent(mActivity, UserProfileActivity.class);
                            intent2.putExtra("USER_ID", message.getAuthorIdAsInteger());
                            mActivity.startActivity(intent2);
                        }
                    }
                });
            }

            // Set long-click listener
            if (mActivity instanceof ChannelActivity) {
                // Other users' text rows put the listener on the row and the text, not on the link
                // attachment layout.
                final View.OnLongClickListener longClickListener = generateOnLongClickListener(((ChannelActivity) mActivity), additionalCharStyles, message);
                chatMessageViewHolder.itemView.setOnLongClickListener(longClickListener);
                chatMessageViewHolder.messageText.setOnLongClickListener(longClickListener);
            }

            // The text holder is made visible before the attachment check because a recycled row
            // may have hidden it.
            chatMessageViewHolder.messageTextHolder.setVisibility(View.VISIBLE);

            // Unlike own messages, the text area is hidden only for attachment messages that have
            // no link attachments and are not link previews.
            if (message.hasAttachments() && !message.hasLinkAttachments() && !message.isLinkPreviewMessage()) {
                checkForEmptyMessage(chatMessageViewHolder.messageText.getText().toString(), holder);
            }

            // Runs last so link attachments override the visibility set above.
            setupLinkAttachments(message, chatMessageViewHolder);

        }
        // Build File view
        else if (h instanceof ChatOtherUserFileViewHolder && listItem instanceof ChannelMessage) {
            // Another user's file message: preview handling is shared with service rows through
            // showPreviewableAttachment.
            final ChatOtherUserFileViewHolder chatFileViewHolder = (ChatOtherUserFileViewHolder) h;
            final ChannelMessage message = (ChannelMessage) listItem;

            displayOtherUserNameAndAvatar(message.getAuthorAvatarUrl(), message.getAuthorDisplayName(), chatFileViewHolder.nameText, chatFileViewHolder.avatarImage);
            displayTime(message.getTime(), chatFileViewHolder.timeText);
            showPreviewableAttachment(mActivity, message, chatFileViewHolder);

            // Open user profile when avatar is clicked
            if (chatFileViewHolder.avatarImage != null) {
                InstrumentationCallbacks.setOnClickListenerCalled(chatFileViewHolder.avatarImage, v -> {
                    if (message.getAuthorIdAsInteger() != null) {
                        Intent intent2 = new Intent(mActivity, UserProfileActivity.class);
                        intent2.putExtra("USER_ID", message.getAuthorIdAsInteger());
                        mActivity.startActivity(intent2);
                    }
                });
            }

            // Empty span list, since the file row has no parsed text.
            ArrayList additionalCharStyles = new ArrayList();

            // Set long-click listener
            if (mActivity instanceof ChannelActivity) {
                final View.OnLongClickListener longClickListener = generateOnLongClickListener(((ChannelActivity) mActivity), additionalCharStyles, message);
                chatFileViewHolder.itemView.setOnLongClickListener(longClickListener);
                chatFileViewHolder.filePreviewImageView.setOnLongClickListener(longClickListener);
                chatFileViewHolder.unpreviewableFileRelativeLayout.setOnLongClickListener(longClickListener);
            }
        } else if (h instanceof ServiceMessageViewHolder && listItem instanceof ChannelMessage) {
            // Service message: avatar, name, time, attachment preview and text, the text taken
            // from the first available of title, message text and objects values.
            final ServiceMessageViewHolder chatServiceMessageViewHolder = (ServiceMessageViewHolder) h;
            final ChannelMessage message = (ChannelMessage) listItem;
            final String authorIdAsString = message.getAuthorIdAsString();

            // A message-provided icon wins; otherwise the avatar is loaded from a per-author icon
            // URL built from the author id string.
            if (message.getAuthorIconAsString() != null) {
                MessageDisplayUtils.loadAvatar(message.getAuthorIconAsString(), chatServiceMessageViewHolder.avatarImage);
            } else {
                if (chatServiceMessageViewHolder.avatarImage != null) {
                    String url = "https://icons.example/static/images/service-icons/" + authorIdAsString + "-128.png";
                    chatServiceMessageViewHolder.avatarImage.setImageURI(url);
                }
            }

            displayTime(message.getTime(), chatServiceMessageViewHolder.timeText);
            showPreviewableAttachment(mActivity, message, chatServiceMessageViewHolder);

            // Falls back to the author id when there is no username; the name view is set on every
            // bind of a service row.
            String name = message.getAuthorUsername();
            if (name == null) {
                name = message.getAuthorIdAsString();
            }

            chatServiceMessageViewHolder.nameText.setText(name);
            chatServiceMessageViewHolder.messageText.setText("", TextView.BufferType.SPANNABLE);

            // Text source priority: title, then trimmed message text, then
            // getObjectsValuesAsMessage. The span lists returned by parseMarkdown and linkifyText
            // are not kept, since service rows get no long-press menu.
            if (message.getTitle() != null) {
                chatServiceMessageViewHolder.messageText.setText(EmojiParser.parseToUnicode(message.getTitle()));
                MessageDisplayUtils.parseMarkdown(chatServiceMessageViewHolder.messageText, message.getTitle());
                MessageDisplayUtils.linkifyText(chatServiceMessageViewHolder.messageText);
            } else if (message.getMessageText() != null) {
                chatServiceMessageViewHolder.messageText.setText(EmojiParser.parseToUnicode(StringUtils.trim(message.getMessageText())));
                MessageDisplayUtils.parseMarkdown(chatServiceMessageViewHolder.messageText, chatServiceMessageViewHolder.messageText.getText().toString());
                MessageDisplayUtils.linkifyText(chatServiceMessageViewHolder.messageText);
            } else {
                chatServiceMessageViewHolder.messageText.setText(EmojiParser.parseToUnicode(message.getObjectsValuesAsMessage()));
                MessageDisplayUtils.parseMarkdown(chatServiceMessageViewHolder.messageText, chatServiceMessageViewHolder.messageText.getText().toString());
                MessageDisplayUtils.linkifyText(chatServiceMessageViewHolder.messageText);
            }

            checkForEmptyMessage(chatServiceMessageViewHolder.messageText.getText().toString(), holder);

        } else if (h instanceof DayHeaderViewHolder && listItem instanceof DayHeaderMessage) {
            // Day header: labelled today in bold, yesterday in regular, or a full date in the
            // user's locale.
            DayHeaderViewHolder viewHolder = (DayHeaderViewHolder) h;
            DayHeaderMessage header = (DayHeaderMessage) listItem;
            String dayString;
            DateTime now = new DateTime();
            // Comparing year and day-of-year together keeps both checks correct across a new year,
            // where yesterday belongs to the previous year.
            DateTime yesterday = new DateTime().minusDays(1);

            if (header.date.getYear() == now.getYear() && header.date.getDayOfYear() == now.getDayOfYear()) {
                dayString = mActivity.getString(R.string.date_header_today);
                viewHolder.dayText.setTypeface(mBoldTypeface);
            } else if (header.date.getYear() == yesterday.getYear() && header.date.getDayOfYear() == yesterday.getDayOfYear()) {
                dayString = mActivity.getString(R.string.date_header_yesterday);
                viewHolder.dayText.setTypeface(mNormalTypeface);
            } else {
                // Other days show the full weekday, two-digit day, short month and year, formatted
                // with the locale from Utils.getLocaleFromUserLanguage.
                dayString = header.date.toString("EEEE, dd MMM yyyy", Utils.getLocaleFromUserLanguage());
                viewHolder.dayText.setTypeface(mNormalTypeface);
            }

            viewHolder.dayText.setText(dayString, TextView.BufferType.SPANNABLE);

        } else if (h instanceof GrapeSearchResultViewHolder && listItem instanceof GrapeSearchResult) {
            // Search result: title and container on every bind, then one of three panels chosen by
            // the detail loading status.
            GrapeSearchResultViewHolder grapeSearchResultViewHolder = (GrapeSearchResultViewHolder) h;
            GrapeSearchResult searchResult = (GrapeSearchResult) listItem;

            grapeSearchResultViewHolder.resultTitleTextView.setText(searchResult.getName());
            grapeSearchResultViewHolder.resultContainerTextView.setText(searchResult.getContainer());

            final GrapeSearchResult.LoadingDetailsStatus loadingDetailsStatus = searchResult.getLoadingDetailsStatus();
            switch (loadingDetailsStatus) {
                case LOADING:
                    grapeSearchResultViewHolder.loadingRelativeLayout.setVisibility(View.VISIBLE);
                    grapeSearchResultViewHolder.failureRelativeLayout.setVisibility(View.GONE);
                    grapeSearchResultViewHolder.successRelativeLayout.setVisibility(View.GONE);
                    break;
                case SUCCEEDED:
                    grapeSearchResultViewHolder.loadingRelativeLayout.setVisibility(View.GONE);
                    grapeSearchResultViewHolder.failureRelativeLayout.setVisibility(View.GONE);
                    grapeSearchResultViewHolder.successRelativeLayout.setVisibility(View.VISIBLE);

                    // The details text is rebuilt on each bind from the result's detail object.
                    final CharSequence detailsText = getSmartCompleteResultDetailsText(searchResult);
                    grapeSearchResultViewHolder.successTextView.setText(detailsText);
                    break;
                case FAILED:
                    grapeSearchResultViewHolder.loadingRelativeLayout.setVisibility(View.GONE);
                    grapeSearchResultViewHolder.failureRelativeLayout.setVisibility(View.VISIBLE);
                    grapeSearchResultViewHolder.successRelativeLayout.setVisibility(View.GONE);
                    InstrumentationCallbacks.setOnClickListenerCalled(grapeSearchResultViewHolder.failureRelativeLayout, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // TODO: Maybe try fetching it again?
                        }
                    });
                    break;
            }

            CLog.e(TAG, "SmartCompleteResultViewHolder! for listItem = " + searchResult);
        } else {
            // Any holder and item pair not matched above, including a null item from an
            // out-of-range position, is reported with class names and container sizes; the row
            // itself is not cleared.
            final String className = listItem == null ? "[CLASSLESS]" : listItem.getClass().getSimpleName();
            RuntimeException inspectThis = new RuntimeException("Class of view: " + h.getClass().toString() + " and class of listITem: "
                    + className + " and position:" + position + " and size of messagesWithHeadersArrayList:" + messagesWithHeadersSize +
                    " and size of buffer:" + mBufferContainer.size());
            FirebaseCrashlytics.getInstance().recordException(inspectThis);
        }
    }

    /**
     * Hides the text container when the displayed text is empty, for own and other-user text
     * holders only; other holder types pass through unchanged. A null container, from a layout
     * without it, is left alone.
     */
    private void checkForEmptyMessage(String messageText, RecyclerView.ViewHolder h) {
        if (h instanceof ChatSelfMessageViewHolder) {
            ChatSelfMessageViewHolder selfDefaultViewHolder = (ChatSelfMessageViewHolder) h;

            // Hide/Display message area
            if (selfDefaultViewHolder.messageTextHolder != null) {
                if (messageText == null || messageText.length() == 0) {
                    selfDefaultViewHolder.messageTextHolder.setVisibility(View.GONE);
                } else {
                    selfDefaultViewHolder.messageTextHolder.setVisibility(View.VISIBLE);
                }
            }
        } else if (h instanceof ChatOtherMessageViewHolder) {
            ChatOtherMessageViewHolder otherDefaultViewHolder = (ChatOtherMessageViewHolder) h;

            // Hide/Display message area
            if (otherDefaultViewHolder.messageTextHolder != null) {
                if (messageText == null || messageText.length() == 0) {
                    otherDefaultViewHolder.messageTextHolder.setVisibility(View.GONE);
                } else {
                    otherDefaultViewHolder.messageTextHolder.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * With link attachments, the text view hides when the message text is empty while the
     * attachment layout and text holder are shown and bound through LinkAttachment.bind; without
     * them, the text shows and the attachment layout hides. Running on every bind resets a
     * recycled row either way.
     */
    private void setupLinkAttachments(ChannelMessage message, ChatMessageViewHolder messageViewHolder) {
        if (message.hasLinkAttachments()) {
            if (TextUtils.isEmpty(message.getMessageText())) {
                messageViewHolder.messageText.setVisibility(View.GONE);
            } else {
                messageViewHolder.messageText.setVisibility(View.VISIBLE);
            }

            messageViewHolder.linkAttachmentLayout.setVisibility(View.VISIBLE);
            messageViewHolder.messageTextHolder.setVisibility(View.VISIBLE);
            LinkAttachment.bind(mActivity, messageViewHolder.linkAttachmentLayout, message.getLinkAttachments());
        } else {
            messageViewHolder.messageText.setVisibility(View.VISIBLE);
            messageViewHolder.linkAttachmentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Static, so it works only from its arguments: the activity for launching intents and the
     * holder's shared preview fields. With no previewable attachment the whole preview block is
     * hidden and nothing else is touched.
     */
    private static void showPreviewableAttachment(Activity context, ChannelMessage message, final OtherUserOrServiceFileViewHolder userViewHolder) {
        // Show image or file name + maybe image
        final Attachment previewableAttachment = getPreviewableAttachment(message);

        if (previewableAttachment == null) {
            userViewHolder.filePreviewWholeLayout.setVisibility(View.GONE);
            return;
        } else {
            userViewHolder.filePreviewWholeLayout.setVisibility(View.VISIBLE);
        }

        Uri url = null;
        if (previewableAttachment.thumbnailUrl != null) {
            url = Uri.parse(previewableAttachment.thumbnailUrl);
        }

        // An image preview needs a thumbnail URL and a Fresco-previewable type; otherwise the file
        // name view opens the full URL.
        if (url != null && Attachment.canBePreviewedWithFresco(previewableAttachment)) { // Can be previewed with Fresco
            // Show image preview and hide unpreviewable file TextView
            userViewHolder.filePreviewImageView.setVisibility(View.VISIBLE);
            userViewHolder.unpreviewableFileRelativeLayout.setVisibility(View.GONE);

            // Same 500 by 500 decode cap, auto-rotation and animation autoplay as the own-file
            // preview.
            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(url)
                    .setResizeOptions(new ResizeOptions(500, 500))
                    .setAutoRotateEnabled(true)
                    .build();
            AbstractDraweeController controller = Fresco
                    .newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setAutoPlayAnimations(true)
                    .build();
            userViewHolder.filePreviewImageView.setController(controller);

            // Posts the thumbnail and full URL on the default EventBus when the preview is tapped.
            InstrumentationCallbacks.setOnClickListenerCalled(userViewHolder.filePreviewImageView, v -> EventBus.getDefault().post(new ImageClickedEvent(previewableAttachment.thumbnailUrl, previewableAttachment.url)));
        } else {
            // Hide image preview and show unpreviewable file TextView
            userViewHolder.filePreviewImageView.setVisibility(View.GONE);
            userViewHolder.unpreviewableFileRelativeLayout.setVisibility(View.VISIBLE);
            // Set TextView with file name
            userViewHolder.unpreviewableFileTextView.setText(previewableAttachment.name);

            InstrumentationCallbacks.setOnClickListenerCalled(userViewHolder.unpreviewableFileRelativeLayout, v -> {
                // Open download
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(previewableAttachment.url));

                // Try to open URL in browser
                try {
                    context.startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    // If not possible, show copy to clipboard dialog.
                    ExceptionsUtil.showCopyToClipboardAlertDialogAfterOpeningBrowserFailed(context, previewableAttachment.url);
                }
            });
        }
    }

    /**
     * Preview fields shared by other-user file rows and service rows. The upload donut and retry
     * views are hidden once here, and no bind path for these holders shows them again.
     */
    private abstract static class OtherUserOrServiceFileViewHolder extends RecyclerView.ViewHolder {

        public final RelativeLayout fileUploadRetryRelativeLayout;
        public final DonutProgress fileUploadProgressDonut;
        public final LinearLayout unpreviewableFileRelativeLayout;
        public final TextView unpreviewableFileTextView;
        public final SimpleDraweeView filePreviewImageView;
        /**
         * Wraps the whole preview area so showPreviewableAttachment can hide it in one call when
         * there is nothing to preview.
         */
        public final View filePreviewWholeLayout;

        public OtherUserOrServiceFileViewHolder(View itemView) {
            super(itemView);
            filePreviewWholeLayout = ButterKnife.findById(itemView, R.id.message_full_file_preview_layout);
            filePreviewImageView = ButterKnife.findById(itemView, R.id.chat_previewable_file_image_view);
            unpreviewableFileRelativeLayout = ButterKnife.findById(itemView, R.id.chat_file_unpreviewable_relative_layout);
            unpreviewableFileTextView = ButterKnife.findById(itemView, R.id.chat_file_unpreviewable_text_view);
            fileUploadProgressDonut = ButterKnife.findById(itemView, R.id.file_upload_progress_wheel);
            fileUploadRetryRelativeLayout = ButterKnife.findById(itemView, R.id.file_upload_retry_relative_layout);

            if (fileUploadProgressDonut != null) {
                fileUploadProgressDonut.setVisibility(View.GONE);
            }

            if (fileUploadRetryRelativeLayout != null) {
                fileUploadRetryRelativeLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fields shared by own and other-user text rows; each is looked up by id with
     * ButterKnife.findById and is null when the inflated layout lacks that id, which is why
     * callers check nameText and messageTextHolder before use.
     */
    public static abstract class ChatMessageViewHolder extends RecyclerView.ViewHolder {

        public final TextView nameText;
        public final TextView timeText;
        public final TextView messageText;
        public final LinearLayout messageTextHolder;
        public final LinearLayout linkAttachmentLayout;

        public ChatMessageViewHolder(View itemView) {
            super(itemView);
            nameText = ButterKnife.findById(itemView, R.id.chat_message_name);
            timeText = ButterKnife.findById(itemView, R.id.chat_message_time);
            messageTextHolder = ButterKnife.findById(itemView, R.id.chat_message_container);
            messageText = ButterKnife.findById(itemView, R.id.chat_message_text);
            linkAttachmentLayout = ButterKnife.findById(itemView, R.id.link_attachment_layout);
        }
    }

    /**
     * Adds the sent-status icon that onBindViewHolder switches between clock and check.
     */
    public static class ChatSelfMessageViewHolder extends ChatMessageViewHolder {
        public final ImageView loadingImageView;

        public ChatSelfMessageViewHolder(View itemView) {
            super(itemView);
            loadingImageView = ButterKnife.findById(itemView, R.id.chat_message_loading_image_view);
        }
    }

    /**
     * The status icon is made INVISIBLE, not GONE, so the space it takes in the layout is kept
     * while nothing is shown for other users' messages.
     */
    public static class ChatOtherMessageViewHolder extends ChatMessageViewHolder {
        public final ImageView loadingImageView;
        public final SimpleDraweeView avatarImage;

        public ChatOtherMessageViewHolder(View itemView) {
            super(itemView);
            loadingImageView = ButterKnife.findById(itemView, R.id.chat_message_loading_image_view);
            if (loadingImageView != null) {
                loadingImageView.setVisibility(View.INVISIBLE);
            }
            avatarImage = ButterKnife.findById(itemView, R.id.chat_message_avatar);
        }
    }

    /**
     * Own file rows do not extend OtherUserOrServiceFileViewHolder, so their donut and retry views
     * start as the layout defines them and are set on each bind that finds an upload or an
     * attachment.
     */
    public static class ChatSelfFileViewHolder extends RecyclerView.ViewHolder {
        public final ImageView loadingImageView;
        public final TextView nameText;
        public final TextView timeText;
        public final SimpleDraweeView filePreviewImageView;
        public final RelativeLayout fileUploadRetryRelativeLayout;
        public final DonutProgress fileUploadProgressDonut;
        public final LinearLayout unpreviewableFileRelativeLayout;
        public final TextView unpreviewableFileTextView;

        // Fields about moving and uploading file.
        public ChatSelfFileViewHolder(View itemView) {
            super(itemView);
            loadingImageView = ButterKnife.findById(itemView, R.id.chat_message_loading_image_view);
            nameText = ButterKnife.findById(itemView, R.id.chat_message_name);
            timeText = ButterKnife.findById(itemView, R.id.chat_message_time);
            filePreviewImageView = ButterKnife.findById(itemView, R.id.chat_previewable_file_image_view);
            fileUploadProgressDonut = ButterKnife.findById(itemView, R.id.file_upload_progress_wheel);
            fileUploadRetryRelativeLayout = ButterKnife.findById(itemView, R.id.file_upload_retry_relative_layout);
            unpreviewableFileRelativeLayout = ButterKnife.findById(itemView, R.id.chat_file_unpreviewable_relative_layout);
            unpreviewableFileTextView = ButterKnife.findById(itemView, R.id.chat_file_unpreviewable_text_view);
        }
    }

    /**
     * Other users' file rows add avatar, name and time views to the shared preview fields; the
     * status icon is hidden as in ChatOtherMessageViewHolder.
     */
    public static class ChatOtherUserFileViewHolder extends OtherUserOrServiceFileViewHolder {
        public final ImageView loadingImageView;
        public final SimpleDraweeView avatarImage;
        public final TextView nameText;
        public final TextView timeText;

        public ChatOtherUserFileViewHolder(View itemView) {
            super(itemView);
            loadingImageView = ButterKnife.findById(itemView, R.id.chat_message_loading_image_view);
            if (loadingImageView != null) {
                loadingImageView.setVisibility(View.INVISIBLE);
            }
            avatarImage = ButterKnife.findById(itemView, R.id.chat_message_avatar);
            nameText = ButterKnife.findById(itemView, R.id.chat_message_name);
            timeText = ButterKnife.findById(itemView, R.id.chat_message_time);
        }
    }

    /**
     * Service rows also add a message text view; nameText and messageText are used without null
     * checks during binding, so the service layout must contain both.
     */
    public static class ServiceMessageViewHolder extends OtherUserOrServiceFileViewHolder {
        public final SimpleDraweeView avatarImage;
        public final TextView nameText;
        public final TextView timeText;
        public final TextView messageText;

        public ServiceMessageViewHolder(View itemView) {
            super(itemView);
            avatarImage = ButterKnife.findById(itemView, R.id.chat_message_avatar);
            nameText = ButterKnife.findById(itemView, R.id.chat_message_name);
            timeText = ButterKnife.findById(itemView, R.id.chat_message_time);
            messageText = ButterKnife.findById(itemView, R.id.chat_message_text);
        }
    }

    /**
     * Holds the single text view that shows the day label.
     */
    public static class DayHeaderViewHolder extends RecyclerView.ViewHolder {
        public final TextView dayText;

        public DayHeaderViewHolder(View itemView) {
            super(itemView);
            dayText = ButterKnife.findById(itemView, R.id.chat_message_day);
        }
    }

    /**
     * A non-static inner class, so each holder keeps a reference to the adapter; its three panels
     * are toggled by loading status in onBindViewHolder.
     */
    private class GrapeSearchResultViewHolder extends RecyclerView.ViewHolder {
        public final TextView resultTitleTextView;
        public final TextView resultContainerTextView;
        public final RelativeLayout loadingRelativeLayout;
        public final RelativeLayout failureRelativeLayout;
        public final RelativeLayout successRelativeLayout;
        public final TextView successTextView;

        public GrapeSearchResultViewHolder(View itemView) {
            super(itemView);
            resultTitleTextView = ButterKnife.findById(itemView, R.id.grape_search_result_title_text_view);
            resultContainerTextView = ButterKnife.findById(itemView, R.id.grape_search_result_container_text_view);
            loadingRelativeLayout = ButterKnife.findById(itemView, R.id.loading_relative_layout);
            failureRelativeLayout = ButterKnife.findById(itemView, R.id.failure_relative_layout);
            successRelativeLayout = ButterKnife.findById(itemView, R.id.success_relative_layout);
            successTextView = ButterKnife.findById(itemView, R.id.success_text_view);
        }
    }

    /**
     * Parses the time string with MessageDisplayUtils and shows its formatted form; a null or
     * empty time is reported and blanked so a recycled row does not keep the old time. A null
     * view, from a layout without a time field, skips everything.
     */
    private void displayTime(String timeString, TextView timeTextView) {
        if (timeTextView != null) {
            if (timeString != null && !timeString.isEmpty()) {
                DateTime dateTime = MessageDisplayUtils.parseDateTime(timeString);
                timeTextView.setText(MessageDisplayUtils.getTimeString(mActivity, dateTime));
            } else {
                FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Error in message data. time == null or empty string."));
                timeTextView.setText("");
            }
        }
    }

    /**
     * The avatar is loaded whatever the name view's state; the name is set only when both the view
     * and the name exist.
     */
    private void displayOtherUserNameAndAvatar(String avatarUrl, String displayName, TextView userNameTextView, SimpleDraweeView avatarImageView) {
        // Load avatar from URL
        MessageDisplayUtils.loadAvatar(avatarUrl, avatarImageView);

        // Set user name
        if (userNameTextView != null && displayName != null) {
            userNameTextView.setText(displayName);
        }
    }

    /**
     * Adds a call-status icon for system messages only; other doc types return at once. The icon
     * defaults to the ongoing-call drawable, switches to the missed one for missed_call or
     * rejected_call and to the ended one for hung_up or finished.
     */
    private void displaySystemMessage(String actionText, String messageTag, String docType, String messageString,
                                      TextView messageTextView) {

        if ("system".equals(docType)) {
            Drawable icon = mActivity.getResources().getDrawable(R.drawable.ic_ringing_ongoing);

            if ("missed_call".equals(messageTag) || "rejected_call".equals(messageTag)) {
                icon = mActivity.getResources().getDrawable(R.drawable.ic_ringing_missed);
            } else if ("hung_up".equals(messageTag) || "finished".equals(messageTag)) {
                icon = mActivity.getResources().getDrawable(R.drawable.ic_ringing_ended);
            }

            // We need Spannable object for creating images
            Spannable spanRange = (Spannable) messageTextView.getText();

            // Set the bounds of the icon
            int iconSize = 50;

            // The icon is drawn at 50 by 50 pixels, set through its bounds because ImageSpan draws
            // the drawable at those bounds.
            icon.setBounds(0, 0, iconSize, iconSize);

            // actionText.length() + 1 skips the action text and the newline that onBindViewHolder
            // put after it; the span then covers five characters of the spacing from
            // addSpacingForSystemMessageIcon. Example: an action text of 8 characters puts the
            // span over 9 to 14.
            int iconIndex = actionText.length() + 1;
            spanRange.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), iconIndex, iconIndex + 5, 0);

            messageTextView.setText(spanRange);
        }
    }

    /**
     * Builds the details panel text: the description surrounded by newlines, then one line per
     * meta entry as bold label, colon and value. An empty or "-" description, and any meta entry
     * with an empty or null label or value or a value of "-", are left out; rejected entries are
     * logged. Example: description "Summary" and meta [(Owner, Team), (Size, -)] give
     * "\nSummary\n" plus "\nOwner: Team" with Owner bold; Size is dropped.
     */
    private CharSequence getSmartCompleteResultDetailsText(GrapeSearchResult r) {
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        GrapeSearchResult.Detail detail = r.getDetail();
        if (detail != null) {
            JsonElement descriptionElement = detail.getDescription();
            if (descriptionElement != null) {
                String descriptionString = descriptionElement.getAsString();
                if (descriptionString.length() > 0 && !descriptionString.equals("-")) {
                    spannable.append("\n");
                    spannable.append(descriptionString);
                    spannable.append("\n");
                }
            }
            ArrayList<GrapeSearchResult.Meta> metaList = detail.getMeta();
            if (metaList != null && metaList.size() > 0) {
                for (GrapeSearchResult.Meta m : metaList) {
                    final String metaLabel = m.getLabel();
                    final String metaValue = m.getValue();
                    if (metaLabel != null && !metaLabel.isEmpty() && metaValue != null && !metaValue.isEmpty() &&
                            !metaValue.equals("-")) {
                        spannable.append("\n");

                        spannable.append(metaLabel);
                        // The span runs from the current length minus the label length to the
                        // current length, covering exactly the label just appended; the colon and
                        // value come after it and stay regular.
                        spannable.setSpan(new StyleSpan(Typeface.BOLD), spannable.length() - metaLabel.length(), spannable.length(), 0);

                        spannable.append(": ");
                        spannable.append(metaValue);
                    } else {
                        CLog.e(TAG, "This metum {" + m + "} didn't make the cut.");
                    }
                }
            }
        }

        return spannable;
    }

    /**
     * Works out the menu once at bind time, from the message as it is then, and returns a listener
     * that shows it. Returns null when no option applies, which clears any long-click listener on
     * the views it is set on.
     */
    private static View.OnLongClickListener generateOnLongClickListener(final ChannelActivity channelActivity, final ArrayList<CharacterStyle> spans, final ChannelMessage channelMessage) {
        // Plain text is copyable when non-empty. Formatted text counts separately only when it is
        // non-empty and differs from the plain text, so a message without formatting offers a
        // single Copy.
        final boolean copyablePlainText = channelMessage.getPlainText() != null && !channelMessage.getPlainText().isEmpty();
        final boolean copyableWithFormatting = channelMessage.getMessageText() != null && !channelMessage.getMessageText().isEmpty() &&
                !channelMessage.getMessageText().equals(channelMessage.getPlainText());

        boolean updateable = false;
        boolean deletable = false;

        // Get organization from WelsaBexAPI
        final WelsaBexAPI api = WelsaBexAPI.getInstance();
        final Organization org = api.getCurrentOrganization();

        // Here we form the dialog's items

        final boolean textMessageNotSent = channelMessage.getClientSideMessageId() != null &&
                channelMessage.getMessageId() == null &&
                channelMessage.getFileInfoOfFileToBeUploaded() == null;

        // ChannelMessage's permissions
        if (channelMessage.getPermissions() != null) {
            updateable = channelMessage.getPermissions().canUpdateMessage();
            deletable = channelMessage.getPermissions().canDeleteMessage();
        }
        // If ChannelMessage doesn't contain permissions, find permission locally
        else {

            // Local rule for editing: own message, already on the server, not a link preview, and
            // inside the organization's edit window, which a missing organization skips. Deleting
            // needs only an own message and the window, so unsent own messages qualify too.
            final User currentUser = api.getCurrentUser(true);

            if (currentUser != null && channelMessage.getAuthorIdAsInteger() != null &&
                    channelMessage.getAuthorIdAsInteger().equals(currentUser.getId()) && channelMessage.getMessageId() != null &&
                    !channelMessage.isLinkPreviewMessage() && (org == null || messageCanStillBeEdited(channelMessage, org))) {
                updateable = true;
            }

            if (currentUser != null && channelMessage.getAuthorIdAsInteger() != null &&
                    channelMessage.getAuthorIdAsInteger().equals(currentUser.getId()) && (org == null || messageCanStillBeEdited(channelMessage, org))) {
                deletable = true;
            }
        }

        // Options are added in display order: Try again, Copy (and Copy plain text), Edit, Delete,
        // Quote, Message info, Get message link. The click handler identifies the chosen option by
        // its label text, not its position.
        final ArrayList<String> onLongClickOptions = new ArrayList<>();

        if (textMessageNotSent) {
            onLongClickOptions.add(channelActivity.getString(R.string.try_again));
        }

        // Example: text "**hi**" with plain text "hi" gives Copy and Copy plain text; text "hi"
        // with plain text "hi" gives Copy alone, which then copies the plain text.
        if (copyablePlainText && copyableWithFormatting) {
            onLongClickOptions.add(channelActivity.getString(R.string.copy));
            onLongClickOptions.add(channelActivity.getString(R.string.copy_plain_text));
        } else if (copyablePlainText || copyableWithFormatting) {
            onLongClickOptions.add(channelActivity.getString(R.string.copy));
        }

        if (updateable) {
            onLongClickOptions.add(channelActivity.getString(R.string.edit));
        }

        // Delete is offered for unsent messages even without permission; on tap such messages are
        // removed through a MessageFromBufferDeleted event.
        if (deletable || textMessageNotSent) {
            onLongClickOptions.add(channelActivity.getString(R.string.delete));
        }

        // System messages cannot be quoted; every other doc type, including null, can.
        if (!"system".equals(channelMessage.getDocType())) {
            onLongClickOptions.add(channelActivity.getString(R.string.quote_message));
        }

        // Info and link name the message by its server id, so only sent messages offer them.
        if (channelMessage.getMessageId() != null) {
            onLongClickOptions.add(channelActivity.getString(R.string.message_info));
            onLongClickOptions.add(channelActivity.getString(R.string.get_message_link));
        }

        final CharSequence[] finalItems = onLongClickOptions.toArray(new CharSequence[onLongClickOptions.size()]);


        // An empty option list yields no listener at all rather than an empty dialog.
        return finalItems.length == 0 ? null : new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                // First, mark click spans as "click-prevented"
                for (CharacterStyle span : spans) {
                    if (span instanceof ClickPreventableSpan) {
                        ((ClickPreventableSpan) span).setAreClicksPrevented(true);
                    }
                }

                // Build dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(channelActivity);

                // Only unsent text messages get a title, telling the user the message was not
                // sent.
                if (textMessageNotSent) {
                    builder.setTitle(channelActivity.getString(R.string.message_not_send));
                }

                builder.setItems(finalItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes the same list the dialog items were built from, and the
                        // option is then identified by comparing its label with the string
                        // resources.
                        CharSequence itemName = onLongClickOptions.get(which);

                        if (itemName.equals(channelActivity.getString(R.string.message_info))) {
                            Intent intent = new Intent(channelActivity, MessageInfoActivity.class);
                            intent.putExtra("MESSAGE_ID", channelMessage.getMessageId());
                            channelActivity.startActivity(intent);
                        } else if (itemName.equals(channelActivity.getString(R.string.copy_plain_text))) {

                            Utils.copyToClipboard(channelActivity, channelMessage.getPlainText());

                        } else if (itemName.equals(channelActivity.getString(R.string.copy))) {
                            // Copy prefers the formatted text and falls back to the plain text,
                            // matching how the option was offered.
                            if (copyableWithFormatting) {
                                Utils.copyToClipboard(channelActivity, channelMessage.getMessageText());
                            } else if (copyablePlainText) {
                                Utils.copyToClipboard(channelActivity, channelMessage.getPlainText());
                            }
                        } else if (itemName.equals(channelActivity.getString(R.string.get_message_link))) {
                            // getMessageLink returns null when there is no current organization;
                            // the user then sees an error toast instead of a copy.
                            final String link = getMessageLink(channelActivity, channelMessage, channelActivity);
                            if (link != null) {
                                Utils.copyToClipboard(channelActivity, link);
                            } else {
                                Toast.makeText(channelActivity, R.string.error_getting_message_link, Toast.LENGTH_SHORT).show();
                            }
                        } else if (itemName.equals(channelActivity.getString(R.string.edit))) {

                            // The timeout is checked again on tap, since time passes while the
                            // dialog is open. A null org means no timeout applies.
                            if (org == null || messageCanStillBeEdited(channelMessage, org)) {
                                channelActivity.enterEditModeWithMessage(channelMessage);
                            } else {
                                Toast.makeText(channelActivity, R.string.cannot_be_edited, Toast.LENGTH_SHORT).show();
                            }
                        } else if (itemName.equals(channelActivity.getString(R.string.delete))) {
                            // If message hasn't been sent to server yet,
                            // delete message from buffer and return early. Don't break.
                            if (channelMessage.getMessageId() == null) {
                                // Delete message from buffer
                                EventBus.getDefault().post(new MessageFromBufferDeleted(channelMessage));
                            } else if (org == null || messageCanStillBeEdited(channelMessage, org)) {
                                // For link previews the first link attachment's source URL is
                                // passed along with the deletion; other messages pass null.
                                final String linkAttachmentSourceUrl;
                                if (channelMessage.isLinkPreviewMessage()) {
                                    linkAttachmentSourceUrl = channelMessage.getLinkAttachments().get(0).sourceUrl;
                                } else {
                                    linkAttachmentSourceUrl = null;
                                }
                                channelActivity.deleteMessage(channelMessage, linkAttachmentSourceUrl);
                            } else {
                                // Messages past the edit window show a toast instead of being
                                // deleted, since the window is checked again on tap.
                                Toast.makeText(channelActivity, R.string.cannot_be_deleted, Toast.LENGTH_SHORT).show();
                            }
                        } else if (itemName.equals(channelActivity.getString(R.string.try_again))) {
                            // Retry goes through WelsaBexAPI.resendCancelledMessages, which takes
                            // no message argument.
                            WelsaBexAPI.getInstance().resendCancelledMessages();
                        } else if (itemName.equals(channelActivity.getString(R.string.quote_message))) {
                            channelActivity.quoteMessage(channelMessage);
                        }

                    }

                });

                // A new dialog is created and shown on each long press; returning true consumes
                // the event so no click follows it.
                builder.create().show();

                return true;
            }
        };
    }

    /**
     * Editing and deleting share this window. A timeout of zero or less means no limit. Example:
     * timeout 900 s gives 900000 ms; a message sent 600000 ms ago is still editable, one sent
     * exactly 900000 ms ago is not, because the comparison is strict.
     */
    private static boolean messageCanStillBeEdited(ChannelMessage channelMessage, Organization organization) {
        final long editTimeoutSeconds = organization.getMessageEditTimeoutSeconds();
        // No timeout configured: messages can always be edited
        if (editTimeoutSeconds <= 0) {
            return true;
        }
        final long messageSentAtMillis = MessageDisplayUtils.toMillis(channelMessage.getTime());
        final long unEditableMillis = editTimeoutSeconds * 1000;

        return System.currentTimeMillis() - messageSentAtMillis < unEditableMillis;
    }

    public static String getMessageLink(ChannelActivity context, ChannelMessage channelMessage, ChannelActivity channelActivity) {
        String link = null;
        final Organization org = WelsaBexAPI.getInstance().getCurrentOrganization();
        if (org != null) {
            final Channel channel = WelsaBexAPI.getInstance().getSessionContext().getCurrentChannel();
            link = "https://" + org.getSubDomain() + "." + WelsaBexAPI.getInstance().getServerUrlWithoutHttps() + "/chat/" + channel.getSlug() + "/" + channelMessage.getMessageId();
        }
        return link;
    }

    private HashMap<String, String> getCustomEmojis() {
        final Organization org = WelsaBexAPI.getInstance().getCurrentOrganization();
        return org == null ? null : org.getCustomEmojisHashMap();
    }

    /**
     * Sum of the three segment sizes; it must agree with the mapping in getItemViewType and
     * onBindViewHolder.
     */
    @Override
    public int getItemCount() {
        return mBufferContainer.size() + mMessageContainer.size() + mSmartCompleteResultContainer.size();
    }

    /**
     * Adapter position of message-container index 0, since the buffer rows come first.
     */
    private int itemCountBelowMessagesWithHeaders() {
        return mBufferContainer.size();
    }


    /**
     * New local messages go to buffer index 0, newest first. The insert is notified before
     * maintainMessagesBufferArrayList repairs the placement of the message and its older
     * neighbour, and the message is stored in the local buffer table when the host is a
     * ChannelActivity.
     */
    public void addChannelMessageToBuffer(ChannelMessage channelMessage) {

        // Test how long this takes
        long before = System.currentTimeMillis();

        mBufferContainer.addItemAtIndex(0, channelMessage);
        notifyItemInserted(0);
        maintainMessagesBufferArrayList(APPEND, 0);

        if (mActivity instanceof ChannelActivity) {
            // Store message inside the message buffer table of the local DB
            ((ChannelActivity) mActivity).getMessagesDataSource().insertMessageAsync(channelMessage, "TABLE_MESSAGE_BUFFER");
        }

        long after = System.currentTimeMillis();
        CLog.i(TAG, "addChannelMessageToBuffer [" + (after - before) + "ms]");
    }

    /**
     * Removes the local copy first, then scans the buffer from its end for the client-side id; the
     * first match found, the oldest with that id, is removed, notified at its own index (which
     * equals its adapter position) and its neighbours repaired. Returns true only when a row was
     * removed.
     */
    public boolean deleteMessageFromBuffer(ChannelMessage channelMessage) {

        long before = System.currentTimeMillis();

        // Remove message from database as well
        if (mActivity instanceof ChannelActivity) {
            ((ChannelActivity) mActivity).getMessagesDataSource().deleteMessageFromBuffer(channelMessage);
        }

        if (mBufferContainer.contains(channelMessage.getClientSideMessageId())) {

            int targetIndex = mBufferContainer.size() - 1;
            while (targetIndex >= 0) {
                if (mBufferContainer.getItemAtIndex(targetIndex).getClientSideMessageId().equals(channelMessage.getClientSideMessageId())) {
                    mBufferContainer.removeItemAtIndex(targetIndex);
                    notifyItemRemoved(targetIndex);
                    maintainMessagesBufferArrayList(DELETE, targetIndex);

                    long after = System.currentTimeMillis();
                    CLog.i(TAG, "deleteMessageFromBuffer [" + (after - before) + "ms]");
                    return true;
                }

                targetIndex--;
            }
        }

        long after = System.currentTimeMillis();
        CLog.i(TAG, "deleteMessageFromBuffer [" + (after - before) + "ms]");
        return false;
    }

    // If there is a message in the buffer with that message's clientSideMessageId, replace said message with the new one
    public void appendChannelMessageToListOfMessages(ChannelMessage message) {
        // Messages with no text, no attachments and no link attachments are ignored entirely. The
        // buffer row is removed and notified before the insert, so
        // itemCountBelowMessagesWithHeaders() already reflects the smaller buffer when the new
        // row's position is computed.
        CLog.i(TAG, "appendChannelMessageToListOfMessages - 1 - " + message.toString());

        // Test how long this takes
        long before = System.currentTimeMillis();

        if (!TextUtils.isEmpty(message.getMessageText()) || message.hasAttachments() || message.hasLinkAttachments()) {
            // 1. Delete the message with that clientSideMessageId from the buffer
            if (message.getClientSideMessageId() != null && mBufferContainer.contains(message.getClientSideMessageId())) {
                CLog.i(TAG, "appendChannelMessageToListOfMessages - 2");
                final int bufferSize = mBufferContainer.size();
                for (int i = 0; i < bufferSize; i++) {
                    final ChannelMessage itemAtIndex = mBufferContainer.getItemAtIndex(i);
                    if (itemAtIndex.getClientSideMessageId().equals(message.getClientSideMessageId())) {
                        // Remove from "Messages_Buffer"
                        mBufferContainer.removeItemAtIndex(i);
                        notifyItemRemoved(i);
                        break;
                    }
                }

                CLog.d(TAG, "updating message's successfully sent value and color");
            }


            // TODO: Future Task: Create HashMap of IDs and messages so that you don't have to go through entire array of messages on every single insert
            if (!mMessageContainer.contains(message.getMessageId())) {
                // 2. Add it to the messages list
                mMessageContainer.addItemAtIndex(0, message);
                // The new row's adapter position is the buffer size, since it became
                // message-container index 0; maintainMessagesWithHeadersArrayList then adds a day
                // header if needed and fixes placements.
                notifyItemInserted(itemCountBelowMessagesWithHeaders());
                maintainMessagesWithHeadersArrayList(APPEND, 0);
            } else {
                // A message whose server id is already listed replaces the listed one in place and
                // is also written to the MESSAGES table.
                updateChannelMessageInListOfMessages(message);
            }
        }

        long after = System.currentTimeMillis();
        CLog.i(TAG, "appendChannelMessageToListOfMessages [" + (after - before) + "ms]");
    }

    /**
     * Repairs the message container after a change at index. APPEND expects the new item at index
     * 0: it may insert a DayHeaderMessage at index 1, between the new message and the older rows,
     * and links the new message to its older neighbour. DELETE expects index to be where the
     * removed item was, so index now holds its older neighbour and index - 1 its newer one.
     */
    private void maintainMessagesWithHeadersArrayList(final int operation, final int index) {
        final long before = System.currentTimeMillis();
        final Object previousMessage;
        final Object oldNextMessage;

        // index - 1 is the newer neighbour, since the container runs newest first.
        final int previousMessageIndex = index - 1;

        if (previousMessageIndex >= 0) {
            previousMessage = mMessageContainer.getItemAtIndex(previousMessageIndex);
        } else {
            previousMessage = null;
        }

        if (operation == APPEND) {
            // The older neighbour is read before any header is inserted, so it is the item that
            // was at index 0 before the append.
            if (index + 1 <= mMessageContainer.size() - 1) {
                oldNextMessage = mMessageContainer.getItemAtIndex(index + 1);
            } else {
                oldNextMessage = null;
            }

            final Object listItem = mMessageContainer.getItemAtIndex(index);

            // Example: the container held [B from an earlier day, ...] and A is added:
            // needsHeader(A, B) sees different days, so the container becomes [A, header for A's
            // day, B, ...]. If B is a DayHeaderMessage, no header is added.
            DayHeaderMessage header = needsHeader(listItem, oldNextMessage);
            if (header != null) {
                // The caller's insert notification covers only the message row, so the header
                // row is notified here.
                mMessageContainer.addItemAtIndex(1, header);
                notifyItemInserted(itemCountBelowMessagesWithHeaders() + 1);
            }

            if (listItem instanceof ChannelMessage) {
                final ChannelMessage channelMessage = (ChannelMessage) listItem;
                // Starts as SINGLE and becomes LAST when followsPreviousMessage(older) is true;
                // the older neighbour changes too, SINGLE to FIRST and LAST to INTERMEDIATE. In
                // this order FIRST is the oldest of a group and LAST the newest. Example: X is
                // SINGLE, then Y following X gives X FIRST and Y LAST.
                channelMessage.setMessagePlacement(MessagePlacement.SINGLE);

                if (oldNextMessage instanceof ChannelMessage) {
                    final ChannelMessage oldNextChannelMessage = (ChannelMessage) oldNextMessage;
                    if (channelMessage.followsPreviousMessage(oldNextChannelMessage)) {
                        channelMessage.setMessagePlacement(MessagePlacement.LAST);

                        if (oldNextChannelMessage.getMessagePlacement() == MessagePlacement.SINGLE) {
                            oldNextChannelMessage.setMessagePlacement(MessagePlacement.FIRST);
                        } else if (oldNextChannelMessage.getMessagePlacement() == MessagePlacement.LAST) {
                            oldNextChannelMessage.setMessagePlacement(MessagePlacement.INTERMEDIATE);
                        }
                    }
                }
            }
        } else if (operation == DELETE) {
            // After the removal the item now at index is the deleted item's older neighbour, or
            // null when the deleted item was the oldest.
            if (index <= mMessageContainer.size() - 1) {
                oldNextMessage = mMessageContainer.getItemAtIndex(index);
            } else {
                oldNextMessage = null;
            }

            if (oldNextMessage != null || previousMessage != null) {
                if (oldNextMessage != null) {
                    // The deleted item was the newest. An older message loses its newer group
                    // member: FIRST becomes SINGLE, INTERMEDIATE becomes LAST. An older
                    // DayHeaderMessage now heads the list with no newer message of its day, so it
                    // is removed.
                    if (previousMessage == null) {
                        if (oldNextMessage instanceof ChannelMessage) {
                            ChannelMessage message = (ChannelMessage) oldNextMessage;
                            boolean updateMessagePlacement = false;
                            if (message.getMessagePlacement() == MessagePlacement.FIRST) {
                                updateMessagePlacement = true;
                                message.setMessagePlacement(MessagePlacement.SINGLE);
                            } else if (message.getMessagePlacement() == MessagePlacement.INTERMEDIATE) {
                                updateMessagePlacement = true;
                                message.setMessagePlacement(MessagePlacement.LAST);
                            }

                            if (updateMessagePlacement) {
                                notifyItemChanged(index + itemCountBelowMessagesWithHeaders()); // This is inefficient, but, for now, don't really have to care
                            }
                        } else if (oldNextMessage instanceof DayHeaderMessage) {
                            mMessageContainer.removeItemAtIndex(0);
                            notifyItemRemoved(itemCountBelowMessagesWithHeaders());
                        }
                    } else {
                        if (oldNextMessage instanceof ChannelMessage) {
                            if (previousMessage instanceof ChannelMessage) {
                                // When the newer neighbour does not follow the older one the group
                                // splits: the older message drops its newer link (FIRST to SINGLE,
                                // INTERMEDIATE to LAST) and the newer drops its older link (LAST
                                // to SINGLE, INTERMEDIATE to FIRST). If they still follow each
                                // other, both keep their placement.
                                if (!((ChannelMessage) previousMessage).followsPreviousMessage((ChannelMessage) oldNextMessage)) {
                                    ChannelMessage message = (ChannelMessage) oldNextMessage;
                                    boolean updateMessagePlacement = false;
                                    if (message.getMessagePlacement() == MessagePlacement.FIRST) {
                                        updateMessagePlacement = true;
                                        message.setMessagePlacement(MessagePlacement.SINGLE);
                                    } else if (message.getMessagePlacement() == MessagePlacement.INTERMEDIATE) {
                                        updateMessagePlacement = true;
                                        message.setMessagePlacement(MessagePlacement.LAST);
                                    }

                                    if (updateMessagePlacement) {
                                        notifyItemChanged(index + itemCountBelowMessagesWithHeaders()); // This is inefficient, but, for now, don't really have to care
                                    }

                                    ChannelMessage message2 = (ChannelMessage) previousMessage;
                                    boolean updateMessagePlacement2 = false;
                                    if (message2.getMessagePlacement() == MessagePlacement.LAST) {
                                        updateMessagePlacement2 = true;
                                        message2.setMessagePlacement(MessagePlacement.SINGLE);
                                    } else if (message2.getMessagePlacement() == MessagePlacement.INTERMEDIATE) {
                                        updateMessagePlacement2 = true;
                                        message2.setMessagePlacement(MessagePlacement.FIRST);
                                    }

                                    if (updateMessagePlacement2) {
                                        notifyItemChanged(previousMessageIndex + itemCountBelowMessagesWithHeaders()); // This is inefficient, but, for now, don't really have to care
                                    }
                                }

                            } else if (previousMessage instanceof DayHeaderMessage) {
                                // A header as newer neighbour means the older message is now the
                                // newest of its day, so it can only lose its newer link.
                                ChannelMessage message = (ChannelMessage) oldNextMessage;
                                boolean updateMessagePlacement = false;
                                if (message.getMessagePlacement() == MessagePlacement.FIRST) {
                                    updateMessagePlacement = true;
                                    message.setMessagePlacement(MessagePlacement.SINGLE);
                                } else if (message.getMessagePlacement() == MessagePlacement.INTERMEDIATE) {
                                    updateMessagePlacement = true;
                                    message.setMessagePlacement(MessagePlacement.LAST);
                                }

                                if (updateMessagePlacement) {
                                    notifyItemChanged(index + itemCountBelowMessagesWithHeaders()); // This is inefficient, but, for now, don't really have to care
                                }
                            }


                        } else if (oldNextMessage instanceof DayHeaderMessage) {

                            // A header as older neighbour means the deleted message was the oldest
                            // of its day; the newer message loses its older link.
                            if (previousMessage instanceof ChannelMessage) {
                                ChannelMessage message = (ChannelMessage) previousMessage;
                                boolean updateMessagePlacement = false;
                                if (message.getMessagePlacement() == MessagePlacement.LAST) {
                                    updateMessagePlacement = true;
                                    message.setMessagePlacement(MessagePlacement.SINGLE);
                                } else if (message.getMessagePlacement() == MessagePlacement.INTERMEDIATE) {
                                    updateMessagePlacement = true;
                                    message.setMessagePlacement(MessagePlacement.FIRST);
                                }

                                if (updateMessagePlacement) {
                                    notifyItemChanged(previousMessageIndex + itemCountBelowMessagesWithHeaders()); // This is inefficient, but, for now, don't really have to care
                                }

                            } else if (previousMessage instanceof DayHeaderMessage) {
                                // Two headers side by side: the one at index belonged to the
                                // deleted message's day, which has no messages left, so it is
                                // removed. Example: [A, day1 header, B, day2 header, C] minus B
                                // leaves the day2 header at index 2, and it goes.
                                mMessageContainer.removeItemAtIndex(index);
                                notifyItemRemoved(index + itemCountBelowMessagesWithHeaders());

                            }

                        }
                    }
                }// Else, nothing follows it anyway.. so.. there's nothing to update
            }

        }
        final long after = System.currentTimeMillis();
        CLog.i(TAG, "setSCResultArrayList [" + (after - before) + "ms]");
    }

    /**
     * Buffer version of the repair, with no headers; buffer indices equal adapter positions, so
     * notifications use the index directly. APPEND is called with index 0, DELETE with the removed
     * index, and placements change the same way as in maintainMessagesWithHeadersArrayList.
     */
    private void maintainMessagesBufferArrayList(final int operation, final int index) {
        final long before = System.currentTimeMillis();
        final ChannelMessage previousMessage;
        final ChannelMessage oldNextMessage;

        final int previousMessageIndex = index - 1;

        if (previousMessageIndex >= 0) {
            final Object o = mBufferContainer.getItemAtIndex(previousMessageIndex);
            if (o instanceof ChannelMessage) {
                previousMessage = (ChannelMessage) o;
            } else {
                previousMessage = null;
            }
        } else {
            previousMessage = null;
        }

        if (operation == APPEND) {
            if (index + 1 <= mBufferContainer.size() - 1) {
                final Object o = mBufferContainer.getItemAtIndex(index + 1);
                if (o instanceof ChannelMessage) {
                    oldNextMessage = (ChannelMessage) o;
                } else {
                    oldNextMessage = null;
                }
            } else {
                oldNextMessage = null;
            }

            final Object listItem = mBufferContainer.getItemAtIndex(index);
            if (listItem instanceof ChannelMessage) {
                final ChannelMessage channelMessage = (ChannelMessage) listItem;
                channelMessage.setMessagePlacement(MessagePlacement.SINGLE);

                if (oldNextMessage != null) {
                    if (channelMessage.followsPreviousMessage(oldNextMessage)) {
                        channelMessage.setMessagePlacement(MessagePlacement.LAST);

                        if (oldNextMessage.getMessagePlacement() == MessagePlacement.SINGLE) {
                            oldNextMessage.setMessagePlacement(MessagePlacement.FIRST);
                        } else if (oldNextMessage.getMessagePlacement() == MessagePlacement.LAST) {
                            oldNextMessage.setMessagePlacement(MessagePlacement.INTERMEDIATE);
                        }
                    }
                }
            }
        } else if (operation == DELETE) {
            if (index <= mBufferContainer.size() - 1) {
                oldNextMessage = mBufferContainer.getItemAtIndex(index);
            } else {
                oldNextMessage = null;
            }

            if (oldNextMessage != null || previousMessage != null) {
                if (oldNextMessage != null) {
                    // The removed message was the newest; its older neighbour loses the newer
                    // link.
                    if (previousMessage == null) {
                        boolean updateMessagePlacement = false;
                        if (oldNextMessage.getMessagePlacement() == MessagePlacement.FIRST) {
                            updateMessagePlacement = true;
                            oldNextMessage.setMessagePlacement(MessagePlacement.SINGLE);
                        } else if (oldNextMessage.getMessagePlacement() == MessagePlacement.INTERMEDIATE) {
                            updateMessagePlacement = true;
                            oldNextMessage.setMessagePlacement(MessagePlacement.LAST);
                        }

                        // Shouldn't need to update the placement of the previous message, since there is no previous message

                        if (updateMessagePlacement) {
                            notifyItemChanged(index); // This is inefficient, but, for now, don't really have to care
                        }
                    } else {
                        // Neighbours that no longer follow each other split into two groups, and
                        // each side loses the link toward the other.
                        if (!previousMessage.followsPreviousMessage(oldNextMessage)) {
                            boolean updateMessagePlacement = false;
                            if (oldNextMessage.getMessagePlacement() == MessagePlacement.FIRST) {
                                updateMessagePlacement = true;
                                oldNextMessage.setMessagePlacement(MessagePlacement.SINGLE);
                            } else if (oldNextMessage.getMessagePlacement() == MessagePlacement.INTERMEDIATE) {
                                updateMessagePlacement = true;
                                oldNextMessage.setMessagePlacement(MessagePlacement.LAST);
                            }

                            if (updateMessagePlacement) {
                                notifyItemChanged(index); // This is inefficient, but, for now, don't really have to care
                            }

                            boolean updateMessagePlacement2 = false;
                            if (previousMessage.getMessagePlacement() == MessagePlacement.LAST) {
                                updateMessagePlacement2 = true;
                                previousMessage.setMessagePlacement(MessagePlacement.SINGLE);
                            } else if (previousMessage.getMessagePlacement() == MessagePlacement.INTERMEDIATE) {
                                updateMessagePlacement2 = true;
                                previousMessage.setMessagePlacement(MessagePlacement.FIRST);
                            }

                            if (updateMessagePlacement2) {
                                notifyItemChanged(previousMessageIndex); // This is inefficient, but, for now, don't really have to care
                            }
                        }
                    }
                } else {
                    // Nothing follows the deleted message, so only the previous message needs updating
                    boolean updateMessagePlacement = false;
                    // The removed message was the oldest, so the newer neighbour loses its older
                    // link: LAST becomes SINGLE, INTERMEDIATE becomes FIRST.
                    if (previousMessage.getMessagePlacement() == MessagePlacement.LAST) {
                        updateMessagePlacement = true;
                        previousMessage.setMessagePlacement(MessagePlacement.SINGLE);
                    } else if (previousMessage.getMessagePlacement() == MessagePlacement.INTERMEDIATE) {
                        updateMessagePlacement = true;
                        previousMessage.setMessagePlacement(MessagePlacement.FIRST);
                    }

                    if (updateMessagePlacement) {
                        notifyItemChanged(previousMessageIndex);
                    }
                }
            }

        }
        final long after = System.currentTimeMillis();
        CLog.i(TAG, "setSCResultArrayList [" + (after - before) + "ms]");
    }

    /**
     * Writes the message to the local MESSAGES table first, then, if its server id is listed,
     * replaces the matching row and notifies it. The listed message's placement is copied onto the
     * new object because placement is kept on the message objects and no maintain call runs here.
     */
    public void updateChannelMessageInListOfMessages(ChannelMessage message) {

        // Test how long this takes
        long before = System.currentTimeMillis();

        // Store message inside MESSAGES table of the local DB
        if (mActivity instanceof ChannelActivity) {
            ((ChannelActivity) mActivity).getMessagesDataSource().insertMessageAsync(message, "MESSAGES");
        }

        // We go through all items.. we could make it bit more efficient by just looking at the first few since we only update newest messages. But we won't.
        if (mMessageContainer.contains(message.getMessageId())) {
            final int size = mMessageContainer.size();
            for (int i = 0; i < size; i++) {
                Object o = mMessageContainer.getItemAtIndex(i);
                if (o instanceof ChannelMessage) {
                    if (((ChannelMessage) o).getMessageId().equals(message.getMessageId())) {
                        ChannelMessage old = (ChannelMessage) o;
                        message.setMessagePlacement(old.getMessagePlacement());

                        mMessageContainer.replaceItemAtIndex(i, message);
                        notifyItemChanged(i + itemCountBelowMessagesWithHeaders());
                        break;
                    }
                }
            }
        }

        long after = System.currentTimeMillis();
        CLog.i(TAG, "updateChannelMessageInListOfMessages [" + (after - before) + "ms]");
    }

    // TODO: This is horrendously inefficient
    // Update progress wheel
    public void updateChannelMessageInListOfMessagesWithClientSideId(String clientSideMessageId, int progress) {

        // Test how long this takes
        long before = System.currentTimeMillis();

        // Upload progress lives on the buffered message; its row is re-bound at its buffer index,
        // which equals its adapter position, so onBindViewHolder feeds the new value to the donut.
        if (mBufferContainer.contains(clientSideMessageId)) {
            final int bufferSize = mBufferContainer.size();
            for (int i = 0; i < bufferSize; i++) {
                final ChannelMessage itemAtIndex = mBufferContainer.getItemAtIndex(i);
                if (itemAtIndex.getClientSideMessageId().equals(clientSideMessageId)) {
                    itemAtIndex.setUploadProgress(progress);
                    notifyItemChanged(i);
                    break;
                }
            }
        }

        long after = System.currentTimeMillis();
        CLog.i(TAG, "updateChannelMessageInListOfMessagesWithClientSideId [" + (after - before) + "ms]");
    }

    /**
     * Marks the buffered upload as failed so the next bind shows the retry view instead of the
     * donut; the matched message must carry upload file info.
     */
    public void updateChannelMessageInListOfMessagesWithClientSideIdBecauseOfFailure(String clientSideMessageId) {

        // Test how long this takes
        long before = System.currentTimeMillis();

        if (mBufferContainer.contains(clientSideMessageId)) {
            final int bufferSize = mBufferContainer.size();
            for (int i = 0; i < bufferSize; i++) {
                ChannelMessage o = mBufferContainer.getItemAtIndex(i);
                if (o.getClientSideMessageId().equals(clientSideMessageId)) {
                    o.getFileInfoOfFileToBeUploaded().setUploadFailed(true);
                    notifyItemChanged(i);
                    break;
                }
            }
        }

        long after = System.currentTimeMillis();
        CLog.i(TAG, "updateChannelMessageInListOfMessagesWithClientSideIdBecauseOfFailure [" + (after - before) + "ms]");
    }

    /**
     * Collects every listed message id that contains partialMessageId; the equals test is covered
     * by contains. Example: partial "abc" matches "abc" and "xabcx", returned in list order,
     * newest first. Header rows are skipped.
     */
    public ArrayList<String> getAllLinkAttachmentIds(String partialMessageId) {
        ArrayList<String> messageIds = new ArrayList<>();

        final int size = mMessageContainer.size();
        for (int i = 0; i < size; i++) {
            Object o = mMessageContainer.getItemAtIndex(i);
            if (o instanceof ChannelMessage) {
                ChannelMessage message = (ChannelMessage) o;
                if (message.getMessageId().contains(partialMessageId) || message.getMessageId().equals(partialMessageId)) {
                    messageIds.add(message.getMessageId());
                }
            }
        }

        return messageIds;
    }

    /**
     * Marks the message deleted in the local table whether or not it is listed, then removes its
     * row, notifies at index plus buffer size and lets maintainMessagesWithHeadersArrayList fix
     * neighbours and drop a header left without messages.
     */
    public void removeChannelMessageFromListOfMessages(String messageId, String deletionType) {

        // Test how long this takes
        long before = System.currentTimeMillis();


        // Mark message as deleted inside MESSAGES table of the local DB
        if (mActivity instanceof ChannelActivity) {
            ((ChannelActivity) mActivity).getMessagesDataSource().markAsDeleted(messageId, deletionType);
        }

        // We go through all items.. we could make it bit more efficient by just looking at the first few since we only update newest messages. But we won't.
        if (mMessageContainer.contains(messageId)) {

            final int size = mMessageContainer.size();
            for (int i = 0; i < size; i++) {
                Object o = mMessageContainer.getItemAtIndex(i);
                if (o instanceof ChannelMessage) {
                    if (((ChannelMessage) o).getMessageId().equals(messageId)) {
                        mMessageContainer.removeItemAtIndex(i);
                        notifyItemRemoved(i + itemCountBelowMessagesWithHeaders());
                        maintainMessagesWithHeadersArrayList(DELETE, i);
                        break;
                    }
                }
            }
        }

        long after = System.currentTimeMillis();
        CLog.i(TAG, "removeChannelMessageFromListOfMessages [" + (after - before) + "ms]");
    }

    /**
     * Swaps in a complete messages-with-headers list; no notify call is made here.
     */
    public void setMessagesWithHeadersArrayList(ArrayList<Object> messages) {

        // Test how long this takes
        long before = System.currentTimeMillis();

        mMessageContainer.setMessagesWithHeadersArrayList(messages);

        long after = System.currentTimeMillis();
        CLog.i(TAG, "setSCResultArrayList [" + (after - before) + "ms]");
    }

    /**
     * Replaces the search results; no notify call is made here.
     */
    public void setGrapeSearchResults(ArrayList<GrapeSearchResult> results) {
        // Test how long this takes
        long before = System.currentTimeMillis();

        mSmartCompleteResultContainer.setSCResultArrayList(results);

        long after = System.currentTimeMillis();
        CLog.i(TAG, "setSCResultArrayList [" + (after - before) + "ms]");
    }

    /**
     * Merges a batch into the current messages: headers are stripped, each incoming message
     * replaces the one with the same server id or is appended, the result is sorted newest first
     * and headers are rebuilt by ChannelFragment.constructMessagesWithHeadersArrayList. No notify
     * call is made here.
     */
    public void addMessagesToArrayListAndSet(List<ChannelMessage> messages) {

        // Test how long this takes
        long before = System.currentTimeMillis();

        // Works on a new header-free list, so the container is untouched until the rebuilt list is
        // set.
        final ArrayList<ChannelMessage> clonedList = getMessagesWithoutHeaders(mMessageContainer.getArrayList());

        // Given a list of messages, either updates or appends each one inside the original array,
        // and then sets the RecylcerView with this new array.


        boolean foundMatchingMessage;

        for (ChannelMessage m : messages) {
            foundMatchingMessage = false;

            if (mMessageContainer.contains(m.getMessageId())) {
                int size = clonedList.size();
                for (int i = 0; i < size; i++) {
                    if (clonedList.get(i).getMessageId().equals(m.getMessageId())) {
                        foundMatchingMessage = true;
                        clonedList.remove(i);
                        clonedList.add(i, m);
                        break;
                    }
                }
            }

            if (!foundMatchingMessage) { // The normal course of events (when you've gotten new messages from the server)
                clonedList.add(m);
            }

        }

        sortByTime(clonedList);

        setMessagesWithHeadersArrayList(ChannelFragment.constructMessagesWithHeadersArrayList(clonedList));

        long after = System.currentTimeMillis();
        CLog.i(TAG, "addMessagesToArrayList [" + (after - before) + "ms]");
    }

    /**
     * Sorts newest first by comparing the time strings with String.compareTo, so the order is the
     * strings' lexicographic order. Example: times "10:05" and "10:07" put the 10:07 message
     * first. For equal strings a message with link attachments is placed before one without.
     */
    private void sortByTime(ArrayList<ChannelMessage> messages) {
        Collections.sort(messages, new Comparator<ChannelMessage>() {
            public int compare(final ChannelMessage object1, final ChannelMessage object2) {

                // Compare timestamps
                int time2Vs1 = object2.getTime().compareTo(object1.getTime());


                // On a tie the first message is placed earlier whenever it has link attachments,
                // even if the second has them too.
                if (time2Vs1 == 0) {

                    // If the other message has link attachments,
                    // it should be sorted as "newer" than the other. Return -1 then.
                    if (object1.hasLinkAttachments()) {
                        return -1;
                    } else if (object2.hasLinkAttachments()) {
                        return 1;
                    }
                }

                return time2Vs1;

            }
        });
    }

    /**
     * Copies only ChannelMessage items into a new list in the same order, dropping
     * DayHeaderMessage rows.
     */
    private ArrayList<ChannelMessage> getMessagesWithoutHeaders(ArrayList<Object> messagesWithHeaders) {
        ArrayList<ChannelMessage> messagesWithoutHeaderArrayList = new ArrayList<>();

        for (Object object : messagesWithHeaders) {
            if (object instanceof ChannelMessage) {
                messagesWithoutHeaderArrayList.add((ChannelMessage) object);
            }
        }

        return messagesWithoutHeaderArrayList;
    }

    /**
     * Rebuilds the buffer from a newest-first list, walking from the oldest end and inserting at
     * index 0, so the buffer ends up in the input order. Each message gets its placement from its
     * older neighbour (prevMessage, processed just before) and its newer neighbour (index - 1)
     * through determineMessagePlacement. No notify call is made here.
     */
    public void setBufferMessages(ArrayList<ChannelMessage> messagesToBuffer) {

        // Test how long this takes
        long before = System.currentTimeMillis();

        mBufferContainer.clear();

        ChannelMessage prevMessage = null;

        int index = messagesToBuffer.size() - 1;

        while (index >= 0) {
            ChannelMessage currentMessage = messagesToBuffer.get(index);
            determineMessagePlacement(messagesToBuffer, currentMessage, prevMessage, index);

            mBufferContainer.addItemAtIndex(0, currentMessage);
            prevMessage = currentMessage;

            index--;
        }

        long after = System.currentTimeMillis();
        CLog.i(TAG, "setBufferMessages [" + (after - before) + "ms]");
    }

    /**
     * Indexes the message container directly, without the buffer offset used for adapter
     * positions; an out-of-range index is reported and gives null.
     */
    public Object getItemAtPosition(int position) {
        try {
            return mMessageContainer.getItemAtIndex(position);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }

    }

    public int messagesSize() {
        return mMessageContainer.size();
    }

    /**
     * Sets placement from both neighbours in a newest-first list: prevMessage is the older
     * neighbour and messages.get(messageIndex - 1) the newer one. Following the older one gives
     * INTERMEDIATE or LAST; otherwise FIRST or SINGLE, depending on whether the newer one follows
     * this one. Example with fresh placements: [C, B, A] forming one run gives A FIRST, B
     * INTERMEDIATE and C LAST.
     */
    public static void determineMessagePlacement(List<ChannelMessage> messages, ChannelMessage currentMessage,
                                                 ChannelMessage prevMessage, int messageIndex) {
        ChannelMessage nextMessage = null;

        try {
            if (messageIndex - 1 >= 0) {
                nextMessage = messages.get(messageIndex - 1);
            }

            if (prevMessage != null) {
                if (currentMessage.followsPreviousMessage(prevMessage)) {
                    if (nextMessage != null && nextMessage.followsPreviousMessage(currentMessage)) {
                        currentMessage.setMessagePlacement(MessagePlacement.INTERMEDIATE);
                    } else {
                        currentMessage.setMessagePlacement(MessagePlacement.LAST);
                    }
                }
            }

            if (currentMessage.getMessagePlacement() != MessagePlacement.INTERMEDIATE && currentMessage.getMessagePlacement() != MessagePlacement.LAST) {
                if (nextMessage != null && nextMessage.followsPreviousMessage(currentMessage)) {
                    currentMessage.setMessagePlacement(MessagePlacement.FIRST);
                } else {
                    currentMessage.setMessagePlacement(MessagePlacement.SINGLE);
                }
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Returns a header for the newer message's day when the older item is null or falls on another
     * year or day of year; null when the older item is a header, the newer item is not a
     * ChannelMessage, or a time is missing. Example: newer on day 45 and older on day 44 of the
     * same year gives a header; the same day gives null.
     */
    public static DayHeaderMessage needsHeader(Object newerMessage, Object olderMessage) {
        if (newerMessage instanceof ChannelMessage) {
            if (!(olderMessage instanceof DayHeaderMessage)) {
                final ChannelMessage newer = (ChannelMessage) newerMessage;
                final ChannelMessage older = (ChannelMessage) olderMessage;

                //TODO Handle/remove (?) edge-case where time is null
                if (newer.getTime() != null && !newer.getTime().isEmpty()) {
                    DateTime newerTime = MessageDisplayUtils.parseDateTime(newer.getTime());

                    if (older == null) {
                        return new DayHeaderMessage(newerTime);
                    } else {
                        if (older.getTime() != null && !older.getTime().isEmpty()) {
                            DateTime olderTime = MessageDisplayUtils.parseDateTime(older.getTime());
                            if (newerTime.getYear() != olderTime.getYear()) {
                                return new DayHeaderMessage(newerTime);
                            } else {
                                if (newerTime.getDayOfYear() != olderTime.getDayOfYear()) {
                                    return new DayHeaderMessage(newerTime);
                                }
                            }
                        }
                    }
                } else {
                    FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Error in message data. time == null or empty string."));
                }
            }
        }

        return null;
    }

    /**
     * The first ChannelMessage from index 0, skipping headers; null when the container holds none.
     */
    public ChannelMessage getNewestMessageInList() {
        final int size = mMessageContainer.size();
        for (int i = 0; i <= size - 1; i++) {
            Object o = mMessageContainer.getItemAtIndex(i);
            if (o instanceof ChannelMessage) {
                return (ChannelMessage) o;
            }
        }

        return null;
    }

    /**
     * Scans from the end, the oldest side, for the first ChannelMessage; null when there is none.
     */
    public ChannelMessage getOldestMessageInList() {
        for (int i = mMessageContainer.size() - 1; i >= 0; i--) {
            Object o = mMessageContainer.getItemAtIndex(i);
            if (o instanceof ChannelMessage) {
                return (ChannelMessage) o;
            }

        }
        return null;
    }

    /**
     * Applies a detail lookup to the result with the given id: a null result marks the listed one
     * FAILED, otherwise the new object is marked SUCCEEDED and replaces it. Only the first match
     * is handled.
     */
    public void updateSmartCompleteResultObject(String smartcompleteId, GrapeSearchResult grapeSearchResult) {
        if (mSmartCompleteResultContainer.contains(smartcompleteId)) {

            int size = mSmartCompleteResultContainer.size();
            for (int i = 0; i < size; i++) {
                GrapeSearchResult o = mSmartCompleteResultContainer.getItemAtIndex(i);
                if (o.getId().equals(smartcompleteId)) {
                    if (grapeSearchResult == null) {
                        o.setLoadingDetailsStatus(GrapeSearchResult.LoadingDetailsStatus.FAILED);
                    } else {// success
                        grapeSearchResult.setLoadingDetailsStatus(GrapeSearchResult.LoadingDetailsStatus.SUCCEEDED);
                        mSmartCompleteResultContainer.replaceItemAtIndex(i, grapeSearchResult);
                    }
                    // The position is moved past the buffer and message rows before notifying,
                    // since smart-complete results follow both in the adapter.
                    i += itemCountBelowMessagesWithHeaders() + mMessageContainer.size();

                    // Example: buffer size 1, message size 20 and a result at index 2 give adapter
                    // position 23.
                    notifyItemChanged(i);
                    break;
                }
            }
        }

    }
}
