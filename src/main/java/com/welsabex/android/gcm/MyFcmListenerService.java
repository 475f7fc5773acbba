/*
 * Receives Firebase Cloud Messaging pushes and turns them into Android notifications.
 * onMessageReceived routes each push by its matched_types text. Call pushes go to
 * sendGrapeCallNotification, which rings, cancels or replaces the call alert. Other non-badge
 * pushes go to sendNotification, which stores the message, filters it by user settings, merges it
 * with earlier unread pushes of the same conversation kept as JSON in SharedPreferences, and posts
 * one notification per organization-plus-channel id. Both paths share a static Gson, a
 * sound-and-vibration throttle kept in a static field and in SharedPreferences, and Android 8+
 * notification channels that the static helpers create.
 */
package com.welsabex.android.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.text.HtmlCompat;

import com.welsabex.android.WelsaBexApp;
import com.welsabex.android.R;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.api.GrapeCallManager;
import com.welsabex.android.api.events.EventCallFinished;
import com.welsabex.android.api.events.EventEndPhoneRinging;
import com.welsabex.android.api.models.Channel;
import com.welsabex.android.api.models.ChannelDeserializer;
import com.welsabex.android.api.models.ChatConfig;
import com.welsabex.android.api.models.ChatConfigDeserializer;
import com.welsabex.android.api.models.GetRoomsResponse;
import com.welsabex.android.api.models.GetRoomsResponseDeserializer;
import com.welsabex.android.api.models.GrapecallConfig;
import com.welsabex.android.api.models.Organization;
import com.welsabex.android.api.models.OrganizationDeserializer;
import com.welsabex.android.api.models.User;
import com.welsabex.android.api.models.UserDeserializer;
import com.welsabex.android.channels.ChannelActivity;
import com.welsabex.android.channels.messages.db.MessagesDataSource;
import com.welsabex.android.channels.messages.models.Attachment;
import com.welsabex.android.channels.messages.models.ChannelMessage;
import com.welsabex.android.channels.messages.models.LinkAttachment;
import com.welsabex.android.jitsi.GrapeCallingActivity;
import com.welsabex.android.utils.CLog;
import com.welsabex.android.utils.MessageDisplayUtils;
import com.welsabex.android.utils.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.koushikdutta.ion.Ion;
import com.vdurmont.emoji.EmojiParser;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

@SuppressWarnings("SpellCheckingInspection")
public class MyFcmListenerService extends FirebaseMessagingService {

    // ids for different notification channels
    public static final String MESSAGES_CHANNEL_ID = "Grape Messages Channel";
    public static final String PRIVATE_MESSAGES_CHANNEL_ID = "Grape Private Messages Channel";
    public static final String GROUP_MENTION_CHANNEL_ID = "Group Mentions Channel";
    public static final String DIRECT_MENTION_CHANNEL_ID = "Direct Mentions Channel";
    public static final String ACTIVITY_MESSAGES_CHANNEL_ID = "Activity Messages Channel";
    /**
     * REPLY_ACTION marks the broadcast sent by the inline reply action built in getReplyAction.
     * REPLY_RESULT_KEY is the RemoteInput key under which the typed text comes back.
     * NOTIFICATION_ID is the intent extra that tells ChannelActivity which notification id the tap
     * came from.
     */
    public static final String REPLY_ACTION = "REPLY_ACTION";
    public static final String REPLY_MESSAGE = "REPLY_MESSAGE";
    public static final String REPLY_RESULT_KEY = "REPLY";
    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";

    // ids for existing notification channels
    private static final String CALLS_CHANNEL_ID = "Incoming Call Channel Id";
    /**
     * The two call channel ids are created by createCallNotificationChannels, and again in
     * sendGrapeCallNotification if they are missing. BADGES_CHANNEL_ID is only deleted, in
     * createAllNotificationChannels.
     */
    private static final String CALLS_MISSED_CALLS_ID = "Grape Missed Calls Channel";
    private static final String BADGES_CHANNEL_ID = "Grape Badges Channel";

    // ids for existing notification groups
    private static final String NOTIFICATION_GROUP_CHAT_ID = "NOTIFICATION_GROUP_CHAT_ID";
    private static final String NOTIFICATION_GROUP_OTHER_ID = "NOTIFICATION_GROUP_OTHER_ID";
    private static final String TAG = "MyFcmListenerService";

    /**
     * Fixed notification ids for the call path. They are also passed in intents, so the opened
     * call screen or channel can dismiss the matching alert.
     */
    public static final int CALL_NOTIFICATION_TAG = 100;
    public static final int CALL_MISSED_NOTIFICATION_TAG = 101;

    private static final int MESSAGES_NOTIFICATION_ID_PREFIX = 10000;
    /**
     * Request code for content PendingIntents. getPendingIntentFromSavedNotification increments it
     * on each use, so every tap intent stays separate instead of overwriting the previous one. It
     * lives only in memory and restarts at 0 with the process.
     */
    private static int sUniqueRequestCode = 0;
    private static Gson mGson;

    /**
     * These keys name fields in the push data map and also the extras put on intents for
     * GrapeCallingActivity and ChannelActivity. A value read with json.optString(TITLE) is
     * therefore passed on under the same TITLE key.
     */
    public static final String SESSION_KEY = "session_key";
    public static final String AUTHOR_AVATAR_URL = "author_avatar_url";
    public static final String CALL_ID = "call_id";
    public static final String TITLE = "notification_title";
    public static final String TIMESTAMP = "timestamp";
    public static final String JITSI_URL = "url";
    public static final String CHANNEL_TYPE = "channel_type";
    public static final String CHANNEL_ID = "channel_id";
    public static final String AUTHOR_ID = "author_id";
    public static final String ORGANIZATION_ID = "organization_id";
    public static final String CHANNEL_NAME = "channel_name";

    public static final String BADGE = "badge_number";


    /**
     * Android reads the array as alternating off and on durations in milliseconds, starting with
     * an initial wait. It holds 26 pairs of a 500 ms pause and a 1000 ms buzz, about 39 seconds in
     * total. It is used by the ringing notification and by the incoming call channel.
     */
    public static final long[] vibartionPattern = new long[]{500, 1000, 500, 1000, 500, 1000, 500, 1000, 500, 1000, 500, 1000,
            500, 1000, 500, 1000, 500, 1000, 500, 1000, 500, 1000, 500, 1000, 500, 1000, 500, 1000,
            500, 1000, 500, 1000, 500, 1000, 500, 1000, 500, 1000, 500, 1000};

    /**
     * Push data keys, mostly read by SavedNotification.fromExtras. MESSAGE and MESSAGE_ID are also
     * reused as intent extra names, and EXPIRATION is read on the call path.
     */
    private static final String ROOM_NAME = "room_name";
    private static final String MESSAGE = "notification_message";
    private static final String MESSAGE_ID = "message_id";
    private static final String TRUNCATED = "truncated";
    private static final String ATTACHMENTS = "attachments";
    private static final String LINK_ATTACHMENTS = "link_attachments";
    private static final String ORGANIZATION_LOGO_URL = "organization_logo_url";
    private static final String MESSAGE_TYPE = "type";
    private static final String ORGANIZATION_NAME = "organization_name";
    private static final String MESSAGE_MATCHED_TYPES = "matched_types";
    private static final String CLIENT_SIDE_MESSAGE_ID = "client_message_id";
    private static final String TIME = "time";
    private static final String PUSH_TYPE = "push_type";
    private static final String EXPIRATION = "expiration";

