/*
 * Maps a Uri to a file path first by scheme and then by document provider. File Uris give their
 * path directly. Document Uris are decoded per authority (external storage, downloads, media) and
 * may be resolved by querying the _data column. Other content Uris are asked for that column
 * directly. Every branch that finds nothing falls through to the display-name query at the end, so
 * the caller gets a path, a bare name or null.
 */
package com.welsabex.android.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

/**
 * Finds the file behind a Uri that a picker or a share intent handed to the app.
 */
public class RealPathUtil {

    private static final String TAG = "RealPathUtil";

    private RealPathUtil() {
        throw new AssertionError();
    }

    /**
     * Returns the file system path of a file:// Uri, or of a content:// Uri whose provider tells
     * the file's path (the media store, downloads, external storage documents). When the provider
     * keeps the path to itself, only the file's display name is returned, which still names the
     * copy that is made through the content resolver. Returns null when nothing is known.
     */
    public static String getPath(Context context, Uri uri) {
        // The literal's equalsIgnoreCase also covers a Uri with no scheme: it returns false, and
        // the next check then returns null.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }

        // Document Uris come from the system picker, and their id has to be decoded differently
        // for each provider.
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String documentId = DocumentsContract.getDocumentId(uri);
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                // "primary:Download/a.pdf" lies on the primary shared storage
                String[] split = documentId.split(":", 2);
                // The limit of 2 keeps later colons in the path, so "primary:a:b" gives
                // ["primary", "a:b"]. An id with no colon gives one element, so the length test
                // keeps split[1] from being read. Volumes other than primary fall through to the
                // display name.
                if ("primary".equalsIgnoreCase(split[0]) && split.length == 2) {
                    // Example: "primary:Download/a.pdf" becomes the external storage directory
                    // followed by "/Download/a.pdf".
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                // Newer releases use "raw:/storage/..." ids that already hold the path
                if (documentId.startsWith("raw:")) {
                    // Only the four-character prefix is dropped: "raw:/x/a.pdf" gives "/x/a.pdf".
                    return documentId.substring("raw:".length());
                }
                try {
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(documentId));
                    String path = getDataColumn(context, contentUri, null, null);
                    if (path != null) {
                        return path;
                    }
                } catch (NumberFormatException e) {
                    CLog.e(TAG, "Unexpected download document id " + documentId, e);
                }
            } else if ("com.android.providers.media.documents".equals(authority)) {
                // "image:42" is row 42 of the media store's images
                String[] split = documentId.split(":", 2);
                // Only the image, video and audio types map to a table; any other type leaves this
                // null and goes to the display name.
                Uri contentUri = null;
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                if (contentUri != null && split.length == 2) {
                    // The row is chosen by _id, with the part after the colon bound as a selection
                    // argument rather than joined into the selection string.
                    String path = getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
                    if (path != null) {
                        return path;
                    }
                }
            }
        } else {
            // A content Uri that did not come from a document provider is asked for the _data
            // column directly.
            String path = getDataColumn(context, uri, null, null);
            if (path != null) {
                return path;
            }
        }
        // Reached whenever every path lookup above failed; it returns a file name without any
        // directory.
        return getDisplayName(context, uri);
    }

    /**
     * Reads the media store's path column (_data) of the first matching row; null when the
     * provider has no such column or row.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        // Only the _data column is requested, but its index is still checked below because a
        // provider may return a cursor without it.
        String[] projection = {MediaStore.MediaColumns.DATA};
        // A null cursor from query is allowed, since try-with-resources skips close for a null
        // resource; the cursor is closed on every other path, including the early return.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (columnIndex != -1) {
                    // Only the first row is read, and the stored value may itself be null.
                    return cursor.getString(columnIndex);
                }
            }
        } catch (RuntimeException e) {
            // Providers that refuse the projection throw instead of returning no rows
            CLog.e(TAG, "Could not read the path of " + uri, e);
        }
        return null;
    }

    /**
     * Reads the OpenableColumns display name of the first row. Unlike getDataColumn it catches
     * nothing, so an exception from the provider reaches the caller of getPath.
     */
    private static String getDisplayName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (columnIndex != -1) {
                    return cursor.getString(columnIndex);
                }
            }
        }
        return null;
    }
}
