/*
 * Models one channel message, filled by Gson from server JSON through the @SerializedName fields,
 * and also built locally as a placeholder before a post reaches the server. The
 * createChannelMessage overloads take the author, channel, organization and times from the current
 * session or from their arguments, and leave the server id null. fromSavedNotification instead
 * maps a saved push notification. Author and actor are kept as raw JsonObjects, and the
 * getAuthor... and getActorAvatarUrl helpers read values out of them, returning null for absent or
 * JSON-null keys. followsPreviousMessage combines author type, author id and times to decide
 * whether two adjacent messages are grouped.
 */
package com.welsabex.android.channels.messages.models;

import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.gcm.MyFcmListenerService;
import com.welsabex.android.utils.MessageDisplayUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class ChannelMessage {
    /**
     * The number of minutes between two consecutive messages from the same user
     * that these messages will be grouped if they were posted
     */
    private static final int GROUP_MESSAGES_TIME_FRAME = 3;

    /**
     * Server-assigned id, left null on placeholders from createChannelMessage. Link-preview
     * entries carry the marker "linkAttachmentId" inside it; see isLinkPreviewMessage.
     */
    @Expose
    @SerializedName("id")
    private String mMessageId;

    /**
     * Random id set by the create factories through MessageDisplayUtils; it is the only id a
     * placeholder has until mMessageId is filled.
     */
    @Expose
    @SerializedName("clientside_id")
    private String mClientSideMessageId;

    @Expose
    @SerializedName("text")
    private String mMessageText;

    @Expose
    @SerializedName("plain_text")
    private String mPlainText;

    @Expose
    @SerializedName("title")
    private String mTitle;

    /**
     * Raw author object whose keys are the AuthorAttributes constants; each getAuthor... helper
     * checks a missing or JSON-null key itself.
     */
    @Expose
    @SerializedName("author")
    private JsonObject mAuthor;

    /**
     * getActorAvatarUrl expects the shape {"image": {"url": ...}}; a missing level at any depth
     * yields a null avatar.
     */
    @Expose
    @SerializedName("actor")
    private JsonObject mActor;

    @Expose
    @SerializedName("channel")
    private int mChannelId;

    @Expose
    @SerializedName("organization")
    private int mOrganizationId;

    @Expose
    @SerializedName("link_attachments")
    private List<LinkAttachment> mLinkAttachments;

    @Expose
    @SerializedName("attachments")
    private ArrayList<Attachment> mAttachments;

    /**
     * Parsed by followsPreviousMessage; placeholders set it equal to mUserTime.
     */
    @Expose
    @SerializedName("time")
    private String mTime;

    @Expose
    @SerializedName("user_time")
    private String mUserTime;

    @Expose
    @SerializedName("truncated")
    private boolean mTruncated;

    /**
     * Any non-null value, even an empty string, makes isDeleted return true.
     */
    @Expose
    @SerializedName("deleted")
    private String mDeletedTimeString;

    @Expose
    @SerializedName("tag")
    private String mMessageTag;

    /**
     * Flattened to newline-separated text by getObjectsValuesAsMessage.
     */
    @Expose
    @SerializedName("objects")
    private JsonArray mObjects;

    @Expose
    @SerializedName("action")
    private String mActionText;

    @Expose
    @SerializedName("doc_type")
    private String mDocType;

    /**
     * Filled only by deserialization, since there is no setter, so placeholders and
     * notification-built messages return null from getPermissions.
     */
    @Expose
    @SerializedName("permissions")
    private ChannelMessagePermissions mPermissions;

    // This information is never set from the server, but instead when the message is to be posted from the client
    private FileInfo mFileInfoOfFileToBeUploaded;

    private int mUploadProgress;

    // This field is added just for convenience to have this information available when displaying the message.
    private MessagePlacement mMessagePlacement = MessagePlacement.SINGLE;

    /**
     * Factory method for creating dummy ChannelMessage to be added to the list of messages in RecyclerView in order to
     * be propagated to UI (even though the message has not been posted to the server).
     */
    public static ChannelMessage createChannelMessage(String messageText, String userTime) {
        // Channel, user and organization all come from the API singleton's session, so this
        // overload expects each of them to be present; the current user is fetched twice, once for
        // the id and once for the name.
        String clientSideMessageId = MessageDisplayUtils.getRandomClientSideMessageId();
        int currentChannelId       = WelsaBexAPI.getInstance().getSessionContext().getCurrentChannel().getId();
        int currentUserId          = WelsaBexAPI.getInstance().getCurrentUser(true).getId();
        String currentUserName     = WelsaBexAPI.getInstance().getCurrentUser(true).getDisplayName();

        int currentOrganizationId  = WelsaBexAPI.getInstance().getCurrentOrganization().getId();

        ChannelMessage channelMessage = new ChannelMessage();
        channelMessage.setClientSideMessageId(clientSideMessageId);
        channelMessage.setMessageText(messageText);

        // The author JSON uses the server's AuthorAttributes keys and is typed as a user, so
        // isUserMessage and followsPreviousMessage treat the placeholder like a server-sent user
        // message.
        JsonObject author = new JsonObject();
        author.addProperty(ChannelMessage.AuthorAttributes.ID, currentUserId);
        author.addProperty(ChannelMessage.AuthorAttributes.TYPE, ChannelMessage.AUTHOR_TYPE_USER);
        author.addProperty(ChannelMessage.AuthorAttributes.DISPLAY_NAME, currentUserName);
        channelMessage.setAuthor(author);

        channelMessage.setChannelId(currentChannelId);
        channelMessage.setOrganizationId(currentOrganizationId);

        channelMessage.setUserTime(userTime);
        channelMessage.setTime(userTime); // Server time would be same as user time when posting a message.

        return channelMessage;
    }

    /**
     * This factory method creates a dummy ChannelMessage that is linked with
     * a channel in a different organization than the currently active one.
     */
    public static ChannelMessage createChannelMessage(String messageText, String userTime, int channelId, int channelOrgId) {
        // Unlike the first overload, channel and organization come from the arguments, so only the
        // current user is read from the session.
        String clientSideMessageId = MessageDisplayUtils.getRandomClientSideMessageId();
        int currentUserId = WelsaBexAPI.getInstance().getCurrentUser(true).getId();
        String currentUserName = WelsaBexAPI.getInstance().getCurrentUser(true).getDisplayName();

        ChannelMessage channelMessage = new ChannelMessage();
        channelMessage.setClientSideMessageId(clientSideMessageId);
        channelMessage.setMessageText(messageText);

        JsonObject author = new JsonObject();
        author.addProperty(ChannelMessage.AuthorAttributes.ID, currentUserId);
        author.addProperty(ChannelMessage.AuthorAttributes.TYPE, ChannelMessage.AUTHOR_TYPE_USER);
        author.addProperty(ChannelMessage.AuthorAttributes.DISPLAY_NAME, currentUserName);
        channelMessage.setAuthor(author);

        channelMessage.setChannelId(channelId);
        channelMessage.setOrganizationId(channelOrgId);

        channelMessage.setUserTime(userTime);
        // As in the other factories, time mirrors user time, which gives followsPreviousMessage a
        // value to parse.
        channelMessage.setTime(userTime);

        return channelMessage;
    }

    /**
     * Creates a dummy ChannelMessage object with an attachment data inside it. This is to be sent the image upload to
     * server.
     */
    public static ChannelMessage createChannelMessage(FileInfo fileToBeUploaded, String userTime) {
        String clientSideMessageId = MessageDisplayUtils.getRandomClientSideMessageId();
        int currentChannelId       = WelsaBexAPI.getInstance().getSessionContext().getCurrentChannel().getId();
        int currentUserId          = WelsaBexAPI.getInstance().getCurrentUser(true).getId();
        String currentUserName     = WelsaBexAPI.getInstance().getCurrentUser(true).getDisplayName();
        int currentOrganizationId  = WelsaBexAPI.getInstance().getCurrentOrganization().getId();

        // Text stays null here; the pending file travels in mFileInfoOfFileToBeUploaded instead,
        // and upload progress starts at 0.
        ChannelMessage channelMessage = new ChannelMessage();
        channelMessage.setClientSideMessageId(clientSideMessageId);
        channelMessage.setMessageText(null); // This message will be used only to send the attachment (image) file.

        channelMessage.setFileInfoOfFileToBeUploaded(fileToBeUploaded); // This information is for UI presentation.

        JsonObject author = new JsonObject();
        author.addProperty(ChannelMessage.AuthorAttributes.ID, currentUserId);
        author.addProperty(ChannelMessage.AuthorAttributes.TYPE, ChannelMessage.AUTHOR_TYPE_USER);
        author.addProperty(ChannelMessage.AuthorAttributes.DISPLAY_NAME, currentUserName);
        channelMessage.setAuthor(author);

        channelMessage.setChannelId(currentChannelId);
        channelMessage.setOrganizationId(currentOrganizationId);

        channelMessage.setUserTime(userTime);
        channelMessage.setTime(userTime); // Server time would be same as user time when posting a message.

        return channelMessage;
    }

    /**
     * Method to convert a Notification object into ChannelMessage which can be used in message list when displaying
     * messages in channel.
     */
    public static ChannelMessage fromSavedNotification(MyFcmListenerService.SavedNotification notification) {
        // Only the fields a saved notification carries are filled; user time, plain text, doc
        // type, tag, actor and permissions stay unset.
        ChannelMessage channelMessage = new ChannelMessage();

        // Map all the similar fields.
        channelMessage.setMessageId(notification.mMessageId);
        channelMessage.setMessageText(notification.mMessage);

        // Unlike the create factories, this author also carries the avatar, and its type is
        // derived from the room type below.
        JsonObject authorObject = new JsonObject();
        authorObject.addProperty(AuthorAttributes.ID, notification.mAuthorId);
        authorObject.addProperty(AuthorAttributes.AVATARURL, notification.mAuthorAvatarUrl);
        authorObject.addProperty(AuthorAttributes.DISPLAY_NAME, notification.mAuthorName);
        // A room type of "activity" makes the author a service, so isServiceMessage is true and
        // the message is never grouped; any other room type gives a user. mRoomType must be
        // non-null, because equals is called on it.
        authorObject.addProperty(AuthorAttributes.TYPE,
                notification.mRoomType.equals("activity")
                    ? ChannelMessage.AUTHOR_TYPE_SERVICE : ChannelMessage.AUTHOR_TYPE_USER);

        channelMessage.setAuthor(authorObject);
        channelMessage.setChannelId(notification.mChannelId);
        channelMessage.setOrganizationId(notification.mOrganizationId);

        // Only server time is set, so getUserTime returns null for these messages.
        channelMessage.setTime(notification.mTime);

        channelMessage.setTitle(notification.mAuthorName);

        // Attachment fields mapping
        channelMessage.setTruncated(notification.mTruncated);
        channelMessage.setLinkAttachments(notification.mLinkAttachments);
        channelMessage.setAttachments(notification.mAttachments);

        channelMessage.setClientSideMessageId(notification.mClientSideMessageId);

        return channelMessage;
    }

    /**
     * Keys of the author JSON object. getAuthorDisplayName reads both DISPLAY_NAME and
     * DISPLAYNAME, while the factories write only DISPLAY_NAME.
     */
    public static final class AuthorAttributes {
        public static final String ID          = "id";
        public static final String TYPE        = "type";
        public static final String FIRSTNAME   = "first_name";
        public static final String DISPLAYNAME = "displayName";
        public static final String DISPLAY_NAME = "display_name";
        public static final String USERNAME    = "username";
        public static final String AVATARURL   = "avatar";
        public static final String AUTHOR_ICON = "icon";
    }

    /**
     * Keys read from each element of mObjects. getObjectsValuesAsMessage emits them in the order
     * description, title, name, url, type, not in declaration order.
     */
    public static final class ObjectAttributes {
        public static final String OBJECTS_TITLE       = "title";
        public static final String OBJECTS_URL         = "url";
        public static final String OBJECTS_DESCRIPTION = "description";
        public static final String OBJECTS_TYPE        = "type";
        public static final String OBJECTS_NAME        = "name";
    }

    /**
     * Path to the actor's avatar: ACTOR_IMAGE names the nested object and ACTOR_IMAGE_URL the key
     * inside it.
     */
    public static final class ActorAttributes {
        public static final String ACTOR_IMAGE     = "image";
        public static final String ACTOR_IMAGE_URL = "url";
    }

    /**
     * Values of the author "type" key. They are private, so outside code classifies a message
     * through isUserMessage and isServiceMessage.
     */
    private static final String AUTHOR_TYPE_USER    = "user";
    private static final String AUTHOR_TYPE_SERVICE = "service";

    /**
     * Values of mDocType; DOC_TYPE_SYSTEM drives addSpacingForSystemMessageIcon.
     */
    public static final String DOC_TYPE_MESSAGE = "message";
    public static final String DOC_TYPE_SYSTEM = "system";

    public static final String SERVICE_AVATAR_URL_BASE = "https://cdn.example/static/images/service-icons/";
    public static final String SERVICE_AVATAR_SIZE     = "128";
    public static final String SERVICE_AVATAR_TYPE     = "png";

    public static final String SYSTEM_MSG_TAG_MISSED_CALL   = "missed_call";
    public static final String SYSTEM_MSG_TAG_REJECTED_CALL = "rejected_call";
    public static final String SYSTEM_MSG_TAG_FINISHED      = "finished";
    public static final String SYSTEM_MSG_TAG_ANSWERED_CALL = "answered_call";
    public static final String SYSTEM_MSG_TAG_CALLING       = "calling";
    public static final String SYSTEM_MSG_TAG_HUNG_UP       = "hung_up";

    public String getMessageId() {
        return mMessageId;
    }

    public void setMessageId(String messageId) {
        mMessageId = messageId;
    }

    public String getClientSideMessageId() {
        return mClientSideMessageId;
    }

    public void setClientSideMessageId(String clientSideMessageId) {
        mClientSideMessageId = clientSideMessageId;
    }

    public String getMessageText() {
        return mMessageText;
    }

    public void setMessageText(String messageText) {
        this.mMessageText = messageText;
    }

    public String getPlainText() {
        return mPlainText;
    }

    public void setPlainText(String plainText) {
        mPlainText = plainText;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Null-safe at every level: a missing author, a missing id key or a JSON-null id all give
     * null. getAsInt throws if the id is a non-numeric string.
     */
    public Integer getAuthorIdAsInteger() {
        if (getAuthor() == null || getAuthor().get(AuthorAttributes.ID) == null || getAuthor().get(AuthorAttributes.ID).isJsonNull()) {
            return null;
        }

        return getAuthor().get(AuthorAttributes.ID).getAsInt();
    }

    /**
     * Expects a non-null author, since only the id key is checked. A numeric id comes back in
     * string form, so 42 becomes "42".
     */
    public String getAuthorIdAsString() {
        if (getAuthor().get(AuthorAttributes.ID) == null || getAuthor().get(AuthorAttributes.ID).isJsonNull()) {
            return null;
        }

        return getAuthor().get(AuthorAttributes.ID).getAsString();
    }

    /**
     * Follows the same pattern as getAuthorIdAsString: it assumes an author object is present and
     * returns null when "icon" is missing or JSON null.
     */
    public String getAuthorIconAsString() {
        if (getAuthor().get(AuthorAttributes.AUTHOR_ICON) == null || getAuthor().get(AuthorAttributes.AUTHOR_ICON).isJsonNull()) {
            return null;
        }

        return getAuthor().get(AuthorAttributes.AUTHOR_ICON).getAsString();
    }

    public String getAuthorUsername() {
        if (getAuthor().get(AuthorAttributes.USERNAME) == null || getAuthor().get(AuthorAttributes.USERNAME).isJsonNull()) {
            return null;
        }

        return getAuthor().get(AuthorAttributes.USERNAME).getAsString();
    }

    /**
     * Unlike the other author getters, this one checks the author itself for null. A message
     * without an author therefore returns null, which isUserMessage counts as a user message.
     */
    public String getAuthorType() {
        if (getAuthor() == null) {
            return null;
        }

        if (getAuthor().get(AuthorAttributes.TYPE) == null || getAuthor().get(AuthorAttributes.TYPE).isJsonNull()) {
            return null;
        }

        return getAuthor().get(AuthorAttributes.TYPE).getAsString();
    }

    /**
     * Prefers the underscore key "display_name" and falls back to "displayName". For example,
     * {"displayName":"Ann"} gives "Ann", and when both keys are present the underscore value wins.
     * Expects a non-null author.
     */
    public String getAuthorDisplayName() {
        JsonElement nameWithUnderscore = getAuthor().get(AuthorAttributes.DISPLAY_NAME);
        JsonElement nameWithCapitalAndCamelCase = getAuthor().get(AuthorAttributes.DISPLAYNAME);
        boolean nameWithUnderscoreIsAbsent = nameWithUnderscore == null || nameWithUnderscore.isJsonNull();
        boolean nameWithCapitalAndCamelCaseIsAbsent = nameWithCapitalAndCamelCase == null || nameWithCapitalAndCamelCase.isJsonNull();

        if (nameWithUnderscoreIsAbsent && nameWithCapitalAndCamelCaseIsAbsent) {
            return null;
        }

        if (nameWithUnderscoreIsAbsent) {
            return nameWithCapitalAndCamelCase.getAsString();
        } else {
            return nameWithUnderscore.getAsString();
        }

    }

    public String getAuthorFirstName() {
        if (getAuthor().get(AuthorAttributes.FIRSTNAME) == null || getAuthor().get(AuthorAttributes.FIRSTNAME).isJsonNull()) {
            return null;
        }

        return getAuthor().get(AuthorAttributes.FIRSTNAME).getAsString();
    }

    public String getAuthorAvatarUrl() {
        if (getAuthor().get(AuthorAttributes.AVATARURL) == null || getAuthor().get(AuthorAttributes.AVATARURL).isJsonNull()) {
            return null;
        }

        return getAuthor().get(AuthorAttributes.AVATARURL).getAsString();
    }

    /**
     * Walks actor, then actor.image, then image.url, and returns null as soon as a level is absent
     * or JSON null. The image value must be a JSON object, because getAsJsonObject throws
     * otherwise.
     */
    public String getActorAvatarUrl() {

        String actorAvatarUrl = null;
        if (getActor() == null || getActor().isJsonNull()) {
            return actorAvatarUrl;
        }

        JsonObject actorImageJsonObject = null;
        if (getActor().get(ActorAttributes.ACTOR_IMAGE) != null && !getActor().get(ActorAttributes.ACTOR_IMAGE).isJsonNull()) {
            actorImageJsonObject = getActor().get(ActorAttributes.ACTOR_IMAGE).getAsJsonObject();
        }

        if (actorImageJsonObject == null || actorImageJsonObject.isJsonNull()) {
            return actorAvatarUrl;
        }

        if (actorImageJsonObject.get(ActorAttributes.ACTOR_IMAGE_URL) == null ||
                actorImageJsonObject.get(ActorAttributes.ACTOR_IMAGE_URL).isJsonNull()) {
            return actorAvatarUrl;
        }

        return actorImageJsonObject.get(ActorAttributes.ACTOR_IMAGE_URL).getAsString();
    }

    public JsonObject getAuthor() {
        return mAuthor;
    }

    public void setAuthor(JsonObject author) {
        mAuthor = author;
    }

    public JsonObject getActor() {
        return mActor;
    }

    public JsonArray getObjects() { return mObjects; }

    /**
     * Concatenates the fields of every non-null element; each present value is followed by a
     * newline and absent ones are skipped. For [{"title":"Q3","url":"u"}] the result is "Q3\nu\n".
     * Each element must be a JSON object.
     */
    public String getObjectsValuesAsMessage () {
        String values = null;
        if (getObjects() == null) {
            return values;
        }

        values = new String();
        for (int i = 0; i < getObjects().size(); i++) {
            if (getObjects().get(i) != null && !getObjects().get(i).isJsonNull()) {
                JsonObject selectedObject = getObjects().get(i).getAsJsonObject();
                values = values + getStringValue(selectedObject, ObjectAttributes.OBJECTS_DESCRIPTION)
                               + getStringValue(selectedObject, ObjectAttributes.OBJECTS_TITLE)
                               + getStringValue(selectedObject, ObjectAttributes.OBJECTS_NAME)
                               + getStringValue(selectedObject, ObjectAttributes.OBJECTS_URL)
                               + getStringValue(selectedObject, ObjectAttributes.OBJECTS_TYPE);
            }
        }
        // An empty result becomes null, matching the null returned when there are no objects, so
        // an empty array or elements with none of the keys also give null.
        return values.length() > 0 ? values : null;
    }

    /**
     * Returns the value plus a newline, or an empty string when the key is absent or JSON null, so
     * the caller can concatenate without further checks.
     */
    private String getStringValue(JsonObject jsonObject, String key) {
        if (jsonObject.get(key) != null && !jsonObject.get(key).isJsonNull()) {
            return jsonObject.get(key).getAsString() + "\n";
        }
        return "";
    }

    public void setActor(JsonObject actor) {
        mActor = actor;
    }

    public int getChannelId() {
        return mChannelId;
    }

    public void setChannelId(int channelId) {
        mChannelId = channelId;
    }

    public int getOrganizationId() {
        return mOrganizationId;
    }

    public void setOrganizationId(int organizationId) {
        mOrganizationId = organizationId;
    }

    public String getTime() {
        return mTime;
    }

    public void setTime(String time) {
        mTime = time;
    }

    public String getUserTime() {
        return mUserTime;
    }

    public void setUserTime(String userTime) {
        mUserTime = userTime;
    }

    public ArrayList<Attachment> getAttachments() {
        return mAttachments;
    }

    public void setAttachments(ArrayList<Attachment> attachments) {
        mAttachments = attachments;
    }

    public List<LinkAttachment> getLinkAttachments() {
        return mLinkAttachments;
    }

    public void setLinkAttachments(List<LinkAttachment> linkAttachments) {
        mLinkAttachments = linkAttachments;
    }

    public MessagePlacement getMessagePlacement() {
        return mMessagePlacement;
    }

    public void setMessagePlacement(MessagePlacement messagePlacement) {
        mMessagePlacement = messagePlacement;
    }

    public void setTruncated(boolean truncated) {
        mTruncated = truncated;
    }

    public boolean isTruncated() {
        return mTruncated;
    }

    public String getDeletedTimeString() {
        return mDeletedTimeString;
    }

    public void setDeletedTimeString(String deletedTimeString) {
        mDeletedTimeString = deletedTimeString;
    }

    public String getMessageTag() {
        return mMessageTag;
    }

    public void setMessageTag(String messageTag) {
        mMessageTag = messageTag;
    }

    public String getDocType() {
        return mDocType;
    }

    public void setDocType(String docType) {
        mDocType = docType;
    }

    public String getActionText() {
        return mActionText;
    }

    public void setActionText(String actionText) {
        mActionText = actionText;
    }

    public void setFileInfoOfFileToBeUploaded(FileInfo fileInfoOfFileToBeUploaded) {
        mFileInfoOfFileToBeUploaded = fileInfoOfFileToBeUploaded;
    }

    public FileInfo getFileInfoOfFileToBeUploaded() {
        return mFileInfoOfFileToBeUploaded;
    }

    public void setUploadProgress(int uploadProgress) {
        mUploadProgress = uploadProgress;
    }

    public int getUploadProgress() {
        return mUploadProgress;
    }

    /**
     * Decides whether this message continues message, the one shown before it; message must be
     * non-null. The checks run in order: unparseable time, non-user type, different or missing
     * author id, different day, then the minute gap.
     */
    public boolean followsPreviousMessage(ChannelMessage message) {
        DateTime thisTime    = MessageDisplayUtils.parseDateTime(getTime());
        DateTime messageTime = MessageDisplayUtils.parseDateTime(message.getTime());

        if (thisTime == null || messageTime == null) {
            // Message time is NULL or empty string. This situation should not happen.
            // If this situation actually does happen - send the error to Crashlytics.
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Error in message data. time == null or empty string."));
            // Unparseable times group the pair rather than split it.
            return true;
        }

        if (!isUserMessage() || !message.isUserMessage()) {
            return false;   // Non-user messages are not grouped with other messages
        }

        // A null author id on this message never groups, and equals also rejects a null id on the
        // other message.
        if (getAuthorIdAsInteger() == null || !getAuthorIdAsInteger().equals(message.getAuthorIdAsInteger())) {
            return false;   // These messages do not belong to same author
        }

        // Compared by day of year, so the minute-of-day subtraction below only runs for messages
        // on the same day number.
        if (thisTime.getDayOfYear() != messageTime.getDayOfYear()) {
            return false;   // Messages posted on different days
        }

        // Minute of day is hours*60+minutes. For 10:04 after 10:01 the gap is 604-601 = 3, which
        // still groups because the test is strictly greater than 3; 10:05 gives 4 and splits.
        int minutes = thisTime.getMinuteOfDay() - messageTime.getMinuteOfDay(); // Number of minutes between the previous message and this one
        if (minutes > GROUP_MESSAGES_TIME_FRAME) {
            return false;   // There is a longer gap between these two messages
        }

        return true;
    }

    /**
     * A missing type, or a missing author, counts as a user message; otherwise only the exact
     * value "user" qualifies.
     */
    public boolean isUserMessage() {
        return getAuthorType() == null || getAuthorType().equals(AUTHOR_TYPE_USER);
    }

    /**
     * Requires the explicit "service" type, so a message whose type is some other value is neither
     * user nor service.
     */
    public boolean isServiceMessage() {
        return getAuthorType() != null && getAuthorType().equals(AUTHOR_TYPE_SERVICE);
    }

    public boolean isDeleted() {
        return getDeletedTimeString() != null;
    }

    /**
     * A present but empty list counts as having no attachments.
     */
    public boolean hasAttachments() {
        return getAttachments() != null && getAttachments().size() > 0;
    }

    public boolean hasLinkAttachments() {
        return getLinkAttachments() != null && getLinkAttachments().size() > 0;
    }

    /**
     * True when the server id contains the marker "linkAttachmentId"; a null id gives false.
     */
    public boolean isLinkPreviewMessage() {
        return mMessageId != null ? mMessageId.contains("linkAttachmentId") : false;
    }

    /**
     * Strips the separator character before the marker and everything after it. For
     * "m42_linkAttachmentId7", indexOf gives 4, substring(3) is "_linkAttachmentId7", and removing
     * it yields "m42". Assumes at least one character precedes the marker. Non-preview ids,
     * including null, come back unchanged.
     */
    public String originalMessageIdForLinkPreviewMessage() {
        String originalMessageId = mMessageId;
        if (isLinkPreviewMessage()) {
            originalMessageId = mMessageId.replace(mMessageId.substring(mMessageId.indexOf("linkAttachmentId") - 1),"");
        }

        return originalMessageId;
    }

    public ChannelMessagePermissions getPermissions() {
        return mPermissions;
    }

    /**
     * Returns six spaces only for the system doc type. A null doc type gives an empty string,
     * because equals is called on the constant.
     */
    public String addSpacingForSystemMessageIcon() {
        return ChannelMessage.DOC_TYPE_SYSTEM.equals(getDocType()) ? "      " : "";
    }

    @Override
    public String toString() {
        // Debug string of most fields; tag, objects and action text are not included.
        return "ChannelMessage{" +
                "mMessageId='" + mMessageId + '\'' +
                ", mClientSideMessageId='" + mClientSideMessageId + '\'' +
                ", mMessageText='" + mMessageText + '\'' +
                ", mPlainText='" + mPlainText + '\'' +
                ", mTitle='" + mTitle + '\'' +
                ", mAuthor=" + mAuthor +
                ", mActor=" + mActor +
                ", mChannelId=" + mChannelId +
                ", mOrganizationId=" + mOrganizationId +
                ", mTime='" + mTime + '\'' +
                ", mUserTime='" + mUserTime + '\'' +
                ", mLinkAttachments=" + mLinkAttachments +
                ", mAttachments=" + mAttachments +
                ", mTruncated=" + mTruncated +
                ", mDeletedTimeString='" + mDeletedTimeString + '\'' +
                ", mFileInfoOfFileToBeUploaded=" + mFileInfoOfFileToBeUploaded +
                ", mUploadProgress=" + mUploadProgress +
                ", mMessagePlacement=" + mMessagePlacement +
                ", mDocType=" + mDocType +
                ", permissions=" + mPermissions +
                '}';
    }
}