    /**
     * The last time, in ms, that a notification in this process was allowed to sound or vibrate.
     * Both notification paths compare the larger of this value and the persisted
     * LAST_VIBRATION_TIME_MS with the current time. The synchronized accessors keep reads and
     * writes consistent across the threads that handle pushes.
     */
    private static long sLastVibrationTime = 0;

    private static synchronized long getsLastVibrationTime() {
        return sLastVibrationTime;
    }

    private static synchronized void setsLastVibrationTime(long lastVibrationTime) {
        sLastVibrationTime = lastVibrationTime;
    }

    /**
     * String values of a push's type field. They are compared with SavedNotification.mRoomType
     * when a push carries no matched types.
     */
    @SuppressWarnings("RedundantCast")
    private class RoomType {
        public static final String PRIVATE_MESSAGE = "pm";
        public static final String MENTION = "mention";
        public static final String ROOM_MENTION = "room_mention";
    }

    private static class PreviousGcmMessages {

        @Expose
        private final ArrayList<SavedNotification> mSavedNotificationArrayList;

        @Expose
        private final HashSet<String> mMessageIdHashSet;

        @Expose
        private final HashSet<Integer> mRoomIdHashSet;

        @Expose
        private final HashSet<Integer> mAuthorIdHashSet;

        public PreviousGcmMessages() {
            mSavedNotificationArrayList = new ArrayList<>();
            mMessageIdHashSet = new HashSet<>();
            mRoomIdHashSet = new HashSet<>();
            mAuthorIdHashSet = new HashSet<>();
        }

        /**
         * Adds to the list and to all three sets together, so the counts stay in step with the
         * list. Another entry with an already seen author or room grows the list but not that set.
         * For example, three pushes from one author give size 3 and uniqueAuthorsNumber 1.
         */
        public void add(SavedNotification savedNotification) {
            mSavedNotificationArrayList.add(savedNotification);
            mMessageIdHashSet.add(savedNotification.mMessageId);
            mRoomIdHashSet.add(savedNotification.mChannelId);
            mAuthorIdHashSet.add(savedNotification.mAuthorId);
        }

        public int size() {
            return mSavedNotificationArrayList.size();
        }

        public ArrayList<SavedNotification> getSavedNotificationArrayList() {
            return mSavedNotificationArrayList;
        }

        public HashSet<String> getMessageIdHashSet() {
            return mMessageIdHashSet;
        }

        public int uniqueRoomsNumber() {
            return mRoomIdHashSet.size();
        }

        public int uniqueAuthorsNumber() {
            return mAuthorIdHashSet.size();
        }

        /**
         * Loads the history for the push's conversation, or an empty one when nothing is stored.
         * If the stored message ids already contain this push's id, it logs, reports to
         * Crashlytics and returns null, so sendNotification drops the redelivered push instead of
         * adding it twice. The key uses the sum of organization and channel ids, the same sum used
         * as the notification id.
         */
        public static PreviousGcmMessages fromSharedPreferences(SharedPreferences sharedPreferences, SavedNotification savedNotification) {
            final String key = getSharedPreferencesKeyForOrganizationId(savedNotification.mOrganizationId + savedNotification.mChannelId);
            String json = sharedPreferences.getString(key, null);
            if (json == null) {
                return new PreviousGcmMessages();
            } else {
                PreviousGcmMessages previousGcmMessages = mGson.fromJson(json, PreviousGcmMessages.class);
                if (previousGcmMessages.getMessageIdHashSet().contains(savedNotification.mMessageId)) {
                    CLog.e(TAG, "Repeated push notification");
                    final RuntimeException exception = new RuntimeException("Repeated push notification for message id = " + savedNotification.mMessageId);
                    FirebaseCrashlytics.getInstance().recordException(exception);
                    return null;
                }
                return previousGcmMessages;
            }
        }
    }

    /**
     * One chat push flattened into fields. fromExtras builds it, sendNotification converts it to a
     * ChannelMessage for the database, and PreviousGcmMessages stores it. mAuthorName receives the
     * push's notification_title value.
     */
    public static class SavedNotification {

        @Expose
        public final String mAuthorName;


        @Expose
        public final String mTime;

        @Expose
        public final String mMessage;

        @Expose
        public final int mAuthorId;

        @Expose
        public final int mChannelId;

        @Expose
        public final String mMessageId;

        @Expose
        public final String mClientSideMessageId;

        @Expose
        public final int mOrganizationId;

        @Expose
        private final String mOrganizationLogoUrl;

        @Expose
        private final String mRoomName;

        @Expose
        public final String mAuthorAvatarUrl;

        @Expose
        public final String mRoomType;

        @Expose
        private final String mOrganizationName;

        @Expose
        public final boolean mTruncated;

        /**
         * Both attachment lists are null, not empty, when the push has no such field.
         */
        @Expose
        public final ArrayList<Attachment> mAttachments;

        @Expose
        public final ArrayList<LinkAttachment> mLinkAttachments;

        @Expose
        private final String mMatchedTypesString;

        public SavedNotification(
                String authorName,
                String message,
                int authorId,
                int channelId,
                String messageId,
                String clientSideMessageId,
                int organizationId,
                String time,
                String organizationLogoUrl,
                String roomName,
                String authorAvatarUrl,
                String roomType,
                String organizationName,
                boolean truncated,
                ArrayList<Attachment> attachments,
                ArrayList<LinkAttachment> linkAttachments,
                String matchedTypesString) {
            super();
            this.mAuthorName = authorName;
            this.mTime = time;
            this.mMessage = message;
            this.mAuthorId = authorId;
            this.mChannelId = channelId;
            this.mMessageId = messageId;
            this.mClientSideMessageId = clientSideMessageId;
            this.mOrganizationId = organizationId;
            this.mOrganizationLogoUrl = organizationLogoUrl;
            this.mRoomName = roomName;
            this.mAuthorAvatarUrl = authorAvatarUrl;
            this.mRoomType = roomType;
            this.mOrganizationName = organizationName;
            this.mTruncated = truncated;
            this.mAttachments = attachments;
            this.mLinkAttachments = linkAttachments;
            this.mMatchedTypesString = matchedTypesString;
        }

        /**
         * Builds one inbox line from the trimmed message, with emoji aliases turned into Unicode
         * characters and inline links rendered. showUser and showRoom choose the prefix. Both true
         * gives "author @ room: text", only showUser gives "author: text", and neither gives the
         * text alone.
         */
        public CharSequence toShortNotificationLine(Context context, boolean showRoom, boolean showUser) {
            CharSequence notificationMessages = MessageDisplayUtils
                    .displayInlineLinks(context, EmojiParser.parseToUnicode(StringUtils.trim(this.mMessage)), true);

            CharSequence notificationLine;

            if (showUser && showRoom) {
                notificationLine = mAuthorName + " @ " + mRoomName + ": " + notificationMessages;
            } else if (showUser) {
                notificationLine = mAuthorName + ": " + notificationMessages;
            } else if (showRoom) {
                notificationLine = mRoomName + ": " + notificationMessages;
            } else {
                notificationLine = notificationMessages;
            }

            return notificationLine;
        }

