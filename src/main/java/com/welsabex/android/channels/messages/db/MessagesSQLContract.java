/*
 * Defines the SQLite table and column names for stored channel messages, a message buffer,
 * per-channel drafts, a file browser list and a URL-to-path file cache, and builds each CREATE
 * TABLE statement by concatenating those names. Several column constants are shared between
 * tables, so renaming one changes every statement that uses it and the schema of each such table.
 * Each CREATE string is one complete statement ending in a semicolon, and because none uses IF NOT
 * EXISTS, running one against a database that already has the table fails.
 */
package com.welsabex.android.channels.messages.db;

/**
 * SQL contract class for messages
 */

public final class MessagesSQLContract {
    public static final String TABLE_MESSAGES = "MESSAGES";
    public static final String COLUMN_MESSAGE_TEXT = "MESSAGE_TEXT";

    /**
     * Declared TEXT UNIQUE in both the messages and buffer tables; SQLite treats NULLs as
     * distinct, so only repeated non-null ids conflict.
     */
    public static final String COLUMN_MESSAGE_ID = "MESSAGE_ID";
    public static final String COLUMN_TRUNCATED = "TRUNCATED";
    public static final String COLUMN_AUTHOR_FIRST_NAME = "AUTHOR_FIRST_NAME";
    public static final String COLUMN_AUTHOR_USERNAME = "AUTHOR_USERNAME";
    public static final String COLUMN_AUTHOR_DISPLAY_NAME = "AUTHOR_DISPLAY_NAME";
    public static final String COLUMN_AUTHOR_AVATAR_URL = "AUTHOR_AVATAR_URL";
    public static final String COLUMN_AUTHOR_TYPE = "AUTHOR_TYPE";
    /**
     * Stored as TEXT and NOT NULL in both message tables, so an insert without a time is rejected.
     */
    public static final String COLUMN_MESSAGE_TIME = "MESSAGE_TIME";
    public static final String COLUMN_MESSAGE_USER_TIME = "MESSAGE_USER_TIME";
    /**
     * Used only by the file browser table; unlike the message columns, its SQL name repeats the
     * COLUMN_ prefix.
     */
    public static final String COLUMN_FILE_AUTHOR_FIRST_NAME = "COLUMN_FILE_AUTHOR_FIRST_NAME";
    public static final String COLUMN_FILE_AUTHOR_DISPLAY_NAME = "COLUMN_FILE_AUTHOR_DISPLAY_NAME";
    /**
     * Appears in all five tables: NOT NULL in both message tables and the primary key of the draft
     * table.
     */
    public static final String COLUMN_CHANNEL_ID = "CHANNEL_ID";
    public static final String COLUMN_ATTACHMENTS_JSON = "ATTACHMENTS_JSON";
    public static final String COLUMN_LINK_ATTACHMENTS_JSON = "LINK_ATTACHMENTS_JSON";
    public static final String COLUMN_ORGANIZATION_ID = "ORGANIZATION_ID";
    public static final String COLUMN_CLIENT_SIDE_MESSAGE_ID = "CLIENT_SIDE_MESSAGE_ID";
    public static final String COLUMN_USER_AUTHOR_ID = "USER_AUTHOR_ID";
    public static final String COLUMN_SERVICE_AUTHOR_ID = "SERVICE_AUTHOR_ID";
    /**
     * Autoincrementing integer primary key of the messages, buffer and file browser tables.
     */
    public static final String COLUMN_LOCAL_ID = "LOCAL_ID";
    public static final String COLUMN_MESSAGE_PLAIN_TEXT = "PLAIN_TEXT";
    public static final String COLUMN_MESSAGE_TITLE = "MESSAGE_TITLE";
    public static final String COLUMN_DELETED = "DELETED";

