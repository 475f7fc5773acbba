/*
 * Defines and migrates the local SQLite store for messages. It holds five tables: received
 * messages, an outgoing message buffer, one draft per channel, a file-browser listing and a file
 * download cache. A fresh install gets every table at the current schema from onCreate. An older
 * database instead goes through onUpgrade, which runs every step newer than the stored version in
 * ascending order. Each added column goes through addColumnToSQLTableWithCheck, which first probes
 * the table with existsColumnInTable and, if the probe fails, drops and rebuilds MESSAGES,
 * TABLE_MESSAGE_BUFFER or TABLE_DRAFT_MESSAGES at the latest schema. onDowngrade reuses onUpgrade.
 */
package com.welsabex.android.channels.messages.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welsabex.android.utils.CLog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Opening is lazy: SQLiteOpenHelper calls onCreate or onUpgrade the first time a readable or
 * writable database is requested, and then stores DATABASE_VERSION in the file.
 */
public class MessageReaderDbHelper extends SQLiteOpenHelper {
    /**
     * Raising this value makes the framework call onUpgrade with the stored version. A schema
     * change therefore needs both an edit to onCreate (fresh installs run only onCreate) and a new
     * block in onUpgrade, or the two paths end up with different tables.
     */
    private static final int DATABASE_VERSION = 19;
    private static final String DATABASE_NAME = "WelsaBex.db";

