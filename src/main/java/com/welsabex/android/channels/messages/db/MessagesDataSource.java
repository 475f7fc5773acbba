/*
 * Stores and reads a chat client's local SQLite cache: channel messages, a buffer of messages
 * still being sent or uploaded, per-channel drafts, shared-file listings, and a map from file URLs
 * to downloaded local paths. Writes build ContentValues and go through SQLiteDatabase.replace or
 * update. Reads turn cursor rows back into ChannelMessage or SharedFilesResult objects through two
 * private mappers. Several write methods have Async twins that run the same work on an AsyncTask
 * and discard its result. Inserting a message that has both a server id and a client-side id first
 * deletes the matching buffer row, then writes the message to whichever table the caller names.
 */
package com.welsabex.android.channels.messages.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.welsabex.android.api.SearchFilesResponse;
import com.welsabex.android.channels.messages.models.Attachment;
import com.welsabex.android.channels.messages.models.ChannelMessage;
import com.welsabex.android.channels.messages.models.FileInfo;
import com.welsabex.android.channels.messages.models.LinkAttachment;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MessagesDataSource {

    private static final String TAG = "MessagesDataSource";

    /**
     * Single helper shared by every method here; each call asks it for a readable or writable
     * database rather than keeping a handle in a field.
     */
    private final MessageReaderDbHelper dbHelper;

    public MessagesDataSource(Context context) {
        // The application context is passed so the helper never keeps a reference to a short-lived
        // Activity or Service context.
        dbHelper = new MessageReaderDbHelper(context.getApplicationContext());
    }

    /**
     * Fire-and-forget wrapper around insertMessage. The row id returned in the background is
     * dropped, so callers cannot learn whether the replace failed. The table name must be one of
     * those insertMessage branches on, or it will only get the common columns.
     */
    public void insertMessageAsync(final ChannelMessage message, final String table) {
        AsyncTask<Void, Void, Long> insertMessage = new AsyncTask<Void, Void, Long>() {
            @Override
            protected Long doInBackground(Void... params) {
                return insertMessage(message, table);
            }
        };
        insertMessage.execute();
    }

    /**
     * Background version of insertMessageInDraftTable. The returned row id is discarded.
     */
    public void insertMessageInDraftTableAsync(final String message, final int channelId) {
        AsyncTask<Void, Void, Long> insertDraft = new AsyncTask<Void, Void, Long>() {
            @Override
            protected Long doInBackground(Void... params) {
                return insertMessageInDraftTable(message, channelId);
            }
        };
        insertDraft.execute();
    }

    /* Insert new shared files result in db async */
    public void insertFileInSharedFilesTableAsync(final SearchFilesResponse.SharedFilesResult file,
                                                  final int channelId) {
        AsyncTask<Void, Void, Long> insertFileInTable = new AsyncTask<Void, Void, Long>() {
            @Override
            protected Long doInBackground(Void... params) {
                return insertFileInFileBrowserTable(file, channelId);
            }
        };
        insertFileInTable.execute();
    }

    /**
     * Background version of insertCachedFilePathForUrl. The file is dereferenced on the worker
     * thread, so a null file fails there and not at the call site.
     */
    public void insertCachedFilePathForUrlAsync(final String url, final File file,
                                                final long timeInMs, final int channelId) {
        AsyncTask<Void, Void, Long> insertFileToTable = new AsyncTask<Void, Void, Long>() {
            @Override
            protected Long doInBackground(Void... params) {
                return insertCachedFilePathForUrl(url, file, timeInMs, channelId);
            }
        };
        insertFileToTable.execute();
    }

    /**
     * Flattens one shared-file search result, including five fields of its author, into a
     * TABLE_FILE_BROWSER row. The author must be non-null because getAuthor is dereferenced five
     * times. The method returns the new row id, or -1 if the replace fails.
     */
    private long insertFileInFileBrowserTable(SearchFilesResponse.SharedFilesResult file, int channelId) {
        ContentValues values = new ContentValues();
        values.put("COLUMN_FILE_MESSAGE_ID", file.getMessageId());
        values.put("CHANNEL_ID", channelId);
        values.put("COLUMN_FILE_CATEGORY", file.getCategory());
        values.put("COLUMN_FILE_NAME", file.getName());
        values.put("COLUMN_FILE_AUTHOR_ID", file.getAuthor().getId());
        values.put("COLUMN_FILE_AUTHOR_TYPE", file.getAuthor().getType());
        values.put("COLUMN_FILE_AUTHOR_DISPLAY_NAME", file.getAuthor().getDisplayName());
        values.put("COLUMN_FILE_AUTHOR_AVATAR_URL", file.getAuthor().getAvatarUrl());
        values.put("COLUMN_FILE_AUTHOR_FIRST_NAME", file.getAuthor().getFirstName());
        values.put("COLUMN_FILE_URL", file.getUrl());
        values.put("COLUMN_FILE_TYPE", file.getMimeType());
        values.put("COLUMN_FILE_TIME", file.getTime());
        values.put("COLUMN_FILE_THUMBNAIL_HEIGHT", file.getThumbHeight());
        values.put("COLUMN_FILE_THUMBNAIL_WIDTH", file.getThumbWidth());
        values.put("COLUMN_FILE_THUMBNAIL_URL", file.getThumbUrl());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // replace is INSERT OR REPLACE: a row that conflicts on a unique key is overwritten rather
        // than duplicated, so re-caching the same result updates it in place.
        long newRowId = db.replace("TABLE_FILE_BROWSER",
                null,
                values);
        return newRowId;
    }

    /**
     * Maps a ChannelMessage onto one row of the given table. Which columns are written depends on
     * the table name and on the message kind. Lists and upload file info are stored as JSON text
     * that cursorToChannelMessage parses back. Returns the new row id, or -1 on failure.
     */
    private long insertMessage(ChannelMessage message, String table) {
        ContentValues values = new ContentValues();
        values.put("CLIENT_SIDE_MESSAGE_ID", message.getClientSideMessageId());
        values.put("MESSAGE_ID", message.getMessageId());
        values.put("AUTHOR_TYPE", message.getAuthorType());
        // StringUtils.trim tolerates null and returns null, so a message without text stores NULL
        // rather than failing.
        values.put("MESSAGE_TEXT", StringUtils.trim(message.getMessageText()));
        values.put("PLAIN_TEXT", StringUtils.trim(message.getPlainText()));
        values.put("MESSAGE_TITLE", message.getTitle());
        values.put("CHANNEL_ID", message.getChannelId());
        values.put("ORGANIZATION_ID", message.getOrganizationId());
        values.put("MESSAGE_TIME", message.getTime());
        values.put("MESSAGE_USER_TIME", message.getUserTime());
        // Author details, the truncated flag, the deletion time, tag, action and doc type are
        // written only for the main MESSAGES table. The reader guards each of these columns with a
        // -1 index check.
        if (table.equals("MESSAGES")) {
            values.put("AUTHOR_FIRST_NAME", message.getAuthorFirstName());
            values.put("AUTHOR_DISPLAY_NAME", message.getAuthorDisplayName());
            values.put("AUTHOR_AVATAR_URL", message.getAuthorAvatarUrl());
            // SQLite has no boolean column, so the flag is stored as 1 or 0 and read back as "not
            // 0".
            values.put("TRUNCATED", message.isTruncated() ? 1 : 0);
            values.put("DELETED", message.getDeletedTimeString());
            values.put("MESSAGE_TAG", message.getMessageTag());
            values.put("MESSAGE_ACTION", message.getActionText());
            values.put("MESSAGE_DOC_TYPE", message.getDocType());
        }
        // Upload progress is kept only for buffered outgoing messages;
        // updateProgressOfChannelMessage later changes just this column.
        if (table.equals("TABLE_MESSAGE_BUFFER")) {
            values.put("FILE_UPLOAD_PROGRESS", message.getUploadProgress());
        }
        Gson gson = null;
        // A null list leaves the column out altogether. An empty list is serialized as "[]", so
        // the reader can tell "no list" from "empty list".
        if (message.getAttachments() != null) {
            gson = new Gson();
            String attachmentsJson = gson.toJson(message.getAttachments());
            values.put("ATTACHMENTS_JSON", attachmentsJson);
        }
        if (message.getLinkAttachments() != null) {
            gson = new Gson();
            String linkAttachmentsJson = gson.toJson(message.getLinkAttachments());
            values.put("LINK_ATTACHMENTS_JSON", linkAttachmentsJson);
        }
        // Pending upload details are serialized whole, so markUploadFailedForMessageInBuffer can
        // read them back, change one flag, and rewrite the JSON.
        if (message.getFileInfoOfFileToBeUploaded() != null) {
            if (gson == null) {
                gson = new Gson();
            }
            String fileInfoJson = gson.toJson(message.getFileInfoOfFileToBeUploaded());
            values.put("FILE_INFO_GSON", fileInfoJson);
        }
        // Service authors carry a string id plus a username, user authors an integer id. The
        // reader uses the same two checks to decide which column to read back.
        if (message.isServiceMessage()) {
            values.put("SERVICE_AUTHOR_ID", message.getAuthorIdAsString());
            values.put("AUTHOR_USERNAME", message.getAuthorUsername());
        } else if (message.isUserMessage()) {
            values.put("USER_AUTHOR_ID", message.getAuthorIdAsInteger());
        }
        // Once the server has assigned an id to a message that began locally, its buffer row is
        // removed before the new row is written. A message that has only a client-side id is left
        // in the buffer.
        if (message.getMessageId() != null && message.getClientSideMessageId() != null) {
            deleteMessageFromBuffer(message);
        }
        long newRowId;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        newRowId = db.replace(table,
                null,
                values);
        return newRowId;

    }

    /**
     * Saves the typed text for a channel. replace overwrites a conflicting row, and
     * getDraftForChannelWithId reads back only the first row it finds for the channel.
     */
    public long insertMessageInDraftTable(String message, int channelId) {
        ContentValues values = new ContentValues();
        values.put("CHANNEL_ID", channelId);
        values.put("MESSAGE_TEXT", StringUtils.trim(message));
        // Insert the new row, returning the primary key value of the new row
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long newRowId = db.replace("TABLE_DRAFT_MESSAGES",
                null,
                values);
        return newRowId;
    }

    /**
     * Records where a file downloaded from a URL was saved, together with the time it was cached
     * and its channel. getFilePathForUrl and getAllCachedFilesForChannelWithId read these rows.
     */
    public long insertCachedFilePathForUrl(String url, File file, long timeInMs, int channelId) {
        ContentValues values = new ContentValues();
        values.put("COLUMN_FILE_URL", url);
        values.put("COLUMN_FILE_PATH", file.getAbsolutePath());
        values.put("COLUMN_FILE_CACHED_TIME_MS", timeInMs);
        values.put("CHANNEL_ID", channelId);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long newRowId = db.replace("TABLE_FILE_BROWSER_CACHE",
                null,
                values);
        return newRowId;
    }

    /**
     * Deletes buffer rows by client-side id and returns how many were removed. That is 0 when none
     * match, for example after an earlier delete.
     */
    public int deleteMessageFromBuffer(ChannelMessage message) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String selection = "CLIENT_SIDE_MESSAGE_ID" + " = ?";
        String[] selectionArgs = {message.getClientSideMessageId()};
        int deletedRows = db.delete("TABLE_MESSAGE_BUFFER", selection, selectionArgs);
        return deletedRows;
    }

    /**
     * Counts live messages in a channel whose time sorts after the given time. The count comes
     * from the cursor's row count, and only MESSAGE_ID is fetched to keep the rows small.
     * Soft-deleted rows have DELETED set by markAsDeleted and are excluded.
     */
    public int getNumberOfNonDeletedMessagesInChannelAfterTime(int channelId, String time) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        String selection = "CHANNEL_ID" + " = ? AND " +
                "MESSAGE_TIME" + " > ? AND " +
                "DELETED" + " IS NULL";
        String[] selectionArgs = { String.valueOf(channelId), time };
        Cursor c = database.query("MESSAGES", new String[]{"MESSAGE_ID"},
                selection, selectionArgs, null, null, null);
        c.moveToFirst();
        int numberOfNewMessages = c.getCount();
        c.close();
        return numberOfNewMessages;
    }

    /**
     * Returns the newest message in the channel that is not soft-deleted, or null when there is
     * none. ORDER BY and LIMIT are appended to the selection string, and the limit value is bound
     * as the second argument "1", so at most one row comes back.
     */
    public ChannelMessage getLastNonDeletedMessageInChannelWithId(int channelId) {
        ArrayList<ChannelMessage> messages = new ArrayList<>();
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        String selection = "CHANNEL_ID" + " = ? AND " +
                "DELETED"  + " IS NULL ORDER BY " +
                "MESSAGE_TIME" + " DESC LIMIT ?";
        String[] selectionArgs = { String.valueOf(channelId), String.valueOf(1)};
        Cursor c = database.query("MESSAGES", null,
                selection, selectionArgs, null, null, null);
        c.moveToFirst();
        if (!c.isAfterLast()) {
            ChannelMessage message = cursorToChannelMessage(c);
            messages.add(message);
            c.moveToNext();
        }
        c.close();
        if (messages.size() == 0) {
            return null;
        }
        return messages.get(0);
    }

    /**
     * Pages messages newest first. Pass a null maxTime for the first page, then the time of the
     * oldest message already shown to get the next older page. Soft-deleted rows are skipped but
     * still counted. Example with no deleted rows: 51 rows come back, counter is 51, and the 51st
     * message is dropped, returning 50. If only 30 rows exist, all 30 are returned.
     */
    public List<ChannelMessage> getLast50MessagesInChannelWithId(String table, int channelId, String maxTime) {
        ArrayList<ChannelMessage> messages = new ArrayList<>();
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        // The channel id is an int concatenated straight into the SQL. Only maxTime travels as a
        // bound argument, so selectionArgs stays null when there is no time bound.
        String selection = "CHANNEL_ID" + " = " + channelId;
        String[] selectionArgs = null;
        if (maxTime != null) {
            selection += " AND " + "MESSAGE_TIME" + " < ?";
            selectionArgs = new String[]{ maxTime };
        }
        // one extra row is fetched to tell whether older messages exist
        selection += " ORDER BY " +
                "MESSAGE_TIME" + " DESC LIMIT 51";
        int counter = 0;
        Cursor c = database.query(table, null, selection, selectionArgs, null, null, null);
        c.moveToFirst();
            while (!c.isAfterLast()) {
                ChannelMessage message = cursorToChannelMessage(c);
                if (!message.isDeleted()) {
                    messages.add(message);
                }
                counter++;
                c.moveToNext();
            }
        c.close();
        // The 51-row test uses the raw row count, not the size of the filtered list. The !isEmpty
        // check keeps subList from being called with an end of -1 when every fetched row was
        // deleted.
        if (counter == 51 && !messages.isEmpty()) {
            return messages.subList(0, messages.size()-1);
        } else {
            return messages;
        }
    }

    /**
     * Lists the cached shared files of one channel, newest first by file time. The result is an
     * empty list when nothing has been stored yet.
     */
    public ArrayList<SearchFilesResponse.SharedFilesResult> getAllFilesForChannelWithId(int channelId) {
        ArrayList<SearchFilesResponse.SharedFilesResult> filesResults = new ArrayList<>();
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        String selection = "CHANNEL_ID" + " = ? ORDER BY " +
                "COLUMN_FILE_TIME" + " DESC ";
        String[] selectionArgs = { String.valueOf(channelId) };
        Cursor c = database.query("TABLE_FILE_BROWSER",
                null, selection, selectionArgs, null, null, null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            SearchFilesResponse.SharedFilesResult result = cursorToFileBrowserResult(c);
            filesResults.add(result);
            c.moveToNext();
        }
        c.close();
        return filesResults;
    }

    /**
     * Collects only the URLs of files downloaded for the channel. The set drops repeated URLs, and
     * callers can test membership to see which listed files already have a local copy.
     */
    public HashSet<String> getAllCachedFilesForChannelWithId(int channelId) {
        HashSet<String> cachedFiles = new HashSet<>();
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        String selection = "CHANNEL_ID" + " = ?";
        String[] selectionArgs = { String.valueOf(channelId) };
        Cursor c = database.query("TABLE_FILE_BROWSER_CACHE",
                new String[]{"COLUMN_FILE_URL"},
                selection, selectionArgs, null, null, null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            String url = c.getString(0);
            cachedFiles.add(url);
            c.moveToNext();
        }
        c.close();
        return cachedFiles;
    }

    /**
     * Returns every buffered outgoing message of the channel, newest first, with no limit and no
     * deleted filter. The buffer table carries no DELETED column for the reader to use.
     */
    public ArrayList<ChannelMessage> getAllMessagesInBufferForChannelWithId(int channelId) {
        ArrayList<ChannelMessage> messages = new ArrayList<>();
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        String selection = "CHANNEL_ID" + " = ? ORDER BY " +
                "MESSAGE_TIME" + " DESC ";
        String[] selectionArgs = { String.valueOf(channelId) };
        Cursor c = database.query("TABLE_MESSAGE_BUFFER",
                null, selection, selectionArgs, null, null, null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            ChannelMessage message = cursorToChannelMessage(c);
            messages.add(message);
            c.moveToNext();
        }
        c.close();
        return messages;
    }

    /**
     * Returns the saved draft text for the channel, or null when there is no row. A draft saved as
     * null text also comes back as null.
     */
    public String getDraftForChannelWithId(int channelId) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        String selection = "CHANNEL_ID" + " = ?";
        String[] selectionArgs = { String.valueOf(channelId) };
        Cursor c = database.query("TABLE_DRAFT_MESSAGES", null,
                selection, selectionArgs, null, null, null);
        c.moveToFirst();
        String text = null;
        if (!c.isAfterLast()) {
            text = c.getString(c.getColumnIndex("MESSAGE_TEXT"));
            c.moveToNext();
        }
        c.close();
        return text;
    }

    /**
     * Looks up the local path by URL alone, ignoring the channel. When several rows share a URL,
     * whichever row the cursor yields first wins. Returns null when the URL was never cached.
     */
    public String getFilePathForUrl(String url) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        String selection = "COLUMN_FILE_URL" + " = ?";
        String[] selectionArgs = { url };
        Cursor c = database.query("TABLE_FILE_BROWSER_CACHE",
                new String[]{"COLUMN_FILE_PATH"},
                selection, selectionArgs, null, null, null);
        c.moveToFirst();
        String text = null;
        if (!c.isAfterLast()) {
            text = c.getString(0);
            c.moveToNext();
        }
        c.close();
        return text;
    }

    /**
     * Fetches one message from the main table by server id. A null id returns null at once instead
     * of binding a null selection argument.
     */
    public ChannelMessage getMessageWithId(String messageId) {
        if (messageId == null) {
            return null;
        }
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        String selection = "MESSAGE_ID" + " = ?";
        String[] selectionArgs = { messageId };
        Cursor c = database.query("MESSAGES", null,
                selection, selectionArgs, null, null, null);
        c.moveToFirst();
        ChannelMessage message = null;
        if (!c.isAfterLast()) {
            message = cursorToChannelMessage(c);
            c.moveToNext();
        }
        c.close();
        return message;
    }

    /**
     * Finds a buffered outgoing message by client-side id, or returns null.
     * markUploadFailedForMessageInBuffer uses it to read the stored file info.
     */
    public ChannelMessage getMessageInBufferWithClientSideId(String clientSideId) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        String selection = "CLIENT_SIDE_MESSAGE_ID" + " = ?";
        String[] selectionArgs = { clientSideId };
        Cursor c = database.query("TABLE_MESSAGE_BUFFER", null,
                selection, selectionArgs, null, null, null);
        c.moveToFirst();
        ChannelMessage message = null;
        if (!c.isAfterLast()) {
            message = cursorToChannelMessage(c);
            c.moveToNext();
        }
        c.close();
        return message;
    }

    /**
     * Rebuilds a ChannelMessage from any message-shaped table. getColumnIndex returns -1 for a
     * column the table lacks, so columns that only some tables carry are read behind that check.
     * Columns every table is expected to have are read directly.
     */
    private ChannelMessage cursorToChannelMessage(Cursor c) {
        ChannelMessage message = new ChannelMessage();
        message.setClientSideMessageId(c.getString(c.getColumnIndex("CLIENT_SIDE_MESSAGE_ID")));
        message.setMessageId(c.getString(c.getColumnIndex("MESSAGE_ID")));
        message.setMessageText(c.getString(c.getColumnIndex("MESSAGE_TEXT")));
        message.setPlainText(c.getString(c.getColumnIndex("PLAIN_TEXT")));
        // The author is rebuilt as a JSON object with the same property names the model reads,
        // starting with its type. The service or user branch below then decides which id column is
        // read.
        message.setAuthor(new JsonObject());
        message.getAuthor().addProperty("type", c.getString(c.getColumnIndex("AUTHOR_TYPE")));
        int columnIndex = c.getColumnIndex("AUTHOR_DISPLAY_NAME");
        if (columnIndex != -1) {
            // The display name is stored once but exposed under both snake_case and camelCase
            // keys, so either property name finds it.
            message.getAuthor().addProperty("display_name", c.getString(columnIndex));
            message.getAuthor().addProperty("displayName", c.getString(columnIndex));
        }
        columnIndex = c.getColumnIndex("AUTHOR_FIRST_NAME");
        if (columnIndex != -1) {
            message.getAuthor().addProperty("first_name", c.getString(columnIndex));
        }
        columnIndex = c.getColumnIndex("AUTHOR_AVATAR_URL");
        if (columnIndex != -1) {
            message.getAuthor().addProperty("avatar", c.getString(columnIndex));
        }
        if (message.isServiceMessage()) {
            columnIndex = c.getColumnIndex("SERVICE_AUTHOR_ID");
            // SERVICE_AUTHOR_ID and AUTHOR_USERNAME are read here without a -1 check.
            message.getAuthor().addProperty("id", c.getString(columnIndex));
            columnIndex = c.getColumnIndex("AUTHOR_USERNAME");
            message.getAuthor().addProperty("username", c.getString(columnIndex));
        } else if (message.isUserMessage()) {
            message.getAuthor().addProperty("id",c.getInt(c.getColumnIndex("USER_AUTHOR_ID")));
        }
        message.setTime(c.getString(c.getColumnIndex("MESSAGE_TIME")));
        message.setUserTime(c.getString(c.getColumnIndex("MESSAGE_USER_TIME")));
        message.setTitle(c.getString(c.getColumnIndex("MESSAGE_TITLE")));
        message.setChannelId(c.getInt(c.getColumnIndex("CHANNEL_ID")));
        message.setOrganizationId(c.getInt(c.getColumnIndex("ORGANIZATION_ID")));
        columnIndex = c.getColumnIndex("TRUNCATED");
        if (columnIndex != -1) {
            message.setTruncated(c.getInt(columnIndex) == 0 ? false : true);
        }
        columnIndex = c.getColumnIndex("DELETED");
        if (columnIndex != -1) {
            message.setDeletedTimeString(c.getString(columnIndex));
        }
        // Gson returns null for a null JSON string, so a message without pending upload info gets
        // a null FileInfo rather than an empty one.
        columnIndex = c.getColumnIndex("FILE_INFO_GSON");
        if (columnIndex != -1) {
            String fileInfoJson = c.getString(columnIndex);
            FileInfo fileInfo = new Gson().fromJson(fileInfoJson, FileInfo.class);
            message.setFileInfoOfFileToBeUploaded(fileInfo);
        }
        columnIndex = c.getColumnIndex("FILE_UPLOAD_PROGRESS");
        if (columnIndex != -1) {
            int uploadProgress = c.getInt(columnIndex);
            message.setUploadProgress(uploadProgress);
        }
        // ATTACHMENTS_JSON and LINK_ATTACHMENTS_JSON are read without a -1 check, so every table
        // passed to this mapper needs both columns. A NULL column leaves the message's list unset.
        String attachmentsJson = c.getString(c.getColumnIndex("ATTACHMENTS_JSON"));
        if (attachmentsJson != null) {
            ArrayList<Attachment> attachments = Attachment.getArrayListFromJson(attachmentsJson);
            message.setAttachments(attachments);
        }
        String linkAttachmentsJson = c.getString(c.getColumnIndex("LINK_ATTACHMENTS_JSON"));
        if (linkAttachmentsJson != null) {
            ArrayList<LinkAttachment> linkAttachments = LinkAttachment.getArrayListFromJson(linkAttachmentsJson);
            message.setLinkAttachments(linkAttachments);
        }
        // The tag, action text and doc type are set only when the column exists and is non-null,
        // so the model keeps its own default otherwise.
        columnIndex = c.getColumnIndex("MESSAGE_TAG");
        if (columnIndex != -1) {
            String messageTag = c.getString(columnIndex);
            if (messageTag != null) {
                message.setMessageTag(messageTag);
            }
        }
        columnIndex = c.getColumnIndex("MESSAGE_ACTION");
        if (columnIndex != -1) {
            String actionText = c.getString(columnIndex);
            if (actionText != null) {
                message.setActionText(actionText);
            }
        }
        columnIndex = c.getColumnIndex("MESSAGE_DOC_TYPE");
        if (columnIndex != -1) {
            String docType = c.getString(columnIndex);
            if (docType != null) {
                message.setDocType(docType);
            }
        }
        return message;
    }

    /**
     * Inverse of insertFileInFileBrowserTable. It reads every column directly and rebuilds the
     * nested Author from the five flattened author columns.
     */
    private SearchFilesResponse.SharedFilesResult cursorToFileBrowserResult(Cursor c) {
        SearchFilesResponse.SharedFilesResult result = new SearchFilesResponse.SharedFilesResult();
        result.setMessageId(c.getString(c.getColumnIndex("COLUMN_FILE_MESSAGE_ID")));
        result.setCategory(c.getString(c.getColumnIndex("COLUMN_FILE_CATEGORY")));
        result.setName(c.getString(c.getColumnIndex("COLUMN_FILE_NAME")));
        String authorType = c.getString(c.getColumnIndex("COLUMN_FILE_AUTHOR_TYPE"));
        int authorId = c.getInt(c.getColumnIndex("COLUMN_FILE_AUTHOR_ID"));
        String avatarUrl = c.getString(c.getColumnIndex("COLUMN_FILE_AUTHOR_AVATAR_URL"));
        String displayName = c.getString(c.getColumnIndex("COLUMN_FILE_AUTHOR_DISPLAY_NAME"));
        String firstName = c.getString(c.getColumnIndex("COLUMN_FILE_AUTHOR_FIRST_NAME"));
        SearchFilesResponse.SharedFilesResult.Author author = new SearchFilesResponse.SharedFilesResult.Author();
        author.setId(authorId);
        author.setType(authorType);
        author.setDisplayName(displayName);
        author.setFirstName(firstName);
        author.setAvatarUrl(avatarUrl);
        result.setAuthor(author);
        result.setUrl(c.getString(c.getColumnIndex("COLUMN_FILE_URL")));
        result.setMimeType(c.getString(c.getColumnIndex("COLUMN_FILE_TYPE")));
        result.setTime(c.getString(c.getColumnIndex("COLUMN_FILE_TIME")));
        result.setThumbHeight(c.getInt(c.getColumnIndex("COLUMN_FILE_THUMBNAIL_HEIGHT")));
        result.setThumbWidth(c.getInt(c.getColumnIndex("COLUMN_FILE_THUMBNAIL_WIDTH")));
        result.setThumbUrl(c.getString(c.getColumnIndex("COLUMN_FILE_THUMBNAIL_URL")));
        return result;
    }

    /**
     * Clears all five tables on a background thread, for example when local data must be wiped.
     * The deletes are separate statements, so a failure part-way leaves the earlier tables already
     * empty.
     */
    public void deleteEverythingInDatabaseAsync() {
        AsyncTask<Void, Void, Void> deleteEverything = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                SQLiteDatabase database = dbHelper.getWritableDatabase();
                database.delete("TABLE_DRAFT_MESSAGES", null, null);
                database.delete("TABLE_MESSAGE_BUFFER", null, null);
                database.delete("MESSAGES", null, null);
                database.delete("TABLE_FILE_BROWSER", null, null);
                database.delete("TABLE_FILE_BROWSER_CACHE", null, null);
                return null;
            }
        };
        deleteEverything.execute();
    }

    /**
     * Sets the upload progress of one buffered message and returns the number of rows changed. It
     * returns 0 when the message is no longer in the buffer, for example once insertMessage has
     * moved it out.
     */
    public int updateProgressOfChannelMessage(String clientSideMessageId, int uploadProgress) {
        ContentValues values = new ContentValues();
        values.put("FILE_UPLOAD_PROGRESS", uploadProgress);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String where = "CLIENT_SIDE_MESSAGE_ID" + " = ? ";
        String[] whereArgs = { clientSideMessageId };
        int updatedRows = db.update("TABLE_MESSAGE_BUFFER", values, where, whereArgs);
        return updatedRows;
    }

    /**
     * Soft-deletes a message in place. The row stays, so paging and counts can still see it, but
     * its text, title, attachments, author ids and upload info are overwritten with empty strings
     * and DELETED records the deletion time. Returns the number of rows updated, 0 for an unknown
     * id.
     */
    public int markAsDeleted(String messageId, String deleteTime) {
        ContentValues values = new ContentValues();
        values.put("MESSAGE_TEXT", "");
        values.put("PLAIN_TEXT", "");
        values.put("MESSAGE_TITLE", "");
        values.put("DELETED", deleteTime);
        values.put("ATTACHMENTS_JSON", "");
        values.put("LINK_ATTACHMENTS_JSON", "");
        values.put("SERVICE_AUTHOR_ID", "");
        values.put("AUTHOR_USERNAME", "");
        values.put("USER_AUTHOR_ID", "");
        values.put("FILE_INFO_GSON", "");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String where = "MESSAGE_ID" + " = ? ";
        String[] whereArgs = { messageId };
        int updatedRows = db.update("MESSAGES", values, where, whereArgs);
        return updatedRows;
    }

    /**
     * Read-modify-write of the upload-failed flag inside the stored FileInfo JSON. It does nothing
     * when the buffered message or its file info is missing. Only FILE_INFO_GSON is rewritten; the
     * other columns keep their values.
     */
    public void markUploadFailedForMessageInBuffer(String clientSideMessageId, boolean failed) {
        ChannelMessage message = getMessageInBufferWithClientSideId(clientSideMessageId);
        if (message == null ||
                message.getFileInfoOfFileToBeUploaded() == null) {
            return;
        }
        FileInfo fileInfo = message.getFileInfoOfFileToBeUploaded();
        fileInfo.setUploadFailed(failed);
        Gson gson = new Gson();
        String fileInfoJson = gson.toJson(fileInfo);
        ContentValues values = new ContentValues();
        values.put("FILE_INFO_GSON", fileInfoJson);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String where = "CLIENT_SIDE_MESSAGE_ID" + " = ? ";
        String[] whereArgs = { clientSideMessageId };
        db.update("TABLE_MESSAGE_BUFFER", values, where, whereArgs);
    }

}