        /**
         * @return null if anything went wrong
         */
        public static SavedNotification fromExtras(JSONObject data) {
            // Title and message default to an empty string, and the optional text fields use
            // optString. Author, channel and organization ids are required: get throws on a
            // missing key and parseInt throws on non-numeric text. The catch turns either failure
            // into a null result, which sendNotification treats as a signal to drop the push.
            try {

                String title = data.has(TITLE) ? data.get(TITLE).toString() : "";
                String message = data.has(MESSAGE) ? data.get(MESSAGE).toString() : "";
                int authorId = Integer.parseInt(data.get(AUTHOR_ID).toString());
                int channelId = Integer.parseInt(data.get(CHANNEL_ID).toString());
                int organizationId = Integer.parseInt(data.get(ORGANIZATION_ID).toString());
                String messageId = data.optString(MESSAGE_ID, "");
                String clientSideMessageId = data.optString(CLIENT_SIDE_MESSAGE_ID, "");
                String organizationLogoUrl = data.optString(ORGANIZATION_LOGO_URL, "");
                String roomName = data.optString(ROOM_NAME, "");
                String authorAvatarUrl = data.optString(AUTHOR_AVATAR_URL, "");
                String roomType = data.optString(MESSAGE_TYPE, "");
                String organizationName = data.optString(ORGANIZATION_NAME, "");
                String matchedTypes = data.optString(MESSAGE_MATCHED_TYPES, "");
                String time = data.optString(TIME, "");

                // truncated is false only when it is absent or spelled "false" in any letter case.
                // Any other text, such as "True" or "1", makes it true.
                String truncatedString = data.has(TRUNCATED) ? data.get(TRUNCATED).toString() : "False";
                boolean truncated = truncatedString != null && !truncatedString.equalsIgnoreCase("False");
                // Attachments arrive as JSON text inside a string value and are parsed into lists.
                // getModifiedMessageIfNeeded checks for the null left by an absent field.
                String attachmentJson = data.has(ATTACHMENTS) ? data.get(ATTACHMENTS).toString() : null;
                ArrayList<Attachment> attachments = attachmentJson != null ? Attachment.getArrayListFromJson(attachmentJson) : null;
                String linkAttachmentsJson = data.has(LINK_ATTACHMENTS) ? data.get(LINK_ATTACHMENTS).toString() : null;
                ArrayList<LinkAttachment> linkAttachments = linkAttachmentsJson != null ? LinkAttachment.getArrayListFromJson(linkAttachmentsJson) : null;
                return new SavedNotification(title, message, authorId, channelId, messageId, clientSideMessageId, organizationId, time,
                        organizationLogoUrl, roomName, authorAvatarUrl, roomType, organizationName, truncated, attachments, linkAttachments,
                        matchedTypes);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                return null;
            }
        }

    }

    /**
     * Injected in onCreate: the message database that receives every chat push, and the
     * SharedPreferences holding the current user, the notification histories and the last
     * vibration time. The settings switches are read separately, from PreferenceManager's default
     * preferences.
     */
    @Inject
    MessagesDataSource mMessagesDataSource;

    @Inject
    SharedPreferences mSharedPreferences;

    @Override
    public void onCreate() {
        super.onCreate();

        // Injection has to run before any push is handled, because sendNotification and the call
        // path use both injected fields directly.
        WelsaBexApp.getInstance().getAppComponent().inject(this);
    }

    static {
        // Built once when the class loads and shared by every instance.
        // excludeFieldsWithoutExposeAnnotation makes Gson skip unannotated fields. The registered
        // deserializers handle the app's model types, including the User read back in
        // shouldShowNotification.
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithoutExposeAnnotation();
        builder.registerTypeAdapter(Organization.class, new OrganizationDeserializer());
        builder.registerTypeAdapter(User.class, new UserDeserializer());
        builder.registerTypeAdapter(Channel.class, new ChannelDeserializer());
        builder.registerTypeAdapter(GetRoomsResponse.class, new GetRoomsResponseDeserializer());
        builder.registerTypeAdapter(ChatConfig.class, new ChatConfigDeserializer());
        mGson = builder.create();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        Map<String, String> data = message.getData();

        // The data map is wrapped as JSON so both paths can use optString and optInt with
        // defaults. All values arrive as strings, and optInt still parses numeric strings.
        JSONObject json = new JSONObject(data);
        CLog.i(TAG, "Received message from: " + from + " and with json data: " + json.toString());
        CLog.i(TAG, "Received message from: " + from + " and with data: " + data.toString());

        // Routing matches substrings of the raw matched_types text; for example, a value
        // containing incoming_call goes to the call path. A push without matched_types, or a
        // non-call push containing badge, shows nothing.
        String matchedTypes = data.get(MESSAGE_MATCHED_TYPES);
        if (matchedTypes != null && (matchedTypes.contains("incoming_call") || matchedTypes.contains("missed_call") || matchedTypes.contains("joined_call") || matchedTypes.contains("rejected_call"))) {
            // Call alerts are posted only when the chat config enables both incoming calls and
            // incoming private calls. Otherwise every call push is dropped, including rejected and
            // missed-call updates.
            final GrapecallConfig mConfig = WelsaBexAPI.getInstance().getChatConfig().getGrapecallConfig();

            if (mConfig != null && mConfig.isIncomingCallEnabled() && mConfig.isIncomingCallPmEnabled()) {
                sendGrapeCallNotification(json, matchedTypes);
            }
        } else if (matchedTypes != null && !matchedTypes.contains("badge")) {
            // Show regular notification
            sendNotification(json);
        }
    }