    public MessageReaderDbHelper(Context context) {
        // Passing the application context means a long-lived helper does not keep an Activity or
        // other short-lived context reachable.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // LOCAL_ID is the local row key, and MESSAGE_ID is UNIQUE, so a second row with the same
        // non-null server id breaks the constraint, while SQLite still allows many NULL ids. In
        // upgraded databases the columns added later with ALTER TABLE sit at the end rather than
        // in this order, so rows must be read by column name and never by position.
        db.execSQL(
                "CREATE TABLE MESSAGES(" +
                        "LOCAL_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "MESSAGE_ID TEXT UNIQUE," +
                        "CLIENT_SIDE_MESSAGE_ID TEXT," +
                        "MESSAGE_TEXT TEXT," +
                        "PLAIN_TEXT TEXT," +
                        "MESSAGE_TITLE TEXT," +

                        "AUTHOR_TYPE TEXT NOT NULL," +
                        "AUTHOR_DISPLAY_NAME TEXT," +
                        "AUTHOR_AVATAR_URL TEXT," +
                        "AUTHOR_FIRST_NAME TEXT," +
                        "USER_AUTHOR_ID INTEGER," +
                        "SERVICE_AUTHOR_ID TEXT," +
                        "AUTHOR_USERNAME TEXT, " +

                        "MESSAGE_TIME TEXT NOT NULL, " +
                        "MESSAGE_USER_TIME TEXT," +
                        "CHANNEL_ID INTEGER NOT NULL," +
                        "ORGANIZATION_ID INTEGER NOT NULL," +
                        "ATTACHMENTS_JSON TEXT," +
                        "LINK_ATTACHMENTS_JSON TEXT," +

                        "TRUNCATED INTEGER," +
                        "DELETED TEXT," +
                        "FILE_INFO_GSON TEXT," +
                        "MESSAGE_TAG TEXT," +
                        "MESSAGE_ACTION TEXT," +
                        "MESSAGE_DOC_TYPE TEXT" +
                        ");"
        );

        // Mirrors MESSAGES but has no author display fields and no TRUNCATED, DELETED or
        // tag/action/doc-type columns, and adds FILE_UPLOAD_PROGRESS. The same definition is
        // repeated in onCreate, upgrade steps 1, 9 and 11 and the rebuild switch, so a change must
        // be copied to all five places.
        db.execSQL(
                "CREATE TABLE TABLE_MESSAGE_BUFFER(" +
                        "LOCAL_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "MESSAGE_ID TEXT UNIQUE," +
                        "CLIENT_SIDE_MESSAGE_ID TEXT," +
                        "MESSAGE_TEXT TEXT," +
                        "PLAIN_TEXT TEXT," +
                        "MESSAGE_TITLE TEXT," +
                        "AUTHOR_TYPE TEXT NOT NULL," +
                        "USER_AUTHOR_ID INTEGER," +
                        "SERVICE_AUTHOR_ID TEXT," +
                        "AUTHOR_USERNAME TEXT, " +
                        "MESSAGE_TIME TEXT NOT NULL, " +
                        "MESSAGE_USER_TIME TEXT," +
                        "CHANNEL_ID INTEGER NOT NULL," +
                        "ORGANIZATION_ID INTEGER NOT NULL," +
                        "ATTACHMENTS_JSON TEXT," +
                        "LINK_ATTACHMENTS_JSON TEXT," +

                        "FILE_INFO_GSON TEXT," +
                        "FILE_UPLOAD_PROGRESS INTEGER" +
                        ");"
        );

        // Keyed by CHANNEL_ID, so the table holds at most one draft per channel. Because of
        // AUTOINCREMENT, an insert that omits CHANNEL_ID gets a generated key instead of failing.
        db.execSQL(
                "CREATE TABLE TABLE_DRAFT_MESSAGES(" +
                        "CHANNEL_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "MESSAGE_TEXT TEXT" +
                        ");"
        );

        // COLUMN_FILE_MESSAGE_ID is UNIQUE, giving at most one listing row per non-null message
        // id. Thumbnail height and width are stored as TEXT, so callers must convert them to
        // numbers themselves.
        db.execSQL(
                "CREATE TABLE TABLE_FILE_BROWSER(" +
                        "LOCAL_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "COLUMN_FILE_MESSAGE_ID TEXT UNIQUE," +
                        "CHANNEL_ID INTEGER," +
                        "COLUMN_FILE_CATEGORY TEXT," +
                        "COLUMN_FILE_NAME TEXT," +
                        "COLUMN_FILE_AUTHOR_ID INTEGER," +
                        "COLUMN_FILE_AUTHOR_TYPE TEXT," +
                        "COLUMN_FILE_URL TEXT," +
                        "COLUMN_FILE_AUTHOR_DISPLAY_NAME TEXT," +
                        "COLUMN_FILE_AUTHOR_FIRST_NAME TEXT," +
                        "COLUMN_FILE_AUTHOR_AVATAR_URL TEXT," +
                        "COLUMN_FILE_TYPE TEXT," +
                        "COLUMN_FILE_TIME TEXT," +
                        "COLUMN_FILE_THUMBNAIL_HEIGHT TEXT," +
                        "COLUMN_FILE_THUMBNAIL_WIDTH TEXT," +
                        "COLUMN_FILE_THUMBNAIL_URL TEXT" +
                        ");"
        );

        // COLUMN_FILE_URL is the primary key, so each URL maps to a single cached local path. Each
        // entry is stamped with an integer millisecond time and its channel.
        db.execSQL(
                "CREATE TABLE TABLE_FILE_BROWSER_CACHE(" +
                        "COLUMN_FILE_URL TEXT PRIMARY KEY," +
                        "COLUMN_FILE_PATH TEXT, " +
                        "COLUMN_FILE_CACHED_TIME_MS INTEGER," +
                        "CHANNEL_ID INTEGER" +
                        ");"
        );
    }