    /**
     * Of the column names below, FILE_PATH and FILE_CACHED_TIME_MS are used only by the cache
     * table, FILE_URL by both tables, and the rest by the file browser table.
     */
    public static final String TABLE_FILE_BROWSER = "TABLE_FILE_BROWSER";
    public static final String COLUMN_FILE_TYPE = "COLUMN_FILE_TYPE";
    public static final String COLUMN_FILE_TIME = "COLUMN_FILE_TIME";
    public static final String COLUMN_FILE_NAME = "COLUMN_FILE_NAME";
    public static final String COLUMN_FILE_URL = "COLUMN_FILE_URL";
    public static final String COLUMN_FILE_PATH = "COLUMN_FILE_PATH";
    public static final String COLUMN_FILE_MESSAGE_ID = "COLUMN_FILE_MESSAGE_ID";
    public static final String COLUMN_FILE_CATEGORY = "COLUMN_FILE_CATEGORY";
    public static final String COLUMN_FILE_AUTHOR_ID = "COLUMN_FILE_AUTHOR_ID";
    public static final String COLUMN_FILE_AUTHOR_TYPE = "COLUMN_FILE_AUTHOR_TYPE";
    public static final String COLUMN_FILE_CACHED_TIME_MS = "COLUMN_FILE_CACHED_TIME_MS";
    public static final String COLUMN_FILE_THUMBNAIL_HEIGHT = "COLUMN_FILE_THUMBNAIL_HEIGHT";
    public static final String COLUMN_FILE_THUMBNAIL_WIDTH = "COLUMN_FILE_THUMBNAIL_WIDTH";
    public static final String COLUMN_FILE_THUMBNAIL_URL = "COLUMN_FILE_THUMBNAIL_URL";
    public static final String COLUMN_FILE_AUTHOR_AVATAR_URL = "COLUMN_FILE_AUTHOR_AVATAR_URL";

    /**
     * COLUMN_FILE_MESSAGE_ID is UNIQUE, so a second row with the same non-null message id
     * conflicts; file time and thumbnail sizes are stored as TEXT.
     */
    public static final String CREATE_TABLE_FILE_BROWSER = "CREATE TABLE " + TABLE_FILE_BROWSER + "(" + COLUMN_LOCAL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_FILE_MESSAGE_ID + " TEXT UNIQUE,"+ COLUMN_CHANNEL_ID + " INTEGER,"
            + COLUMN_FILE_CATEGORY + " TEXT," + COLUMN_FILE_NAME + " TEXT," + COLUMN_FILE_AUTHOR_ID + " INTEGER,"  + COLUMN_FILE_AUTHOR_TYPE + " TEXT,"+
            COLUMN_FILE_URL + " TEXT," + COLUMN_FILE_AUTHOR_DISPLAY_NAME + " TEXT,"+ COLUMN_FILE_AUTHOR_FIRST_NAME + " TEXT," + COLUMN_FILE_AUTHOR_AVATAR_URL + " TEXT,"
            + COLUMN_FILE_TYPE + " TEXT," + COLUMN_FILE_TIME + " TEXT," + COLUMN_FILE_THUMBNAIL_HEIGHT + " TEXT," +
            COLUMN_FILE_THUMBNAIL_WIDTH + " TEXT," + COLUMN_FILE_THUMBNAIL_URL + " TEXT"+");";


    public static final String TABLE_FILE_BROWSER_CACHE = "TABLE_FILE_BROWSER_CACHE";
    /**
     * Keyed by file URL, so the cache holds at most one path and cached time per URL, along with
     * the channel id of that row.
     */
    public static final String CREATE_TABLE_FILE_BROWSER_CACHE = "CREATE TABLE " + TABLE_FILE_BROWSER_CACHE + "(" + COLUMN_FILE_URL + " TEXT PRIMARY KEY," +
    COLUMN_FILE_PATH + " TEXT, " + COLUMN_FILE_CACHED_TIME_MS + " INTEGER," + COLUMN_CHANNEL_ID + " INTEGER);";


    public static final String TABLE_MESSAGE_BUFFER = "TABLE_MESSAGE_BUFFER";
    /**
     * Appears in both the messages and buffer tables.
     */
    public static final String COLUMN_FILE_INFO_GSON = "FILE_INFO_GSON";
    /**
     * Column of the buffer table only, stored as INTEGER.
     */
    public static final String COLUMN_FILE_UPLOAD_PROGRESS = "FILE_UPLOAD_PROGRESS";

    public static final String COLUMN_MESSAGE_ACTION = "MESSAGE_ACTION";
    public static final String COLUMN_MESSAGE_TAG = "MESSAGE_TAG";
    public static final String COLUMN_MESSAGE_DOC_TYPE = "MESSAGE_DOC_TYPE";