    /**
     * Builds the intent that opens GrapeCallingActivity with the caller, room, channel type and
     * call URL taken from the push. autoAction is added as AUTO_ACTION only when it is not null.
     * The dismiss extra carries 101 for missed calls and 100 otherwise, so the activity can clear
     * the matching alert.
     */
    private Intent getGrapeCallingIntent(JSONObject json, String matchedTypes, String autoAction, String callType) {
        final Intent intent = new Intent(this, GrapeCallingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra(TITLE, json.optString(TITLE));
        intent.putExtra(AUTHOR_AVATAR_URL, json.optString(AUTHOR_AVATAR_URL));
        intent.putExtra(JITSI_URL, json.optString(JITSI_URL));
        intent.putExtra(CHANNEL_ID, json.optInt(CHANNEL_ID));
        intent.putExtra(AUTHOR_ID, json.optInt(AUTHOR_ID));
        intent.putExtra(ORGANIZATION_ID, json.optInt(ORGANIZATION_ID));
        intent.putExtra(CHANNEL_TYPE, json.optString(CHANNEL_TYPE));
        intent.putExtra(CHANNEL_NAME, json.optString(CHANNEL_NAME));

        intent.putExtra(GrapeCallingActivity.SHOULD_DISMISS_NOTIFICATION, matchedTypes.contains("missed_call") ? CALL_MISSED_NOTIFICATION_TAG : CALL_NOTIFICATION_TAG);
        if (autoAction != null)
            intent.putExtra(GrapeCallingActivity.AUTO_ACTION, autoAction);
        intent.putExtra(GrapeCallingActivity.CALL_TYPE, callType);
        return intent;
    }


    /**
     * Intent for the missed-call Send message action and for a tap on that alert. It opens
     * ChannelActivity on the push's channel with an empty message and the notification id to
     * clear.
     */
    private Intent getChannelOpenIntentFromCallNotification(JSONObject json, String matchedTypes) {
        final Intent intent = new Intent(this, ChannelActivity.class);
        intent.putExtra(TITLE, json.optString(TITLE));
        intent.putExtra(JITSI_URL, json.optString(JITSI_URL));
        intent.putExtra(MESSAGE, "");
        intent.putExtra(ChannelActivity.CHANNEL_ID, json.optInt(CHANNEL_ID));
        intent.putExtra(AUTHOR_ID, json.optInt(AUTHOR_ID));
        intent.putExtra(ORGANIZATION_ID, json.optInt(ORGANIZATION_ID));
        intent.putExtra(NOTIFICATION_ID, matchedTypes.contains("missed_call") ? CALL_MISSED_NOTIFICATION_TAG : CALL_NOTIFICATION_TAG);
        return intent;
    }

    /**
     * Posts, replaces or removes the call alert for one call push. Rejected and joined calls only
     * cancel the ringing alert. Missed calls stop the ringing and post a missed-call alert under
     * id 101. Incoming calls post a ringing alert under id 100 unless the push has already
     * expired. The sound throttle, avatar download and channel setup mirror the chat path.
     */
    private void sendGrapeCallNotification(JSONObject json, String matchedTypes) {
        final int requestIdAccept = 1;
        // Each PendingIntent gets its own request code, 1 to 6, because Android treats intents to
        // the same activity as equal when only their extras differ. With one shared code,
        // FLAG_UPDATE_CURRENT would give every action the last intent's extras.
        final PendingIntent acceptIntent = PendingIntent.getActivity(this, requestIdAccept, getGrapeCallingIntent(json, matchedTypes, GrapeCallingActivity.AUTO_ACCEPT, GrapeCallingActivity.CALL_TYPE_INCOMING), PendingIntent.FLAG_UPDATE_CURRENT);
        final int requestIdReject = 2;
        final PendingIntent rejectIntent = PendingIntent.getActivity(this, requestIdReject, getGrapeCallingIntent(json, matchedTypes, GrapeCallingActivity.AUTO_REJECT, GrapeCallingActivity.CALL_TYPE_INCOMING), PendingIntent.FLAG_UPDATE_CURRENT);
        final int requestIdCancel = 3;
        final PendingIntent cancelIntent = PendingIntent.getActivity(this, requestIdCancel, getGrapeCallingIntent(json, matchedTypes, GrapeCallingActivity.AUTO_CANCEL, GrapeCallingActivity.CALL_TYPE_INCOMING), PendingIntent.FLAG_UPDATE_CURRENT);
        final int requestIdCallBack = 4;
        final PendingIntent callBackIntent = PendingIntent.getActivity(this, requestIdCallBack, getGrapeCallingIntent(json, matchedTypes, null, GrapeCallingActivity.CALL_TYPE_OUTGOING), PendingIntent.FLAG_UPDATE_CURRENT);
        final int requestIdOpenChannel = 5;
        final PendingIntent openChannelIntent = PendingIntent.getActivity(this, requestIdOpenChannel, getChannelOpenIntentFromCallNotification(json, matchedTypes), PendingIntent.FLAG_UPDATE_CURRENT);
        final int requestIdCancelNotification = 6;
        final PendingIntent cancelNotificationIntent = PendingIntent.getActivity(this, requestIdCancelNotification, getGrapeCallingIntent(json, matchedTypes, null, GrapeCallingActivity.CALL_TYPE_INCOMING), PendingIntent.FLAG_UPDATE_CURRENT);


        // A missed call first clears the ringing state. EventBus subscribers are told the call
        // finished and that ringing should end, and the ringing notification 100 is cancelled
        // before the missed-call alert is built below.
        if (matchedTypes.contains("missed_call")) {
            EventBus.getDefault().post(new EventCallFinished());
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(CALL_NOTIFICATION_TAG);
            EventBus.getDefault().post(new EventEndPhoneRinging());
        }

        // For a call rejected or joined elsewhere, the thread handling the push sleeps half a
        // second. It then removes the ringing alert, posts the stop-ringing event and returns
        // without showing anything new.
        if (matchedTypes.contains("rejected_call") || matchedTypes.contains("joined_call")) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(CALL_NOTIFICATION_TAG);
            EventBus.getDefault().post(new EventEndPhoneRinging());
            return;
        }

        // The call id from the push is stored in the shared call manager before the alert is
        // built. Rejected and joined pushes return earlier and leave it unchanged.
        GrapeCallManager.getInstance().setCallId(json.optString(CALL_ID));

        int notificationColor = getApplicationContext().getResources().getColor(R.color.primary_color);

        // Room calls are titled with the room name and other calls with the push title. Incoming
        // calls show the fixed incoming-call text, while missed calls show the push message.
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon_notification)
                .setDefaults(Notification.DEFAULT_ALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentTitle("room".equals(json.optString(CHANNEL_TYPE, "")) ? json.optString(CHANNEL_NAME, "") : json.optString(TITLE, ""))
                .setColor(notificationColor)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentText(matchedTypes.contains("incoming_call") ? getString(R.string.call_type_incoming) : json.optString(MESSAGE, ""))
                .setOngoing(false);

        if (matchedTypes.contains("incoming_call")) {

            // expiration is in epoch seconds, so it is compared with the current milliseconds
            // divided by 1000. For example, an expiration of 1700 against a current 1705 seconds
            // drops the push. A push without expiration reads as 0 and is always dropped.
            if (json.optLong(EXPIRATION) < (System.currentTimeMillis() / 1000)) {
                return;
            }

            // The system removes the alert by itself after the activity's waiting interval, so an
            // unanswered call stops ringing.
            mBuilder.setTimeoutAfter(GrapeCallingActivity.INCOMING_CALL_WAITING_INTERVAL);

            mBuilder.addAction(R.drawable.icon_phone, HtmlCompat.fromHtml("<font color=\"" + getApplicationContext().getResources().getColor(R.color.google_red) + "\">" + getString(R.string.notification_call_reject) + "</font>", HtmlCompat.FROM_HTML_MODE_LEGACY), rejectIntent);
            mBuilder.addAction(R.drawable.icon_phone, HtmlCompat.fromHtml("<font color=\"" + getApplicationContext().getResources().getColor(R.color.accent_color) + "\">" + getString(R.string.notification_call_answer) + "</font>", HtmlCompat.FROM_HTML_MODE_LEGACY), acceptIntent);
            // The full-screen intent opens GrapeCallingActivity without an auto action. The system
            // may show it directly, for example over the lock screen, instead of only as a
            // heads-up alert.
            mBuilder.setFullScreenIntent(cancelNotificationIntent, true);
            mBuilder.setVibrate(vibartionPattern);
        } else if (matchedTypes.contains("missed_call")) {
            // Call back is offered only for private conversations and starts an outgoing call.
            // Send message and a tap both open the channel. Dismissing the alert reports id 101 to
            // GCMNotificationDismissedReceiver.
            if ("pm".equals(json.optString(CHANNEL_TYPE))) {
                mBuilder.addAction(R.drawable.icon_phone, getString(R.string.notification_call_call_back), callBackIntent);
            }
            mBuilder.addAction(R.drawable.icon_phone, getString(R.string.notification_call_send_message), openChannelIntent);
            mBuilder.setContentIntent(openChannelIntent);
            mBuilder.setDeleteIntent(createOnDismissedIntent(this, CALL_MISSED_NOTIFICATION_TAG));
            mBuilder.setVibrate(null);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder.setChannelId(matchedTypes.contains("missed_call") ? CALLS_MISSED_CALLS_ID : CALLS_CHANNEL_ID);
        }
        // Sound starts cleared and defaults start as lights only. The block below adds the
        // ringtone and vibration only when the user allows them and at least 3000 ms have passed
        // since the last sound. For example, with persisted 10000, in-memory 9000 and now 12500,
        // the later 10000 wins, 2500 is under 3000, and the alert stays silent.
        mBuilder.setSound(null);
        // The switches are read where SettingsFragment writes them, the default preferences.
        boolean enableVibration = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_key_enable_vibration", true);
        boolean enableSound = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_key_enable_sound", true);
        int defaultNotification = Notification.DEFAULT_LIGHTS;
        if (enableVibration || enableSound) {
            long currentTime = System.currentTimeMillis();
            // use the more recent vibration time
            long fileVibrationTime = mSharedPreferences.getLong("LAST_VIBRATION_TIME_MS", 0);
            long sessionVibrationTime = MyFcmListenerService.getsLastVibrationTime();
            long lastVibrationTime = fileVibrationTime > sessionVibrationTime ? fileVibrationTime : sessionVibrationTime;
            // check at least three seconds has passed since last vibration
            final int NOTIFICATION_INTERVAL_IN_SECONDS = 3;
            if (currentTime - lastVibrationTime >= NOTIFICATION_INTERVAL_IN_SECONDS * 1000) {
                // update the sLastVibrationTime
                MyFcmListenerService.setsLastVibrationTime(lastVibrationTime);
                // commit writes synchronously, so the next push already sees this time even if it
                // is handled by a new process.
                mSharedPreferences.edit().putLong("LAST_VIBRATION_TIME_MS", currentTime).commit();

                if (enableSound) {
                    final String SOUND_URI = "android.resource://" + getPackageName() + "/" + R.raw.windcall;
                    mBuilder.setSound(Uri.parse(SOUND_URI));
                }
                if (enableVibration) {
                    defaultNotification |= Notification.DEFAULT_VIBRATE;
                }
            }
        }

        // This replaces the DEFAULT_ALL set on the builder above, so only lights, plus vibration
        // when allowed, remain as defaults.
        mBuilder.setDefaults(defaultNotification);

        // Ion's get blocks this thread until the avatar has downloaded. If the download fails, the
        // exception is caught and the alert is posted without a large icon.
        String authorAvatarUrl = json.optString(AUTHOR_AVATAR_URL, null);

        try {
            final Bitmap bitmap = Ion.with(this).load(authorAvatarUrl).asBitmap().get();
            mBuilder.setLargeIcon(Utils.roundBitmap(bitmap));
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mBuilder.setPriority(Notification.PRIORITY_MAX);
        }

        final Notification incomingCallNotification = mBuilder.build();
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        // On Android 8+ a channel, not the builder, supplies sound and vibration. So any call
        // channel the system does not have yet is created here: the missed-call channel with one
        // sound, and the ringing channel with another sound and the long vibration pattern. An
        // existing channel keeps its current settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (matchedTypes.contains("missed_call")) {
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(CALLS_MISSED_CALLS_ID);
                if (notificationChannel == null) {
                    notificationChannel = new NotificationChannel(CALLS_MISSED_CALLS_ID, getString(R.string.notification_channel_name_missed_calls), NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.enableVibration(true);
                    notificationChannel.setBypassDnd(false);
                    notificationChannel.setLockscreenVisibility(1);
                    notificationChannel.setShowBadge(false);
                    AudioAttributes att = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build();
                    notificationChannel.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.firebell), att);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                notificationChannel.setName(getString(R.string.notification_channel_name_missed_calls));
            } else {
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(CALLS_CHANNEL_ID);
                if (notificationChannel == null) {
                    notificationChannel = new NotificationChannel(CALLS_CHANNEL_ID, getString(R.string.notification_channel_name_calls), NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.enableVibration(true);
                    notificationChannel.setBypassDnd(false);
                    notificationChannel.setLockscreenVisibility(1);
                    notificationChannel.setShowBadge(false);
                    AudioAttributes att = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build();
                    notificationChannel.setVibrationPattern(vibartionPattern);
                    notificationChannel.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.windcall), att);

                    notificationManager.createNotificationChannel(notificationChannel);
                }
                notificationChannel.setName(getString(R.string.notification_channel_name_calls));
            }
        }

        // Cancelling first makes sure a new call alert is posted fresh rather than silently
        // updating the previous one. A missed call has its own id, the one its intents dismiss, so
        // the next ringing call does not replace it.
        int notificationId = matchedTypes.contains("missed_call") ? CALL_MISSED_NOTIFICATION_TAG : CALL_NOTIFICATION_TAG;
        notificationManager.cancel(notificationId);
        notificationManager.notify(notificationId, incomingCallNotification);
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param json JSONObject containing GCM data
     */
    private void sendNotification(JSONObject json) {
        // Without an auth token the push is ignored before anything is parsed or stored.
        String authToken = WelsaBexAPI.getInstance().getAuthToken();
        if (authToken == null) {
            return;
        }

        final SavedNotification savedNotification = SavedNotification.fromExtras(json);
        if (savedNotification == null) {
            return;
        }

        // The message is written to the local database before any filtering. It is stored even
        // when the notification is suppressed below, for example while its channel is open on
        // screen.
        final ChannelMessage channelMessage = ChannelMessage.fromSavedNotification(savedNotification);
        mMessagesDataSource.insertMessageAsync(channelMessage, "MESSAGES");

        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        if (!shouldShowNotification(savedNotification, defaultSharedPreferences, mSharedPreferences)) {
            return;
        }

        // Null means this message id is already in the conversation's history, so the redelivered
        // push ends here without a second notification. The database insert above has already run.
        PreviousGcmMessages allMessages = PreviousGcmMessages.fromSharedPreferences(mSharedPreferences, savedNotification);
        if (allMessages == null) {
            return;
        }
        allMessages.add(savedNotification);

        // The text is emoji-converted and link-rendered once here. buildNotification uses it for
        // the single-message style and the collapsed text.
        final String message = this.getModifiedMessageIfNeeded(savedNotification);
        final SpannableStringBuilder notificationMessages = MessageDisplayUtils
                .displayInlineLinks(this, EmojiParser.parseToUnicode(StringUtils.trim(message)), true);

        // buildNotification also saves the updated history, so the next push for this conversation
        // sees this one.
        final Notification notification = buildNotification(savedNotification, allMessages, message, notificationMessages,
                defaultSharedPreferences, mSharedPreferences, channelMessage.getChannelId());

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A missing private messages channel triggers createAllNotificationChannels, which deletes
        // and recreates all chat channels before posting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(PRIVATE_MESSAGES_CHANNEL_ID) == null) {
            createAllNotificationChannels(this);
        }

        // The id is organization id plus channel id; for example, 3 and 40 give 43. The same sum
        // keys the stored history, the delete intent and the reply intent. A new push for the
        // conversation therefore replaces its earlier notification.
        int notificationId = savedNotification.mOrganizationId + channelMessage.getChannelId();
        notificationManager.notify(notificationId, notification);

    }

    /**
     * Creates one chat channel without vibration, in the given group, on Android 8+. On older
     * versions it does nothing.
     */
    public static void createNotificationChannel(Context context, NotificationManager notificationManager, String channelId,
                                                 String channelName, String notificationChannelGroupId, int importance,
                                                 boolean showBadge) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.enableVibration(false);
            notificationChannel.setShowBadge(showBadge);
            notificationChannel.setGroup(notificationChannelGroupId);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    public static void createAllNotificationChannels(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Each run first deletes the five chat channels and the badges channel. It then
            // recreates the chat group and the five chat channels, so the badges channel does not
            // come back.
            notificationManager.deleteNotificationChannel(PRIVATE_MESSAGES_CHANNEL_ID);
            notificationManager.deleteNotificationChannel(MESSAGES_CHANNEL_ID);
            notificationManager.deleteNotificationChannel(ACTIVITY_MESSAGES_CHANNEL_ID);
            notificationManager.deleteNotificationChannel(GROUP_MENTION_CHANNEL_ID);
            notificationManager.deleteNotificationChannel(DIRECT_MENTION_CHANNEL_ID);
            notificationManager.deleteNotificationChannel(BADGES_CHANNEL_ID);
            notificationManager
                    .createNotificationChannelGroup(new NotificationChannelGroup(
                            NOTIFICATION_GROUP_CHAT_ID,
                            context.getString(R.string.notification_group_name_chat_messages)
                    ));

            // The activity channel uses IMPORTANCE_NONE, which the system treats as blocked.
            // Activity notifications stay hidden until the user raises the channel in system
            // settings. The other four channels use IMPORTANCE_HIGH.
            createNotificationChannel(
                    context,
                    notificationManager,
                    ACTIVITY_MESSAGES_CHANNEL_ID,
                    context.getString(R.string.notification_channel_name_activity_messages),
                    NOTIFICATION_GROUP_CHAT_ID,
                    NotificationManager.IMPORTANCE_NONE,
                    true
            );

            createNotificationChannel(
                    context,
                    notificationManager,
                    PRIVATE_MESSAGES_CHANNEL_ID,
                    context.getString(R.string.notification_channel_name_private_messages),
                    NOTIFICATION_GROUP_CHAT_ID,
                    NotificationManager.IMPORTANCE_HIGH,
                    true
            );

            createNotificationChannel(
                    context,
                    notificationManager,
                    MESSAGES_CHANNEL_ID,
                    context.getString(R.string.pref_title_all_messages),
                    NOTIFICATION_GROUP_CHAT_ID,
                    NotificationManager.IMPORTANCE_HIGH,
                    true
            );

            createNotificationChannel(
                    context,
                    notificationManager,
                    GROUP_MENTION_CHANNEL_ID,
                    context.getString(R.string.notification_channel_name_group_mentions),
                    NOTIFICATION_GROUP_CHAT_ID,
                    NotificationManager.IMPORTANCE_HIGH,
                    true
            );

            createNotificationChannel(
                    context,
                    notificationManager,
                    DIRECT_MENTION_CHANNEL_ID,
                    context.getString(R.string.notification_channel_name_direct_mentions),
                    NOTIFICATION_GROUP_CHAT_ID,
                    NotificationManager.IMPORTANCE_HIGH,
                    true
            );

        }
    }

    /**
     * On Android 8+, creates the call group and its two channels. Missed calls get one sound.
     * Ringing calls get another sound and the long vibration pattern. Both are high importance,
     * show no badge and do not bypass Do Not Disturb.
     */
    public static void createCallNotificationChannels(Context context) {

        String notificationGroupLabelChat = context.getString(R.string.notification_group_name_chat_messages);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            notificationManager.createNotificationChannelGroup(
                    new NotificationChannelGroup(NOTIFICATION_GROUP_OTHER_ID, context.getString(R.string.notification_group_name_call_notifications)));

            NotificationChannel notificationChannelMissedCalls = notificationManager.getNotificationChannel(CALLS_MISSED_CALLS_ID);
            notificationChannelMissedCalls = new NotificationChannel(CALLS_MISSED_CALLS_ID, context.getString(R.string.notification_channel_name_missed_calls), NotificationManager.IMPORTANCE_HIGH);
            notificationChannelMissedCalls.enableVibration(true);
            notificationChannelMissedCalls.setBypassDnd(false);
            notificationChannelMissedCalls.setLockscreenVisibility(1);
            notificationChannelMissedCalls.setShowBadge(false);
            AudioAttributes att = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            notificationChannelMissedCalls.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.firebell), att);
            notificationChannelMissedCalls.setGroup(NOTIFICATION_GROUP_OTHER_ID);
            notificationManager.createNotificationChannel(notificationChannelMissedCalls);

            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(CALLS_CHANNEL_ID);
            notificationChannel = new NotificationChannel(CALLS_CHANNEL_ID, context.getString(R.string.notification_channel_name_calls), NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableVibration(true);
            notificationChannel.setBypassDnd(false);
            notificationChannel.setLockscreenVisibility(1);
            notificationChannel.setShowBadge(false);
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            notificationChannel.setVibrationPattern(vibartionPattern);
            notificationChannel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.windcall), attrs);
            notificationChannel.setGroup(NOTIFICATION_GROUP_OTHER_ID);
            notificationManager.createNotificationChannel(notificationChannel);
        }

    }

    /**
     * Builds the chat notification for the newest push, collapsing the conversation's history into
     * an inbox view when it holds two or more entries. It also persists that history, so it must
     * run before the next push for the same conversation is handled.
     */
    private Notification buildNotification(SavedNotification savedNotification, PreviousGcmMessages allNotifications,
                                           String message, SpannableStringBuilder notificationMessages, SharedPreferences defaultSharedPreferences, SharedPreferences sharedPreferences, int channelId) {

        final PendingIntent pendingIntent = getPendingIntentFromSavedNotification(savedNotification, message);

        // On Android 8+ only the first matched type picks the channel. For example,
        // ["group_mention","pm"] lands in the group mention channel. An empty list or an unknown
        // first type keeps the private messages channel.
        String notificationChannelId = PRIVATE_MESSAGES_CHANNEL_ID;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && savedNotification.mMatchedTypesString != null) {
            ArrayList<String> matchedTypes = mGson.fromJson(savedNotification.mMatchedTypesString, new com.google.gson.reflect.TypeToken<ArrayList<String>>() {
            }.getType());

            if (matchedTypes.size() > 0) {
                switch (matchedTypes.get(0)) {
                    case "pm":
                        notificationChannelId = PRIVATE_MESSAGES_CHANNEL_ID;
                        break;
                    case "activity":
                        notificationChannelId = ACTIVITY_MESSAGES_CHANNEL_ID;
                        break;
                    case "mention":
                        notificationChannelId = DIRECT_MENTION_CHANNEL_ID;
                        break;
                    case "group_mention":
                        notificationChannelId = GROUP_MENTION_CHANNEL_ID;
                        break;
                    case "message":
                        notificationChannelId = MESSAGES_CHANNEL_ID;
                        break;
                }
            }
        }

        int notificationColor = getApplicationContext().getResources().getColor(R.color.primary_color);

        // Auto cancel is off, so a tap does not remove the notification. The delete intent carries
        // the organization-plus-channel id, so GCMNotificationDismissedReceiver learns which
        // conversation was dismissed.
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, notificationChannelId)
                .setSmallIcon(R.drawable.icon_notification)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setContentTitle(savedNotification.mAuthorName)
                .setContentText(notificationMessages)
                .setContentIntent(pendingIntent)
                .setAutoCancel(false)
                .setColor(notificationColor)
                .setDefaults(Notification.DEFAULT_ALL)
                .setDeleteIntent(createOnDismissedIntent(this, savedNotification.mOrganizationId + channelId));

        // The inline reply action needs Android 7+, so older versions get no action button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mBuilder.addAction(getReplyAction(this, savedNotification));
        }

        int defaultNotification = Notification.DEFAULT_LIGHTS;

        // This is the same throttle as on the call path, but it uses the chat sound. When the 3000
        // ms check fails, the notification shows with lights only.
        mBuilder.setVibrate(null);
        mBuilder.setSound(null);

        boolean enableVibration = defaultSharedPreferences.getBoolean("pref_key_enable_vibration", true);
        boolean enableSound = defaultSharedPreferences.getBoolean("pref_key_enable_sound", true);

        if (enableVibration || enableSound) {
            long currentTime = System.currentTimeMillis();
            // use the more recent vibration time
            long fileVibrationTime = sharedPreferences.getLong("LAST_VIBRATION_TIME_MS", 0);
            long sessionVibrationTime = MyFcmListenerService.getsLastVibrationTime();
            long lastVibrationTime = fileVibrationTime > sessionVibrationTime ? fileVibrationTime : sessionVibrationTime;
            // check at least three seconds has passed since last vibration
            final int NOTIFICATION_INTERVAL_IN_SECONDS = 3;
            if (currentTime - lastVibrationTime >= NOTIFICATION_INTERVAL_IN_SECONDS * 1000) {
                // update the sLastVibrationTime
                MyFcmListenerService.setsLastVibrationTime(lastVibrationTime);
                sharedPreferences.edit().putLong("LAST_VIBRATION_TIME_MS", currentTime).commit();

                if (enableSound) {
                    final String SOUND_URI = "android.resource://" + getPackageName() + "/" + R.raw.firebell;
                    mBuilder.setSound(Uri.parse(SOUND_URI));
                }
                if (enableVibration) {
                    defaultNotification |= Notification.DEFAULT_VIBRATE;
                }
            }
        }

        mBuilder.setDefaults(defaultNotification);

        String pictureUrl = savedNotification.mAuthorAvatarUrl;
        // With two or more stored pushes, the inbox style lists every stored line in arrival
        // order. Its summary shows the first push's organization name.
        if (allNotifications.size() >= 2) {
            final NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            mBuilder.setStyle(inboxStyle);
            final SavedNotification firstNotification = allNotifications.getSavedNotificationArrayList().get(0);
            inboxStyle.setSummaryText(firstNotification.mOrganizationName);
            // With one room, the title is the room name and the text is the count plus the
            // new-messages string. Author prefixes appear only when more than one author wrote,
            // and the room name is never repeated per line.
            if (allNotifications.uniqueRoomsNumber() == 1) {
                final String bigTextTitle = firstNotification.mRoomName;
                inboxStyle.setBigContentTitle(bigTextTitle);
                mBuilder.setContentTitle(bigTextTitle);
                mBuilder.setContentText(allNotifications.size() + " " + getString(R.string.new_messages));
                for (SavedNotification notification : allNotifications.getSavedNotificationArrayList()) {
                    inboxStyle.addLine(notification.toShortNotificationLine(this, false, allNotifications.uniqueAuthorsNumber() != 1));
                }
            } else {
                {
                    final String bigTextTitle = getString(R.string.app_name);
                    inboxStyle.setBigContentTitle(bigTextTitle);
                }
                {
                    final String bigTextTitle = firstNotification.mOrganizationName;
                    inboxStyle.setSummaryText(bigTextTitle);
                }
                // With several rooms, the title is the app name and the text counts messages and
                // rooms, for example "5 … 2 …". Private-message lines omit the room, and other
                // lines show "author @ room".
                mBuilder.setContentTitle(getString(R.string.app_name));
                mBuilder.setContentText(allNotifications.size() + " " + getString(R.string.new_messages_in) + " " + allNotifications.uniqueRoomsNumber() + " " + getString(R.string.conversations));
                for (SavedNotification notification : allNotifications.getSavedNotificationArrayList()) {
                    if (notification.mRoomType.equals("pm")) {
                        inboxStyle.addLine(notification.toShortNotificationLine(this, false, true));
                    } else {
                        inboxStyle.addLine(notification.toShortNotificationLine(this, true, true));
                    }
                }
            }
            // A single author in the history shows that author's avatar. Several authors show the
            // organization logo instead.
            if (allNotifications.uniqueAuthorsNumber() == 1) {
                pictureUrl = firstNotification.mAuthorAvatarUrl;
            } else {
                pictureUrl = firstNotification.mOrganizationLogoUrl;
            }
        } else {
            // A lone push uses the big text style, so the full message can be expanded.
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationMessages));
        }

        // Ion's get blocks until the picture has loaded. On failure no large icon is set and the
        // notification is still built.
        Bitmap pictureBitmap = null;
        try {
            pictureBitmap = Ion.with(this).load(pictureUrl).asBitmap().get();
            pictureBitmap = Utils.roundBitmap(pictureBitmap);
            mBuilder.setLargeIcon(pictureBitmap);
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }

        // The history, now including this push, is saved with apply, which writes asynchronously.
        // fromSharedPreferences reads the same key on the next push.
        final String notificationsJson = mGson.toJson(allNotifications, PreviousGcmMessages.class);
        sharedPreferences.edit()
                .putString(getSharedPreferencesKeyForOrganizationId(savedNotification.mOrganizationId + savedNotification.mChannelId), notificationsJson)
                .apply();

        mBuilder.setPriority(Notification.PRIORITY_HIGH);

        return mBuilder.build();
    }

    /**
     * Builds the inline Reply action: a broadcast to ReplyBroadcastReceiver carrying the
     * organization and channel ids. The request code is organization plus channel, so each
     * conversation keeps its own PendingIntent and FLAG_UPDATE_CURRENT refreshes its extras. The
     * typed text comes back under REPLY_RESULT_KEY, and system-generated replies are allowed.
     */
    private NotificationCompat.Action getReplyAction(Context context, SavedNotification savedNotification) {
        final Intent replyBroadCastIntent = new Intent(context, ReplyBroadcastReceiver.class);
        replyBroadCastIntent.setAction(REPLY_ACTION);
        replyBroadCastIntent.putExtra("organizationId", savedNotification.mOrganizationId);
        replyBroadCastIntent.putExtra("channelId", savedNotification.mChannelId);

        final PendingIntent replyPendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                savedNotification.mOrganizationId + savedNotification.mChannelId, replyBroadCastIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final RemoteInput remoteInput = new RemoteInput.Builder(REPLY_RESULT_KEY)
                .setLabel("Reply")
                .build();

        return new NotificationCompat.Action.Builder(R.drawable.icon_message_reply,
                "Reply", replyPendingIntent)
                .addRemoteInput(remoteInput)
                .setAllowGeneratedReplies(true)
                .build();
    }

    /**
     * Empty text with attachments becomes a placeholder chosen by the first attachment only: a
     * thumbnail URL means image, anything else means file. Non-empty text, or no attachments,
     * returns the message unchanged.
     */
    private String getModifiedMessageIfNeeded(SavedNotification savedNotification) {
        String message = savedNotification.mMessage;
        if (message.isEmpty() && savedNotification.mAttachments != null && savedNotification.mAttachments.size() > 0) {
            if (savedNotification.mAttachments.get(0).thumbnailUrl != null) {
                message = getString(R.string.uploaded_image);
            } else {
                message = getString(R.string.uploaded_file);
            }
        }
        return message;
    }

    /**
     * Builds the tap intent that opens ChannelActivity on the conversation, with the
     * organization-plus-channel sum as the notification id to clear. The ever-growing request code
     * keeps each notification's tap intent separate. CLEAR_TOP reuses an open ChannelActivity
     * instead of stacking another one.
     */
    private PendingIntent getPendingIntentFromSavedNotification(SavedNotification savedNotification, String message) {
        Intent intent = new Intent(this, ChannelActivity.class);
        intent.putExtra(TITLE, savedNotification.mAuthorName);
        intent.putExtra(MESSAGE, message);
        intent.putExtra(AUTHOR_ID, savedNotification.mAuthorId);
        intent.putExtra(ChannelActivity.CHANNEL_ID, savedNotification.mChannelId);
        intent.putExtra(MESSAGE_ID, savedNotification.mMessageId);
        intent.putExtra(ORGANIZATION_ID, savedNotification.mOrganizationId);
        intent.putExtra(NOTIFICATION_ID, savedNotification.mOrganizationId + savedNotification.mChannelId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(this, sUniqueRequestCode++,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * sharedPreferences holds the user's switches (default preferences); sharedPreferences1 holds
     * the current user. These checks run in order, and any of them hides the notification: the
     * channel is open on screen, no user id is stored (reported), the message is the user's own,
     * the user JSON is missing or unparsable, or the user is not in the organization (reported).
     * On Android 8+ the type check moves to shouldShowNotificationOreoAbove and the switches are
     * not read.
     */
    private boolean shouldShowNotification(SavedNotification savedNotification, SharedPreferences sharedPreferences, SharedPreferences sharedPreferences1) {

        // If channel is currently visible, we won't show notifications
        if (isCurrentChannelCurrentlyVisible(savedNotification.mChannelId)) {
            return false;
        }

        boolean pmNotificationsEnabled = true;
        boolean chatNotificationsEnabled = true;
        boolean mentionNotificationsEnabled = true;
        boolean directMentionNotificationsEnabled = true;
        boolean activityNotificationsEnabled = true;

        final int currentUserId = sharedPreferences1.getInt("CURRENT_USER_ID", -1);

        if (currentUserId == -1) {
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Big warning - In MyGCMListenerService, currentUserId is -1 and USER_JSON is null too! This should never happen"));
            return false;
        }

        if (currentUserId == savedNotification.mAuthorId) {
            return false;
        }

        final String currentUserJson = sharedPreferences1.getString("CURRENT_USER_JSON", null);
        if (currentUserJson == null) {
            return false;
        }

        // The stored user is rebuilt with the shared Gson, and its organizations map is searched
        // for the push's organization id.
        final User currentUser = mGson.fromJson(currentUserJson, User.class);
        if (currentUser == null) {
            return false;
        }

        // Makes sure we only receive notifications for organization associated with the user
        final Organization organization = currentUser.getOrganizationsSparseArray().get(savedNotification.mOrganizationId);

        if (organization == null) {
            final RuntimeException runtimeException = new RuntimeException("Big warning - In MyGCMListenerService, we got a notification for an organization this user is not part of.");
            FirebaseCrashlytics.getInstance().recordException(runtimeException);
            runtimeException.printStackTrace();
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return shouldShowNotificationOreoAbove(savedNotification);

        }

        // Below Android 8 the switches decide. With all messages on, everything shows. Otherwise
        // private messages, room mentions and direct mentions default to on and activity defaults
        // to off. The message type is not matched in this branch, so plain room messages show only
        // when all messages is on.
        chatNotificationsEnabled = sharedPreferences.getBoolean("pref_key_all_messages", false);
        activityNotificationsEnabled = sharedPreferences.getBoolean("pref_key_activity_messages", false);
        pmNotificationsEnabled = sharedPreferences.getBoolean("pref_key_private_messages", true);
        mentionNotificationsEnabled = sharedPreferences.getBoolean("pref_key_room_mentions", true);
        directMentionNotificationsEnabled = sharedPreferences.getBoolean("pref_key_direct_mentions", true);

        if (chatNotificationsEnabled) {
            return true;
        }

        // Without matched types only the room type counts. A private-message room needs the
        // private switch, and an activity room needs the activity switch.
        if (savedNotification.mMatchedTypesString == null) {
            // matchTypes string is not defined so the room type is used
            return ((savedNotification.mRoomType.equals(RoomType.PRIVATE_MESSAGE) && pmNotificationsEnabled)
                    ||
                    savedNotification.mRoomType.equals("activity") && activityNotificationsEnabled);

        } else {
            ArrayList<String> matchedTypes = mGson.fromJson(savedNotification.mMatchedTypesString, new com.google.gson.reflect.TypeToken<ArrayList<String>>() {
            }.getType());
            // Check if message type is checked in settings, then just return true
            for (String type : matchedTypes) {
                CLog.i(TAG, "matchedType : " + type);
                if ((type.equals("pm") && pmNotificationsEnabled)
                        || (type.equals("activity") && activityNotificationsEnabled)
                        || (type.equals("mention") && directMentionNotificationsEnabled)
                        || (type.equals("group_mention") && mentionNotificationsEnabled))
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns true when any matched type is one of the five chat types that have a channel,
     * whatever the switches say. For example, ["badge"] alone returns false. Without matched
     * types, only private or activity room types pass.
     */
    private boolean shouldShowNotificationOreoAbove(SavedNotification savedNotification) {
        if (savedNotification.mMatchedTypesString != null) {
            ArrayList<String> matchedTypes = mGson.fromJson(savedNotification.mMatchedTypesString, new com.google.gson.reflect.TypeToken<ArrayList<String>>() {
            }.getType());
            for (String type : matchedTypes) {
                CLog.i(TAG, "matchedType : " + type);
                if (type.equals("pm")
                        || type.equals("activity")
                        || type.equals("mention")
                        || type.equals("group_mention")
                        || type.equals("message"))
                    return true;
            }
            return false;
        } else {
            // matchTypes string is not defined so the room type is used
            return (savedNotification.mRoomType.equals(RoomType.PRIVATE_MESSAGE) || savedNotification.mRoomType.equals("activity"));
        }
    }

    // Whether the given channel is currently open on screen
    private boolean isCurrentChannelCurrentlyVisible(int currentChannelId) {
        // Both checks are needed. The session's current channel can match while ChannelActivity is
        // not visible, and then the notification still shows.
        if (WelsaBexApp.isChannelActivityVisible()) {
            final Channel currentChannel = WelsaBexAPI.getInstance().getSessionContext().getCurrentChannel();
            if (currentChannel != null && currentChannel.getId() == currentChannelId) {
                return true;
            }
        }
        return false;
    }

    /**
     * The id doubles as the request code, so each notification id gets its own broadcast
     * PendingIntent. With flags 0, an existing PendingIntent for that code keeps its original
     * extras; these match anyway, because the only extra is the same id.
     */
    private PendingIntent createOnDismissedIntent(Context context, int CallId) {

        Intent intent = new Intent(context, GCMNotificationDismissedReceiver.class);
        intent.putExtra("DISMISSED_NOTIFICATION_ID", CallId);

        return PendingIntent.getBroadcast(
                context.getApplicationContext(),
                CallId,
                intent,
                0);
    }


    /**
     * The argument is the organization-plus-channel sum, not just an organization id. For example,
     * 3 and 40 give PREVIOUS_GCM_MESSAGES_43_v3.
     */
    public static String getSharedPreferencesKeyForOrganizationId(int organizationId) {
        return "PREVIOUS_GCM_MESSAGES_" + organizationId + "_v3";
    }

}
