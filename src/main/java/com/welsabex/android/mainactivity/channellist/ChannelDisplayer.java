package com.welsabex.android.mainactivity.channellist;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welsabex.android.R;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.api.models.Channel;
import com.welsabex.android.api.models.User;
import com.welsabex.android.channels.messages.models.Attachment;
import com.welsabex.android.channels.messages.models.ChannelMessage;
import com.welsabex.android.utils.CLog;
import com.welsabex.android.utils.MessageDisplayUtils;
import com.welsabex.android.utils.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.vdurmont.emoji.EmojiParser;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class ChannelDisplayer {
    private final static String TAG = ChannelDisplayer.class.getSimpleName();

    /**
     * A null channel hides the badge instead of showing a count.
     */
    public static void displayUnreadCount(boolean forSharing, Channel channel, TextView unreadCountTextView) {
        if (channel != null) {
            displayUnreadCount(forSharing, channel.getUnreadCount(), unreadCountTextView);
        } else {
            unreadCountTextView.setVisibility(View.GONE);
        }
    }

    /**
     * forSharing set hides the badge whatever the count; zero or negative counts also hide it.
     */
    public static void displayUnreadCount(boolean forSharing, int unreadCount, TextView unreadCountTextView) {
        if (!forSharing && unreadCount > 0) {
            unreadCountTextView.setVisibility(View.VISIBLE);
            // Counts above 99 are capped, e.g. 150 shows "99+", to keep the badge short.
            if (unreadCount > 99) {
                unreadCountTextView.setText("99+");
            } else {
                unreadCountTextView.setText(String.valueOf(unreadCount));
            }
        } else {
            unreadCountTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Expects a non-null channel, since its fields are read without a check.
     */
    public static void displayLastMessageInRoom(Activity ctx, Channel channel, LinearLayout messageHolder,
                                                TextView timeTextView, TextView messageTextView,
                                                TextView nameTextView, ImageView ownIndicatorView) {
        displayLastMessageInRoom(ctx, channel.getLastMessage(), channel.getLastMessageTime(),
                channel.isPrivateMessageChannel(), messageHolder, timeTextView, messageTextView, nameTextView, ownIndicatorView);
    }

    /**
     * Fills a channel-list row with the last message's time, author and preview; name and
     * own-indicator views may be null and are then skipped.
     */
    public static void displayLastMessageInRoom(Activity ctx,
                                                ChannelMessage lastMessage,
                                                Long lastMessageTime,
                                                boolean privateMessageChannel,
                                                LinearLayout messageHolder,
                                                TextView timeTextView,
                                                TextView messageTextView,
                                                TextView nameTextView,
                                                ImageView ownIndicatorView) {
        if (lastMessage == null) {
            messageHolder.setVisibility(View.GONE);
            timeTextView.setVisibility(View.GONE);
            return;
        }

        ChannelMessage lastMessageOnDb = lastMessage;

        // lastMessage was already checked for null above, so this lookup branch is never taken.
        if (lastMessage == null) {
            lastMessageOnDb = WelsaBexAPI.getInstance().getMessagesDataSource().getLastNonDeletedMessageInChannelWithId(lastMessageOnDb.getChannelId());
        }

        if (lastMessageOnDb == null) {
            messageHolder.setVisibility(View.GONE);
            timeTextView.setVisibility(View.GONE);
            return;
        }

        // lastMessageTime is unboxed here, so a null Long throws; zero means no stored time and
        // falls back to the message's own time string.
        if (lastMessageTime != 0) {
            DateTime messageTime = new DateTime(lastMessageTime);
            timeTextView.setText(MessageDisplayUtils.getFormattedLatestMessageTimeFromMs(ctx, messageTime));
        } else if (lastMessage.getTime() != null && (!lastMessage.getTime().isEmpty())) {
            timeTextView.setText(MessageDisplayUtils.getFormattedLatestMessageTimeFromMs(ctx, new DateTime(MessageDisplayUtils.parseDateTime(lastMessage.getTime()))));
        } else {
            timeTextView.setText("");
        }

        if (lastMessage.isUserMessage()) {
            User currentUser = WelsaBexAPI.getInstance().getCurrentUser(true);

            if (ownIndicatorView != null) {
                // Integer ids are compared with equals, not ==, so boxed values above the
                // small-integer cache still match.
                if (currentUser != null && lastMessage.getAuthorIdAsInteger() != null && lastMessage.getAuthorIdAsInteger().equals(currentUser.getId())) {
                    ownIndicatorView.setVisibility(View.VISIBLE);
                } else {
                    ownIndicatorView.setVisibility(View.GONE);
                }
            }

            if (nameTextView != null) {
                // In private-message channels the name view is left untouched, and it is also left
                // as is when the current user or author id is unknown.
                if (!privateMessageChannel) {
                    if (currentUser != null && lastMessage.getAuthorIdAsInteger() != null) {
                        if (lastMessage.getAuthorIdAsInteger().equals(currentUser.getId())) {
                            nameTextView.setVisibility(View.GONE);
                        } else {
                            nameTextView.setVisibility(View.VISIBLE);
                            nameTextView.setText(lastMessage.getAuthorFirstName());
                        }
                    }
                }
            }

            // Preview order is rich message text, then plain text, then an attachment label, then
            // empty.
            if (lastMessage.getMessageText() != null && !lastMessage.getMessageText().isEmpty()) {
                messageTextView.setText(MessageDisplayUtils.displayInlineLinks(ctx, EmojiParser.parseToUnicode(StringUtils.trim(lastMessage.getMessageText())), false));
                messageTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            } else if (lastMessage.getPlainText() != null && !lastMessage.getPlainText().isEmpty()) {
                messageTextView.setText(EmojiParser.parseToUnicode(StringUtils.trim(lastMessage.getPlainText())));
                messageTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            } else if (lastMessage.hasAttachments()) {
                // The first attachment with a thumbnail is labelled as an image, otherwise as a
                // file.
                if (lastMessage.getAttachments().get(0).thumbnailUrl != null) {
                    messageTextView.setText(ctx.getString(R.string.uploaded_image));
                    messageTextView.setCompoundDrawablesWithIntrinsicBounds(Utils.getDrawable(ctx, R.drawable.gray_placeholder), null, null, null);
                } else {
                    messageTextView.setText(ctx.getString(R.string.uploaded_file));
                    messageTextView.setCompoundDrawablesWithIntrinsicBounds(Utils.getDrawable(ctx, R.drawable.icon_message_preview_file), null, null, null);
                }
            } else {
                messageTextView.setText("");
                CLog.w(TAG, "else");
                // A user message with neither text nor attachments is recorded as a non-fatal
                // report while the row still shows an empty preview.
                FirebaseCrashlytics.getInstance().recordException(new RuntimeException("This normally should not happen because the message should contain either text or attachments"));
            }
        } else if (lastMessage.isServiceMessage()) {
            // The author's id is used when no username is present.
            String authorName = Utils.getJsonElementAsString(lastMessage.getAuthor().get("username"));

            if (authorName == null) {
                authorName = Utils.getJsonElementAsString(lastMessage.getAuthor().get("id"));
            }

            if (nameTextView != null) {
                nameTextView.setText(authorName);
            }

            // Plain text is used only when there is no title and plain text exists; otherwise
            // message text, then title, is tried.
            if (lastMessage.getTitle() != null || lastMessage.getPlainText() == null) {
                if (lastMessage.getMessageText() != null && !lastMessage.getMessageText().isEmpty()) {
                    messageTextView.setText(EmojiParser.parseToUnicode(StringUtils.trim(lastMessage.getMessageText())));
                    messageTextView.setCompoundDrawables(null, null, null, null);
                } else if (lastMessage.getTitle() != null) {
                    messageTextView.setText(EmojiParser.parseToUnicode(lastMessage.getTitle()));
                    // Markdown is applied, and then the view's text is reset to its own
                    // plain-string form.
                    MessageDisplayUtils.parseMarkdown(messageTextView, messageTextView.getText().toString());
                    messageTextView.setText(messageTextView.getText().toString());
                    messageTextView.setCompoundDrawables(null, null, null, null);
                } else {
                    messageTextView.setText("");
                    CLog.w(TAG, "else3");
                }
            } else {
                messageTextView.setText(EmojiParser.parseToUnicode(StringUtils.trim(lastMessage.getPlainText())));
                messageTextView.setCompoundDrawables(null, null, null, null);
            }
        } else {
            CLog.w(TAG, "else2");
            // Messages that are neither user nor service leave the preview and name unchanged, yet
            // the row is still shown below.
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("This normally should never happen because the last message in a private message can't be a service message for now"));
        }

        messageHolder.setVisibility(View.VISIBLE);
        timeTextView.setVisibility(View.VISIBLE);
    }
}
