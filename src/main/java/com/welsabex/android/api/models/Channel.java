/*
 * Holds one channel's state, either a room or a private-message conversation, as a mutable model
 * whose boxed fields use null to mean a value is not known yet. Primitive-returning getters turn
 * those nulls into zero, while the AsObject variants expose them. update() merges a partial
 * channel with the same id into this one, copying only non-null fields. Equality and hashing rest
 * on the id alone, so a set or map keeps one entry per channel. Channels are passed through
 * Parcel, where writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.welsabex.android.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.welsabex.android.channels.messages.db.MessagesDataSource;
import com.welsabex.android.channels.messages.models.ChannelMessage;
import com.welsabex.android.utils.CLog;
import com.welsabex.android.utils.MessageDisplayUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class Channel implements Parcelable {
    private static final String TAG = "Channel";

    public static final String TYPE_ROOM = "room";
    public static final String TYPE_PRIVATE_MESSAGE = "pm";
    public static final int INVALID_CHANNEL_ID = -1;

    /**
     * Rebuilds channels through the Parcel constructor, which reads fields in exactly the order
     * writeToParcel wrote them.
     */
    public static final Parcelable.Creator<Channel> CREATOR = new Parcelable.Creator<Channel>() {
        @Override
        public Channel createFromParcel(Parcel source) {
            return new Channel(source);
        }
        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };

    /**
     * Identifies the channel; equals, hashCode and update compare only this value.
     */
    private int id;
    private String name;
    private String description;
    /**
     * Matched against TYPE_ROOM and TYPE_PRIVATE_MESSAGE; any other value, or null, makes both
     * type checks return false.
     */
    private String type;
    private String slug;
    /**
     * Three-state flag where null means unknown, which the parcel encodes with an extra presence
     * byte before the value.
     */
    private Boolean isPublic;

    private Integer creatorId;

    private Long createdTime;
    /**
     * Milliseconds form of the last message time, kept beside the ISO 8601 string below by
     * setLastMessageAndLastMessageTime.
     */
    private Long lastMessageTime;
    private String lastMessageTimeISO8601;

    private String colorHexString;
    private String icon;

    /**
     * Null means no count is known; getUnreadCount reports that as 0 and incrementUnreadCount
     * starts it at 1.
     */
    private Integer unreadCount;
    /**
     * This is the number of new messages that the current user has @-ed and that he hasn't read yet.
     * The member can have at most {@link #unreadCount} unread messages.
     */
    private Integer userMentions;

    private ChannelMessage lastMessage;

    private Integer pinCount;
    private Integer membersCount;
    /**
     * Compared as a plain string by setLastReadTime, so its format has to sort lexicographically
     * in time order.
     */
    private String lastReadTime;

    private User partner;

    private String videoConferenceUrl;

    /**
     * Carried through the parcel; hasCall() does not read it and looks at the calls list instead.
     */
    private boolean hasCall;

    private ChannelPermissions permissions;

    private List<GrapeCall> calls;

    //region Get/set
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setType(String type) {
        this.type = type;
    }

    String getType() {
        return type;
    }

    public Boolean isPublic() {
        return isPublic;
    }

    public void setIsPublic(Boolean aPublic) {
        isPublic = aPublic;
    }

    public Integer getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Integer creatorId) {
        this.creatorId = creatorId;
    }

    public long getCreatedTime() {
        // A null creation time reads as 0; use getCreatedTimeAsObject to tell an unknown time
        // apart from zero.
        return createdTime == null ? 0 : createdTime;
    }

    public Long getCreatedTimeAsObject() {
        return createdTime;
    }

    public void setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
    }

    /**
     * @return The time in milliseconds of the last message
     */
    public long getLastMessageTime() {
        return lastMessageTime == null ? 0 : lastMessageTime;
    }

    public Long getLastMessageTimeAsObject() {
        return lastMessageTime;
    }

    public String getLastMessageTimeISO8601() {
        return lastMessageTimeISO8601;
    }

    public void setLastMessageTime(Long lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    public void incrementUnreadCount() {
        // A null count becomes 1, so the first increment on an unknown count behaves as if the
        // count had been 0.
        unreadCount = (unreadCount != null) ? unreadCount + 1 : 1;
    }

    public Integer getUnreadCountAsObject() {
        return unreadCount;
    }

    public int getUnreadCount() {
        return unreadCount == null ? 0 : unreadCount;
    }

    public void setUnreadCount(Integer unreadCount) {
        this.unreadCount = unreadCount;
    }

    public Integer getUserMentions() {
        return userMentions;
    }

    public void setUserMentions(Integer userMentions) {
        this.userMentions = userMentions;
    }

    public boolean hasCall() {
        // True only when the list exists and holds at least one call; null and empty both give
        // false.
        return calls != null && !calls.isEmpty();
    }

    public List<GrapeCall> getCalls() {
        return calls;
    }

    public void setCalls(List<GrapeCall> calls) {
        this.calls = calls;
    }

    public boolean isPrivateMessageChannel() {
        // Calling equals on the constant keeps a null type from throwing; the check simply returns
        // false.
        return TYPE_PRIVATE_MESSAGE.equals(getType());
    }

    public boolean isRoomChannel() {
        return TYPE_ROOM.equals(getType());
    }

    public ChannelMessage getLastMessage() {
        return lastMessage;
    }

    /**
     * Keeps the message, its ISO 8601 time string and the millisecond time in step; passing null
     * clears all three.
     */
    public void setLastMessageAndLastMessageTime(ChannelMessage lastMessage) {
        this.lastMessage = lastMessage;

        if (lastMessage != null) {
            this.lastMessageTimeISO8601 = lastMessage.getTime();
            this.lastMessageTime = MessageDisplayUtils.toMillis(lastMessage.getTime());
        } else {
            this.lastMessageTimeISO8601 = null;
            this.lastMessageTime = null;
        }
    }

    public String getColorHexString() {
        return colorHexString;
    }

    public void setColorHexString(String colorHexString) {
        this.colorHexString = colorHexString;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getSlug() {
        // Without an explicit slug, derives one from the name by lower-casing it and swapping each
        // space for a hyphen, so the name "Team Chat" gives "team-chat". Other characters pass
        // through unchanged, and a null name with no slug gives null.
        return this.slug == null && this.name != null ? this.name.toLowerCase().replace(' ', '-') : this.slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    /**
     * Set the last read time if it's larger than  the current last read time
     * @return true if the last read time was set
     */
    boolean setLastReadTime(String lastReadTime) {
        // A null candidate never replaces the stored time.
        if (lastReadTime == null) {
            return false;
        }

        // Accepts the candidate only when none is stored or it sorts strictly after the stored
        // string; an equal or earlier string is logged as an error and the method returns false.
        if (this.lastReadTime == null || lastReadTime.compareTo(this.lastReadTime) > 0) {
            this.lastReadTime = lastReadTime;
            return true;
        } else {
            CLog.e(TAG, "Did not set last read time because this.lastReadTime = " + this.lastReadTime + " and lastReadTime = " + lastReadTime);
        }

        return false;
    }

    public void setLastReadTimeAndRefreshChannelUnreadCount(String lastReadTime, MessagesDataSource messagesDataSource) {
        // The unread count is recounted only when the new read time was accepted, as the number of
        // non-deleted messages in this channel after that time. A stale or repeated time leaves
        // both the read time and the count unchanged.
        if (setLastReadTime(lastReadTime))
            setUnreadCount(messagesDataSource.getNumberOfNonDeletedMessagesInChannelAfterTime(this.id, lastReadTime));
    }

    public String getLastReadTime() {
        return lastReadTime;
    }

    public Integer getPinCount() {
        return pinCount;
    }

    public void setPinCount(Integer pinCount) {
        this.pinCount = pinCount;
    }

    public Integer getMembersCount() {
        return membersCount;
    }

    public void setMembersCount(Integer membersCount) {
        this.membersCount = membersCount;
    }

    public User getPartner() {
        return partner;
    }

    public void setPartner(User partner) {
        this.partner = partner;
    }

    public String getVideoConferenceUrl() {
        return videoConferenceUrl;
    }

    public void setVideoConferenceUrl(String videoConferenceUrl) {
        this.videoConferenceUrl = videoConferenceUrl;
    }

    @Override
    public String toString() {
        return "Channel{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", type='" + type + '\'' +
                ", slug='" + slug + '\'' +
                ", isPublic=" + isPublic +
                ", creatorId=" + creatorId +
                ", lastMessageTime=" + lastMessageTime +
                ", colorHexString='" + colorHexString + '\'' +
                ", icon='" + icon + '\'' +
                ", unreadCount=" + unreadCount +
                ", userMentions=" + userMentions +
                ", lastMessage=" + lastMessage +
                ", videoConferenceUrl=" + videoConferenceUrl +
                '\'' + ", lastReadTime='" + lastReadTime + '\'' +
                '}';
    }

    public boolean getPermission(String permissionName) {
        if(permissions != null) {
            return permissions.getPermission(permissionName);
        }
        //Without known permissions, assume that the user has permissions by default.
        return true;
    }

    public ChannelPermissions getAllPermissions(){
        return permissions;
    }

    public void setPermissions(ChannelPermissions perms) {
        permissions = perms;
    }
    //endregion

    public Channel() {
    }

    /**
     * Copies field references, so the copy shares the same last message, partner, permissions and
     * calls list objects with the source.
     */
    public Channel(Channel that) {
        this.id = that.id;
        this.name = that.name;
        this.description = that.description;
        this.type = that.type;
        this.slug = that.slug;
        this.isPublic = that.isPublic;
        this.creatorId = that.creatorId;
        this.createdTime = that.createdTime;
        this.lastMessageTime = that.lastMessageTime;
        this.colorHexString = that.colorHexString;
        this.icon = that.icon;
        this.unreadCount = that.unreadCount;
        this.userMentions = that.userMentions;
        this.lastMessage = that.lastMessage;
        this.pinCount = that.pinCount;
        this.membersCount = that.membersCount;
        this.lastReadTime = that.lastReadTime;
        this.partner = that.partner;
        this.videoConferenceUrl = that.videoConferenceUrl;
        this.permissions = that.permissions;
        this.calls = that.calls;
    }

    //region Parcelable implementation

    protected Channel(Parcel in) {
        // Reads in the same order writeToParcel writes. Each boxed field is preceded by a presence
        // byte, where 0 means null and any other value means the field's value follows.
        this.id = in.readInt();
        this.name = in.readString();
        this.description = in.readString();
        this.type = in.readString();
        this.slug = in.readString();
        // A present isPublic takes a second byte, and any nonzero value reads back as true.
        if (in.readByte() == 0) {
            isPublic = null;
        } else {
            isPublic = in.readByte() != 0;
        }
        if (in.readByte() == 0) {
            creatorId = null;
        } else {
            creatorId = in.readInt();
        }
        if (in.readByte() == 0) {
            createdTime = null;
        } else {
            createdTime = in.readLong();
        }
        if (in.readByte() == 0) {
            lastMessageTime = null;
        } else {
            lastMessageTime = in.readLong();
        }
        this.lastMessageTimeISO8601 = in.readString();
        this.colorHexString = in.readString();
        this.icon = in.readString();
        if (in.readByte() == 0) {
            unreadCount = null;
        } else {
            unreadCount = in.readInt();
        }
        if (in.readByte() == 0) {
            userMentions = null;
        } else {
            userMentions = in.readInt();
        }
        if (in.readByte() == 0) {
            pinCount = null;
        } else {
            pinCount = in.readInt();
        }
        if (in.readByte() == 0) {
            membersCount = null;
        } else {
            membersCount = in.readInt();
        }
        this.lastReadTime = in.readString();
        this.videoConferenceUrl = in.readString();
        this.hasCall = in.readByte() != 0;
        // Uses the ChannelPermissions class loader so the nested Parcelable can be recreated in
        // the receiving process.
        this.permissions = in.readParcelable(ChannelPermissions.class.getClassLoader());
        // Partner, last message and calls travel as JSON, the form the session stores a channel in.
        Gson gson = new Gson();
        this.partner = gson.fromJson(in.readString(), User.class);
        this.lastMessage = gson.fromJson(in.readString(), ChannelMessage.class);
        // The anonymous TypeToken subclass keeps the List<GrapeCall> element type, which would
        // otherwise be lost to erasure, so Gson builds GrapeCall objects.
        this.calls = gson.fromJson(in.readString(), new TypeToken<List<GrapeCall>>() {}.getType());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any field added here must be read at the same position in the Parcel constructor, or
        // every field after it will be misread.
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.type);
        dest.writeString(this.slug);
        // For example, true writes the bytes 1 then 1, false writes 1 then 0, and null writes only
        // 0.
        if (isPublic == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeByte((byte) (isPublic ? 1 : 0));
        }
        // For example, a creatorId of 42 writes byte 1 then the int 42, while null writes only
        // byte 0 and no int.
        if (creatorId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(creatorId);
        }
        if (createdTime == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(createdTime);
        }
        if (lastMessageTime == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(lastMessageTime);
        }
        dest.writeString(this.lastMessageTimeISO8601);
        dest.writeString(this.colorHexString);
        dest.writeString(this.icon);
        if (unreadCount == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(unreadCount);
        }
        if (userMentions == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(userMentions);
        }
        if (pinCount == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(pinCount);
        }
        if (membersCount == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(membersCount);
        }
        dest.writeString(this.lastReadTime);
        dest.writeString(this.videoConferenceUrl);
        dest.writeByte((byte) (this.hasCall ? 1 : 0));
        dest.writeParcelable(this.permissions, flags);
        Gson gson = new Gson();
        // Gson writes a null field as the JSON text null, which the Parcel constructor reads back
        // as null.
        dest.writeString(gson.toJson(this.partner));
        dest.writeString(gson.toJson(this.lastMessage));
        dest.writeString(gson.toJson(this.calls));
    }

    //endregion

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null, so equals(null) returns false.
        if (!(o instanceof Channel)) {
            return false;
        }

        Channel that = (Channel) o;
        // Only the id is compared, so two snapshots of one channel with different names or counts
        // are equal.
        return this.id == that.id;
    }

    @Override
    public int hashCode() {
        // Uses the id as the hash, matching equals.
        return id;
    }

    public boolean update(Channel that) {
        // Refuses to merge a different channel, returns false and leaves this object untouched.
        if (this.getId() != that.getId()) {
            return false;
        }

        // Each field is overwritten only when the incoming value is non-null. A partial update
        // carrying just an unreadCount of 3 changes that count and keeps everything else. A field
        // can never be cleared back to null this way.
        if (that.name != null) {
            this.name = that.name;
        }
        if (that.description != null) {
            this.description = that.description;
        }
        if (that.type != null) {
            this.type = that.type;
        }
        if (that.slug != null) {
            this.slug = that.slug;
        }
        if (that.isPublic != null) {
            this.isPublic = that.isPublic;
        }
        if (that.creatorId != null) {
            this.creatorId = that.creatorId;
        }
        if (that.createdTime != null) {
            this.createdTime = that.createdTime;
        }
        if (that.lastMessageTime != null) {
            this.lastMessageTime = that.lastMessageTime;
        }
        if (that.colorHexString != null) {
            this.colorHexString = that.colorHexString;
        }
        if (that.icon != null) {
            this.icon = that.icon;
        }
        if (that.unreadCount != null) {
            this.unreadCount = that.unreadCount;
        }
        if (that.userMentions != null) {
            this.userMentions = that.userMentions;
        }
        if (that.lastMessage != null) {
            this.lastMessage = that.lastMessage;
        }
        if (that.pinCount != null) {
            this.pinCount = that.pinCount;
        }
        if (that.membersCount != null) {
            this.membersCount = that.membersCount;
        }
        if (that.lastReadTime != null) {
            this.lastReadTime = that.lastReadTime;
        }
        if (that.partner != null) {
            this.partner = that.partner;
        }
        if (that.videoConferenceUrl != null) {
            this.videoConferenceUrl = that.videoConferenceUrl;
        }
        if (that.permissions != null) {
            this.permissions = that.permissions;
        }
        if (that.calls != null) {
            this.calls = that.calls;
        }

        // True means the ids matched and the merge ran, even if no field actually changed.
        return true;
    }
}