    /**
     * AUTHOR_TYPE, MESSAGE_TIME, CHANNEL_ID and ORGANIZATION_ID are NOT NULL, so an insert missing
     * any of them fails; TRUNCATED is stored as INTEGER while DELETED is TEXT.
     */
    public static final String CREATE_TABLE_MESSAGES = "CREATE TABLE " + TABLE_MESSAGES + "(" + COLUMN_LOCAL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_MESSAGE_ID + " TEXT UNIQUE," + COLUMN_CLIENT_SIDE_MESSAGE_ID + " TEXT," + COLUMN_MESSAGE_TEXT + " TEXT," + COLUMN_MESSAGE_PLAIN_TEXT + " TEXT," + COLUMN_MESSAGE_TITLE + " TEXT," +
            COLUMN_AUTHOR_TYPE + " TEXT NOT NULL," + COLUMN_AUTHOR_DISPLAY_NAME + " TEXT," + COLUMN_AUTHOR_AVATAR_URL + " TEXT," + COLUMN_AUTHOR_FIRST_NAME + " TEXT," +
            COLUMN_USER_AUTHOR_ID + " INTEGER," + COLUMN_SERVICE_AUTHOR_ID + " TEXT," + COLUMN_AUTHOR_USERNAME + " TEXT, " + COLUMN_MESSAGE_TIME + " TEXT NOT NULL, " +
            COLUMN_MESSAGE_USER_TIME + " TEXT,"+
            COLUMN_CHANNEL_ID + " INTEGER NOT NULL," + COLUMN_ORGANIZATION_ID + " INTEGER NOT NULL," + COLUMN_ATTACHMENTS_JSON + " TEXT," +
            COLUMN_LINK_ATTACHMENTS_JSON + " TEXT," + COLUMN_TRUNCATED + " INTEGER," + COLUMN_DELETED + " TEXT," + COLUMN_FILE_INFO_GSON + " TEXT," +
            COLUMN_MESSAGE_TAG + " TEXT," + COLUMN_MESSAGE_ACTION + " TEXT," + COLUMN_MESSAGE_DOC_TYPE + " TEXT" + ");";

    /**
     * Shares the core message columns with the messages table but lacks the author display name,
     * avatar and first name, TRUNCATED, DELETED, tag, action and doc type, and adds
     * FILE_UPLOAD_PROGRESS.
     */
    public static final String CREATE_TABLE_MESSAGE_BUFFER = "CREATE TABLE " + TABLE_MESSAGE_BUFFER + "(" + COLUMN_LOCAL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_MESSAGE_ID + " TEXT UNIQUE," + COLUMN_CLIENT_SIDE_MESSAGE_ID + " TEXT," + COLUMN_MESSAGE_TEXT + " TEXT," + COLUMN_MESSAGE_PLAIN_TEXT + " TEXT," + COLUMN_MESSAGE_TITLE + " TEXT," +
            COLUMN_AUTHOR_TYPE + " TEXT NOT NULL," + COLUMN_USER_AUTHOR_ID + " INTEGER," + COLUMN_SERVICE_AUTHOR_ID + " TEXT," + COLUMN_AUTHOR_USERNAME + " TEXT, " + COLUMN_MESSAGE_TIME + " TEXT NOT NULL, " +
            COLUMN_MESSAGE_USER_TIME + " TEXT,"+
            COLUMN_CHANNEL_ID + " INTEGER NOT NULL," + COLUMN_ORGANIZATION_ID + " INTEGER NOT NULL," + COLUMN_ATTACHMENTS_JSON + " TEXT," +
            COLUMN_LINK_ATTACHMENTS_JSON + " TEXT," + COLUMN_FILE_INFO_GSON + " TEXT," + COLUMN_FILE_UPLOAD_PROGRESS + " INTEGER" + ");";

    public static final String TABLE_DRAFT_MESSAGES = "TABLE_DRAFT_MESSAGES";
    /**
     * CHANNEL_ID is the primary key, so the table holds at most one draft text per channel.
     */
    public static final String CREATE_TABLE_DRAFT_MESSAGES = "CREATE TABLE " + TABLE_DRAFT_MESSAGES + "(" + COLUMN_CHANNEL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + COLUMN_MESSAGE_TEXT + " TEXT);";



}