    /**
     * The blocks are independent ifs, not else-ifs, so every block whose threshold is at least
     * oldVersion runs, in order. For example, oldVersion 10 runs blocks 10, 11, 12, 13, 14, 15,
     * 16, 17 and 18. newVersion is not consulted. Later blocks may re-add columns that an earlier
     * rebuild already created, and the existence check turns those into no-ops.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The oldest databases get the client-side id on MESSAGES, while the buffer is replaced
        // outright rather than altered.
        if (oldVersion <= 1) {
            addColumnToSQLTableWithCheck(db,
                    "MESSAGES",
                    "CLIENT_SIDE_MESSAGE_ID",
                    "TEXT");
            // Dropping the buffer discards any rows still waiting in it before the table is
            // recreated with the then-current buffer columns.
            db.execSQL("DROP TABLE IF EXISTS TABLE_MESSAGE_BUFFER");
            db.execSQL(
                    "CREATE TABLE TABLE_MESSAGE_BUFFER(" +
                            "LOCAL_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "MESSAGE_ID TEXT UNIQUE," +
                            "CLIENT_SIDE_MESSAGE_ID TEXT," +
                            "MESSAGE_TEXT TEXT," +
                            "PLAIN_TEXT TEXT," +
                            "MESSAGE_TITLE TEXT," +
                            "AUTHOR_TYPE TEXT NOT NULL," +
                            "USER_AUTHOR_ID INTEGER," +
                            "SERVICE_AUTHOR_ID TEXT," +
                            "AUTHOR_USERNAME TEXT, " +
                            "MESSAGE_TIME TEXT NOT NULL, " +
                            "MESSAGE_USER_TIME TEXT," +
                            "CHANNEL_ID INTEGER NOT NULL," +
                            "ORGANIZATION_ID INTEGER NOT NULL," +
                            "ATTACHMENTS_JSON TEXT," +
                            "LINK_ATTACHMENTS_JSON TEXT," +

                            "FILE_INFO_GSON TEXT," +
                            "FILE_UPLOAD_PROGRESS INTEGER" +
                            ");"
            );
        }
        // Recreating the draft table loses every saved draft for databases at version 3 or below.
        if (oldVersion <= 3) {
            db.execSQL("DROP TABLE IF EXISTS TABLE_DRAFT_MESSAGES");
            db.execSQL(
                    "CREATE TABLE TABLE_DRAFT_MESSAGES(" +
                            "CHANNEL_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "MESSAGE_TEXT TEXT" +
                            ");"
            );
        }
        // When block 1 or 9 has just rebuilt the buffer, it already has PLAIN_TEXT, so the check
        // skips the buffer and only MESSAGES is altered.
        if (oldVersion <= 4) {
            addColumnToSQLTableWithCheck(db, "MESSAGES", "PLAIN_TEXT", "TEXT");
            addColumnToSQLTableWithCheck(db, "TABLE_MESSAGE_BUFFER", "PLAIN_TEXT", "TEXT");
        }
        if (oldVersion <= 5) {
            addColumnToSQLTableWithCheck(db, "MESSAGES", "ATTACHMENTS_JSON", "TEXT");
            addColumnToSQLTableWithCheck(db, "TABLE_MESSAGE_BUFFER", "ATTACHMENTS_JSON", "TEXT");
        }
        // TRUNCATED exists only on MESSAGES; the buffer schema never has it.
        if (oldVersion <= 6) {
            addColumnToSQLTableWithCheck(db, "MESSAGES", "TRUNCATED", "INTEGER");
        }
        // A second buffer rebuild for databases at version 9 or below, which again discards
        // pending buffered rows.
        if (oldVersion <= 9) {
            db.execSQL("DROP TABLE IF EXISTS TABLE_MESSAGE_BUFFER");
            db.execSQL(
                    "CREATE TABLE TABLE_MESSAGE_BUFFER(" +
                            "LOCAL_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "MESSAGE_ID TEXT UNIQUE," +
                            "CLIENT_SIDE_MESSAGE_ID TEXT," +
                            "MESSAGE_TEXT TEXT," +
                            "PLAIN_TEXT TEXT," +
                            "MESSAGE_TITLE TEXT," +
                            "AUTHOR_TYPE TEXT NOT NULL," +
                            "USER_AUTHOR_ID INTEGER," +
                            "SERVICE_AUTHOR_ID TEXT," +
                            "AUTHOR_USERNAME TEXT, " +
                            "MESSAGE_TIME TEXT NOT NULL, " +
                            "MESSAGE_USER_TIME TEXT," +
                            "CHANNEL_ID INTEGER NOT NULL," +
                            "ORGANIZATION_ID INTEGER NOT NULL," +
                            "ATTACHMENTS_JSON TEXT," +
                            "LINK_ATTACHMENTS_JSON TEXT," +

                            "FILE_INFO_GSON TEXT," +
                            "FILE_UPLOAD_PROGRESS INTEGER" +
                            ");"
            );
        }
        // DELETED is stored as TEXT and added only to MESSAGES.
        if (oldVersion <= 10) {
            addColumnToSQLTableWithCheck(db, "MESSAGES", "DELETED", "TEXT");
        }
        // Both the buffer and the draft table are rebuilt here, so a database at version 11 or
        // below loses buffered messages and drafts together.
        if (oldVersion <= 11) {
            db.execSQL("DROP TABLE IF EXISTS TABLE_MESSAGE_BUFFER");
            db.execSQL(
                    "CREATE TABLE TABLE_MESSAGE_BUFFER(" +
                            "LOCAL_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "MESSAGE_ID TEXT UNIQUE," +
                            "CLIENT_SIDE_MESSAGE_ID TEXT," +
                            "MESSAGE_TEXT TEXT," +
                            "PLAIN_TEXT TEXT," +
                            "MESSAGE_TITLE TEXT," +
                            "AUTHOR_TYPE TEXT NOT NULL," +
                            "USER_AUTHOR_ID INTEGER," +
                            "SERVICE_AUTHOR_ID TEXT," +
                            "AUTHOR_USERNAME TEXT, " +
                            "MESSAGE_TIME TEXT NOT NULL, " +
                            "MESSAGE_USER_TIME TEXT," +
                            "CHANNEL_ID INTEGER NOT NULL," +
                            "ORGANIZATION_ID INTEGER NOT NULL," +
                            "ATTACHMENTS_JSON TEXT," +
                            "LINK_ATTACHMENTS_JSON TEXT," +

                            "FILE_INFO_GSON TEXT," +
                            "FILE_UPLOAD_PROGRESS INTEGER" +
                            ");"
            );
            db.execSQL("DROP TABLE IF EXISTS TABLE_DRAFT_MESSAGES");
            db.execSQL(
                    "CREATE TABLE TABLE_DRAFT_MESSAGES(" +
                            "CHANNEL_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "MESSAGE_TEXT TEXT" +
                            ");"
            );
        }
        // FILE_INFO_GSON is added to both message tables. A buffer rebuilt by block 9 or 11
        // already has it, so that call changes nothing.
        if (oldVersion <= 12) {
            addColumnToSQLTableWithCheck(db, "MESSAGES", "FILE_INFO_GSON", "TEXT");
            addColumnToSQLTableWithCheck(db, "TABLE_MESSAGE_BUFFER", "FILE_INFO_GSON", "TEXT");
        }
        // Needed for buffers that came through none of the rebuild blocks; others already carry
        // the column.
        if (oldVersion <= 13) {
            addColumnToSQLTableWithCheck(db, "TABLE_MESSAGE_BUFFER", "FILE_UPLOAD_PROGRESS", "INTEGER");
        }
        // DROP TABLE IF EXISTS makes this step work whether or not the file-browser table already
        // exists, and any listing rows are discarded.
        if (oldVersion <= 14) {
            db.execSQL("DROP TABLE IF EXISTS TABLE_FILE_BROWSER");
            db.execSQL(
                    "CREATE TABLE TABLE_FILE_BROWSER(" +
                            "LOCAL_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "COLUMN_FILE_MESSAGE_ID TEXT UNIQUE," +
                            "CHANNEL_ID INTEGER," +
                            "COLUMN_FILE_CATEGORY TEXT," +
                            "COLUMN_FILE_NAME TEXT," +
                            "COLUMN_FILE_AUTHOR_ID INTEGER," +
                            "COLUMN_FILE_AUTHOR_TYPE TEXT," +
                            "COLUMN_FILE_URL TEXT," +
                            "COLUMN_FILE_AUTHOR_DISPLAY_NAME TEXT," +
                            "COLUMN_FILE_AUTHOR_FIRST_NAME TEXT," +
                            "COLUMN_FILE_AUTHOR_AVATAR_URL TEXT," +
                            "COLUMN_FILE_TYPE TEXT," +
                            "COLUMN_FILE_TIME TEXT," +
                            "COLUMN_FILE_THUMBNAIL_HEIGHT TEXT," +
                            "COLUMN_FILE_THUMBNAIL_WIDTH TEXT," +
                            "COLUMN_FILE_THUMBNAIL_URL TEXT" +
                            ");"
            );
        }
        // Same pattern for the download cache: the table is dropped if present, then recreated
        // empty.
        if (oldVersion <= 15) {
            db.execSQL("DROP TABLE IF EXISTS TABLE_FILE_BROWSER_CACHE");
            db.execSQL(
                    "CREATE TABLE TABLE_FILE_BROWSER_CACHE(" +
                            "COLUMN_FILE_URL TEXT PRIMARY KEY," +
                            "COLUMN_FILE_PATH TEXT, " +
                            "COLUMN_FILE_CACHED_TIME_MS INTEGER," +
                            "CHANNEL_ID INTEGER" +
                            ");"
            );
        }
        // Link attachments are added to both message tables, again relying on the check to skip
        // tables rebuilt with the column.
        if (oldVersion <= 16) {
            addColumnToSQLTableWithCheck(db, "MESSAGES", "LINK_ATTACHMENTS_JSON", "TEXT");
            addColumnToSQLTableWithCheck(db, "TABLE_MESSAGE_BUFFER", "LINK_ATTACHMENTS_JSON", "TEXT");
        }
        // A database at version 14 or below has just had TABLE_FILE_BROWSER recreated by block 14
        // with these three author columns, so only MESSAGES changes for it. From version 15 to 17
        // the file-browser table is altered as well.
        if (oldVersion <= 17) {
            addColumnToSQLTableWithCheck(db, "MESSAGES", "AUTHOR_AVATAR_URL", "TEXT");
            addColumnToSQLTableWithCheck(db, "MESSAGES", "AUTHOR_DISPLAY_NAME", "TEXT");
            addColumnToSQLTableWithCheck(db, "MESSAGES", "AUTHOR_FIRST_NAME", "TEXT");

            addColumnToSQLTableWithCheck(db, "TABLE_FILE_BROWSER", "COLUMN_FILE_AUTHOR_DISPLAY_NAME", "TEXT");
            addColumnToSQLTableWithCheck(db, "TABLE_FILE_BROWSER", "COLUMN_FILE_AUTHOR_FIRST_NAME", "TEXT");
            addColumnToSQLTableWithCheck(db, "TABLE_FILE_BROWSER", "COLUMN_FILE_AUTHOR_AVATAR_URL", "TEXT");
        }
        // The newest migration step; the next schema change belongs in a block tested against 19.
        if (oldVersion <= 18) {
            addColumnToSQLTableWithCheck(db, "MESSAGES", "MESSAGE_TAG", "TEXT");
            addColumnToSQLTableWithCheck(db, "MESSAGES", "MESSAGE_ACTION", "TEXT");
            addColumnToSQLTableWithCheck(db, "MESSAGES", "MESSAGE_DOC_TYPE", "TEXT");
        }
    }

    /**
     * Adds a column only when it is missing, using a three-way probe result: false issues ALTER
     * TABLE, true does nothing, and null drops the table and rebuilds it. The table and column
     * names are concatenated straight into SQL, and every caller here passes constant names.
     */
    private void addColumnToSQLTableWithCheck(SQLiteDatabase db, String tableName, String columnName, String columnType) {
        // A boxed Boolean is used so null can carry the third outcome, that the table could not be
        // read.
        Boolean columnExistsInTable = existsColumnInTable(db, tableName, columnName);
        if (columnExistsInTable != null) {
            if (!columnExistsInTable) {
                // ADD COLUMN appends the column at the end of the table, and existing rows read
                // NULL in it.
                db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnType + ";");
            }
        } else {
            // The table could not be inspected, so it is recreated from scratch
            try {
                // Any rows in the table are lost at this point, before the rebuild below.
                db.execSQL("DROP TABLE IF EXISTS " + tableName);
                // Each rebuild uses the latest full schema, so later checks against the same table
                // in this upgrade find their columns already present and skip. A name with no
                // matching case is dropped and not recreated.
                switch (tableName) {
                    case "MESSAGES":
                        db.execSQL(
                                "CREATE TABLE MESSAGES(" +
                                        "LOCAL_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                        "MESSAGE_ID TEXT UNIQUE," +
                                        "CLIENT_SIDE_MESSAGE_ID TEXT," +
                                        "MESSAGE_TEXT TEXT," +
                                        "PLAIN_TEXT TEXT," +
                                        "MESSAGE_TITLE TEXT," +

                                        "AUTHOR_TYPE TEXT NOT NULL," +
                                        "AUTHOR_DISPLAY_NAME TEXT," +
                                        "AUTHOR_AVATAR_URL TEXT," +
                                        "AUTHOR_FIRST_NAME TEXT," +
                                        "USER_AUTHOR_ID INTEGER," +
                                        "SERVICE_AUTHOR_ID TEXT," +
                                        "AUTHOR_USERNAME TEXT, " +

                                        "MESSAGE_TIME TEXT NOT NULL, " +
                                        "MESSAGE_USER_TIME TEXT," +
                                        "CHANNEL_ID INTEGER NOT NULL," +
                                        "ORGANIZATION_ID INTEGER NOT NULL," +
                                        "ATTACHMENTS_JSON TEXT," +
                                        "LINK_ATTACHMENTS_JSON TEXT," +

                                        "TRUNCATED INTEGER," +
                                        "DELETED TEXT," +
                                        "FILE_INFO_GSON TEXT," +
                                        "MESSAGE_TAG TEXT," +
                                        "MESSAGE_ACTION TEXT," +
                                        "MESSAGE_DOC_TYPE TEXT" +
                                        ");"
                        );
                        // Without the break, the MESSAGES case would fall through and also create
                        // the buffer table.
                        break;
                    case "TABLE_MESSAGE_BUFFER":
                        db.execSQL(
                                "CREATE TABLE TABLE_MESSAGE_BUFFER(" +
                                        "LOCAL_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                        "MESSAGE_ID TEXT UNIQUE," +
                                        "CLIENT_SIDE_MESSAGE_ID TEXT," +
                                        "MESSAGE_TEXT TEXT," +
                                        "PLAIN_TEXT TEXT," +
                                        "MESSAGE_TITLE TEXT," +
                                        "AUTHOR_TYPE TEXT NOT NULL," +
                                        "USER_AUTHOR_ID INTEGER," +
                                        "SERVICE_AUTHOR_ID TEXT," +
                                        "AUTHOR_USERNAME TEXT, " +
                                        "MESSAGE_TIME TEXT NOT NULL, " +
                                        "MESSAGE_USER_TIME TEXT," +
                                        "CHANNEL_ID INTEGER NOT NULL," +
                                        "ORGANIZATION_ID INTEGER NOT NULL," +
                                        "ATTACHMENTS_JSON TEXT," +
                                        "LINK_ATTACHMENTS_JSON TEXT," +

                                        "FILE_INFO_GSON TEXT," +
                                        "FILE_UPLOAD_PROGRESS INTEGER" +
                                        ");"
                        );
                        break;
                    case "TABLE_DRAFT_MESSAGES":
                        db.execSQL(
                                "CREATE TABLE TABLE_DRAFT_MESSAGES(" +
                                        "CHANNEL_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                                        "MESSAGE_TEXT TEXT" +
                                        ");"
                        );
                        break;
                }
            } catch (Exception e) {
                // Errors from dropping or recreating are recorded and swallowed, so onUpgrade
                // carries on with its remaining steps.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * SQLiteOpenHelper's default onDowngrade throws. Here a downgrade always has oldVersion
     * greater than 19, for example 20 to 19, and every upgrade block tests oldVersion at 18 or
     * below, so no block runs and the existing tables are kept as they are.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    // Returns null when the table could not be queried
    private Boolean existsColumnInTable(SQLiteDatabase db, String tableName, String columnName) {
        // Declared outside the try so the finally block can close it on both the success and the
        // failure path.
        Cursor mCursor = null;
        try {
            // LIMIT 0 fetches no rows, but the cursor still carries the table's column names. The
            // query throws if the table does not exist.
            mCursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            // getColumnIndex returns -1 for a name absent from the result, so any other index
            // means the column exists.
            return mCursor.getColumnIndex(columnName) != -1;
        } catch (Exception e) {
            // The error is logged locally and sent to Crashlytics, and null tells the caller to
            // rebuild the table rather than alter it.
            CLog.d("ExistsColumnInTable", "When checking whether a column exists in the table, an error occurred: " + e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("When checking whether a column exists in the table, an error occurred: " + e.getMessage()));
            return null;
        } finally {
            // The cursor stays null when rawQuery itself threw, so it is closed only when it was
            // actually opened.
            if (mCursor != null) {
                mCursor.close();
            }
        }
    }

}
