/*
 * Static helpers for the app's Android layer: comparators that order channel lists, parsers for
 * the in-app mention URLs, version-gated wrappers around platform APIs, and file, clipboard,
 * network, locale and logging utilities. The methods keep no state of their own. Several read the
 * shared WelsaBexApp and WelsaBexAPI singletons for the application context, auth token, session
 * flags and current user, so those must be set up before these methods are called. The four
 * mention parsers strip a fixed scheme prefix and then split on the next pipe. The copy and log
 * helpers write into the app's private storage, and deleteCache wipes both the cache and files
 * directories.
 */
package com.welsabex.android.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.core.content.FileProvider;

import com.welsabex.android.WelsaBexApp;
import com.welsabex.android.R;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.api.models.Channel;
import com.welsabex.android.api.models.User;
import com.facebook.common.memory.PooledByteBufferInputStream;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

import org.joda.time.DateTime;

public class Utils {
    /**
     * Exact length that tokenLooksValid requires; together with the character check, that means 40
     * ASCII letters or digits.
     */
    private static final int TOKEN_LENGTH = 40;

    /**
     * Throwing here keeps the class static-only, even if the constructor is reached through
     * reflection.
     */
    private Utils(){
        throw new AssertionError();
    }

    /**
     * Orders newest first by each element's activity time: the last message time, or the creation
     * time when that is 0. Elements that are not a Channel get 0, so they sink to the end.
     * Example: channels with last message times 500 and 300 compare as -1, so the 500 one leads.
     */
    public static final Comparator<Object> MOST_RECENT_COMPARATOR = (goUserChannel, t1) -> {
        // Most recently active channels first; falls back to creation time when there are no messages
        long channelTS = goUserChannel instanceof Channel ? ((Channel) goUserChannel).getLastMessageTime() == 0 ? ((Channel) goUserChannel).getCreatedTime() : ((Channel) goUserChannel).getLastMessageTime() : 0;
        long recentTS = t1 instanceof Channel ? ((Channel) t1).getLastMessageTime() == 0 ? ((Channel) t1).getCreatedTime() : ((Channel) t1).getLastMessageTime() : 0;
        // Comparing with branches keeps the result at -1, 0 or 1, however large the gap between
        // the long timestamps.
        if (channelTS > recentTS) {
            return -1;
        } else if (channelTS < recentTS) {
            return 1;
        } else {
            return 0;
        }
    };

    /**
     * Orders by pin count, highest first. An element that is not a Channel gets no count and is
     * treated as Integer.MIN_VALUE, so it sorts after every channel.
     */
    public static final Comparator<Object> COMPARATOR_MOST_FAVORED = (firstObj, secondObj) -> {
        Integer firstValue =  (firstObj instanceof Channel) ? ((Channel) firstObj).getPinCount() : null;
        Integer secondValue = (secondObj instanceof Channel) ? ((Channel) secondObj).getPinCount() : null;
        firstValue = firstValue != null ? firstValue : Integer.MIN_VALUE;
        secondValue = secondValue != null? secondValue : Integer.MIN_VALUE;
        // The arguments are swapped to get descending order: pin counts 5 and 2 give compare(2, 5)
        // = -1, so the element with 5 pins comes first.
        return Integer.compare(secondValue, firstValue);
    };

    public static Integer getUserIdFromUserMentionUrl(String urlModifield) {
        if (urlModifield.startsWith("cg://welsabex|user|")) {
            urlModifield = urlModifield.replace("cg://welsabex|user|", "");
            int index = urlModifield.indexOf("|");
            if (index != -1) {
                return Integer.parseInt(urlModifield.substring(0, index));
            }
        }
        return null;
    }

    public static String getUsernameFromUserMentionUrl(String urlModifield) {
        if (urlModifield.startsWith("cg://welsabex|user|")) {
            urlModifield = urlModifield.replace("cg://welsabex|user|", "");
            int index = urlModifield.indexOf("|");
            if (index != -1) {
                return urlModifield.replace(urlModifield.substring(0, index) + "|/chat/@", "");
            }
        }
        return null;
    }

    public static Integer getRoomIdFromRoomMentionUrl(String urlModifield) {
        if (urlModifield.startsWith("cg://welsabex|room|")) {
            urlModifield = urlModifield.replace("cg://welsabex|room|", "");
            int index = urlModifield.indexOf("|");
            if (index != -1) {
                return Integer.parseInt(urlModifield.substring(0, index));
            }
        }
        return null;
    }

    /**
     * Returns the room slug: in "7|/chat/general", removing "7|/chat/" leaves "general".
     */
    public static String getRoomSlugFromMentionUrl(String urlModifield) {
        if (urlModifield.startsWith("cg://welsabex|room|")) {
            urlModifield = urlModifield.replace("cg://welsabex|room|", "");
            int index = urlModifield.indexOf("|");
            if (index != -1) {
                return urlModifield.replace(urlModifield.substring(0, index) + "|/chat/", "");
            }
        }
        return null;
    }

    /**
     * Builds the Authorization header value from whatever token the API singleton holds at call
     * time, with the word Token as the scheme.
     */
    public static String getAuthorizationValue() {
        return "Token " + WelsaBexAPI.getInstance().getAuthToken();
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isApiXOrLater(int x) {
        return Build.VERSION.SDK_INT >= x;
    }

    /**
     * Uses the application context, so callers need no Context of their own. It returns true when
     * an active network exists and is connected or connecting.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) WelsaBexApp.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Reads the versionCode of the app's own package. Because that lookup cannot miss, the checked
     * exception is rethrown unchecked.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Sets the text as the primary clip and shows a short toast. Any exception is reported to
     * Crashlytics and turned into a false return instead of propagating.
     */
    public static boolean copyToClipboard(Context context, String text){
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Grape Clipboard", text);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(context, context.getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
            return true;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e.getCause());
            return false;
        }
    }

    /**
     * Returns true only for a non-null string of exactly TOKEN_LENGTH characters, all ASCII
     * letters or digits. The pattern finds any other character, so a 40-character token containing
     * one hyphen fails.
     */
    public static boolean tokenLooksValid(String token) {
        if (null == token) {
           return false;
        }
        Pattern pattern = Pattern.compile("[^a-zA-Z0-9]");
        return !pattern.matcher(token).find() && token.length() == TOKEN_LENGTH;
    }

    public static Uri resourceToUri(int resID) {
        return Uri.parse("res:///" + resID);
    }

    /**
     * The suffix check is case-sensitive and literal, so ".GIF" or a URL ending in a query string
     * returns false.
     */
    public static boolean isGif(String url) {
        return url.endsWith(".gif");
    }

    /**
     * Logs long text in 4000-character slices to stay under the per-line log size limit. Example:
     * length 9000 runs i = 0..2 and logs [0,4000), [4000,8000) and [8000,9000). Empty text logs
     * one empty slice.
     */
    public static void longLog(String tag, String text) {
        for (int i = 0; i <= text.length() / 4000; i++) {
            int start = i * 4000;
            int end = (i + 1) * 4000;
            // Clamps the last slice's end to the text length so substring does not go out of
            // range.
            end = end > text.length() ? text.length() : end;
            CLog.i(tag, text.substring(start, end));
        }
    }

    /**
     * Context.getDrawable exists from API 21; older devices go through Resources.getDrawable.
     */
    public static Drawable getDrawable(Context context, @DrawableRes int id) {
        if (isLollipopOrLater()) {
            return context.getDrawable(id);
        } else {
            return context.getResources().getDrawable(id);
        }
    }

    /**
     * View.setBackground was added in API 16, so older devices use setBackgroundDrawable. The
     * drawable is resolved through getDrawable in both cases.
     */
    public static void setBackgroundDrawable(Context context, View view, @DrawableRes int id) {
        if (isApiXOrLater(16)) {
            view.setBackground(getDrawable(context, id));
        } else {
            view.setBackgroundDrawable(getDrawable(context, id));
        }
    }

    /**
     * Same version gate for a drawable the caller already holds.
     */
    public static void setBackgroundDrawable(View view, Drawable drawable) {
        if (isApiXOrLater(16)) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Maps both a Java null and a JSON null to null; any other element is passed to Gson's
     * getAsString.
     */
    public static String getJsonElementAsString(JsonElement jsonElement) {
        return jsonElement != null && !jsonElement.isJsonNull() ? jsonElement.getAsString() : null;
    }

    /**
     * Divides by 1024 at each step and picks the largest unit whose whole part is nonzero.
     * Example: 1536 gives k = 1.5 and m below 1, so the result is "1.5 KB", while 500 gives "500
     * B". The pattern shows at most two decimals and uses the default locale's separators.
     */
    public static String getFileSizeString(long bytes) {
        double k = bytes / 1024.0;
        double m = (k / 1024.0);
        double g = (m / 1024.0);

        String stringFormat;
        // The int cast truncates, so 0.99 GB has a whole part of 0 and falls through to the MB
        // branch.
        if ((int) g != 0) {
            stringFormat = "GB";
            return new DecimalFormat("##.## " + stringFormat).format(g);

        } else if ((int) m != 0) {
            stringFormat = "MB";
            return new DecimalFormat("##.## " + stringFormat).format(m);

        } else if ((int) k != 0) {
            stringFormat = "KB";
            return new DecimalFormat("##.## " + stringFormat).format(k);

        } else {
            stringFormat = "B";
            return new DecimalFormat("##.## " + stringFormat).format(bytes);
        }
    }

    /**
     * Example output: "Android SDK: 30 (11)".
     */
    public static String getAndroidVersion() {
        String release = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;
        String result = "Android SDK: " + sdkVersion + " (" + release + ")";
        return result;
    }

    /**
     * Avoids repeating the maker when the model name already starts with it. The check is
     * case-sensitive, so a lower-case model prefix still gets the maker prepended.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Null or empty input gives "". Otherwise only the first character is upper-cased and the rest
     * is kept: "abc" becomes "Abc".
     */
    public static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Writes to the default log file name.
     */
    public static void logToFile(Context context, String logMessage) {
        logToFile(context, logMessage, "ConnectionServiceLogs.txt");
    }

    /**
     * Appends one line, made of a Joda DateTime timestamp in ISO form, " - " and the message, to a
     * file in app-private storage; the file is created on the first write. IO errors are printed,
     * not thrown. deleteCache removes these files too.
     */
    public static void logToFile(Context context, String logMessage, String filename) {
        try {
            logMessage = new DateTime().toString() + " - " + logMessage + "\n";
            FileOutputStream fos = context.openFileOutput(filename, Context.MODE_APPEND);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos);
            outputStreamWriter.write(logMessage);
            outputStreamWriter.flush();
            outputStreamWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * PowerManager.isInteractive exists from API 20; earlier devices use isScreenOn.
     */
    public static boolean isScreenOn(Context context) {
        boolean screenOn;

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (Utils.isApiXOrLater(20)) {
            screenOn = powerManager.isInteractive();
        } else {
            screenOn = powerManager.isScreenOn();
        }
        return screenOn;
    }

    /**
     * Compares this thread's looper with the main looper. A thread without a looper gets null and
     * so counts as not main. The log tag carries YES or NO, and the caller's label is the message.
     */
    public static boolean isMainThread(String start){
        boolean isMain = Looper.getMainLooper() == Looper.myLooper();
        CLog.w("isMainThread? " + (isMain ? "YES -" :  "NO -"), start);
        return isMain;
    }

    /**
     * Places the caret after the last character of the current text.
     */
    public static void moveCursorToEditTextEnd(EditText variableEditText) {
        variableEditText.setSelection(variableEditText.getText().length());
    }

    /**
     * Streams the pooled buffer into destinationDir/filename in 1 KB reads, creating missing
     * directories first, and returns the new absolute path. An existing file of that name is
     * overwritten. A null directory makes the name resolve against the working directory. The
     * input stream is closed here, so callers must not reuse it.
     */
    public static String copyToDirectory(PooledByteBufferInputStream inputStream, File destinationDir, String filename) throws IOException {
        if (destinationDir != null && !destinationDir.exists() && !destinationDir.mkdirs()) {
            throw new IOException("Cannot create dir " + destinationDir.getAbsolutePath());
        }

        final File newFile = new File(destinationDir, filename);
        final OutputStream outputStream = new FileOutputStream(newFile);
        byte[] buffer = new byte[1024];
        int len;
        // read returns -1 at the end of the stream, and the loop also stops on a zero-length read.
        while ((len = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, len);
        }

        inputStream.close();
        outputStream.close();
        return newFile.getAbsolutePath();
    }

    public static String getFilenameFromUri(ContentResolver contentResolver, Uri fileUri) {
        String result = null;
        if (fileUri.getScheme().equals("content")) {
            Cursor cursor = contentResolver.query(fileUri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (result == null) {
            // Fall back to the last path segment
            result = fileUri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Resolves a filesystem path through RealPathUtil and reports and returns null when none is
     * found. On Android 10 and later it copies the content through the content resolver into the
     * cache directory under the same file name and returns that copy's path. If the copy fails, or
     * on older versions, it returns the resolved path itself.
     */
    public static String copyFileToCache(Context context, Uri fileUri) {
        String realPathFromUri = RealPathUtil.getPath(context, fileUri);
        if (realPathFromUri == null){
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Error upload file. realPathFromUri == null."));
            return null;
        }
        // The name is the last path segment: "/storage/x/photo.jpg" gives "photo.jpg", so two
        // sources with the same name overwrite each other's cache copy.
        String filename = realPathFromUri.split("/")[realPathFromUri.split("/").length - 1];
        File localFile = new File(context.getCacheDir() + "/" + filename);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                OutputStream outputFile = new FileOutputStream(localFile);
                InputStream inputStream = context.getContentResolver().openInputStream(fileUri);
                // android.os.FileUtils.copy exists only from API 29, which matches the version
                // gate above.
                android.os.FileUtils.copy(inputStream, outputFile);
                inputStream.close();
                outputFile.close();
            } catch (Exception e) {
                e.printStackTrace();
                return realPathFromUri;
            }
            return localFile.getPath();
        } else {
            return realPathFromUri;
        }
    }

    /**
     * File-to-file variant of the stream copy, with the same directory creation, overwrite and
     * return rules; the source file is left in place.
     */
    public static String copyToDirectory(File sourceFile, File destinationDir, String filename) throws IOException {
        if (destinationDir != null && !destinationDir.exists() && !destinationDir.mkdirs()) {
            throw new IOException("Cannot create dir " + destinationDir.getAbsolutePath());
        }

        final File newFile = new File(destinationDir, filename);

        final InputStream inputStream = new FileInputStream(sourceFile);
        final OutputStream outputStream = new FileOutputStream(newFile);
        byte[] buffer = new byte[1024];
        int len;
        while ((len = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, len);
        }

        inputStream.close();
        outputStream.close();
        return newFile.getAbsolutePath();
    }

    /**
     * Null-safe toString that yields the literal text "null" for a null object.
     */
    public static String toString(Object object) {
        if (null == object) {
            return "null";
        }
        return object.toString();
    }

    //Matches http://, https://, www. and www.[slug]
    //Not to be used to get the domain
    public static String trimProtocolFromUrlString(String urlString) {
        final String regex = "^(http[s]?://www\\.|http[s]?://|www\\.)";
        return urlString.replaceFirst(regex, "");
    }

    //Adds an http or https protocol to a url
    public static String fixHttpProtocolToUrlString(String urlString, boolean isHttps) {
        if (null != urlString && !urlString.startsWith("http://") && !urlString.startsWith("https://")) {
            if (isHttps) {
                return "https://" + urlString;
            } else {
                return "http://" + urlString;
            }
        } else {
            return urlString;
        }
    }

    /**
     * True only for a list with at least one element.
     */
    public static boolean isNeitherNullNorEmpty(List list) {
        return list != null && list.size() != 0;
    }

    /**
     * Checks the code against the LanguagesAvailableValues array resource. A non-null unsupported
     * code is reported to Crashlytics as a non-fatal error, while null just returns false.
     */
    public static boolean isLanguageSupported(String language) {
        if (language == null) {
            return false;
        }
        String[] languages = WelsaBexApp.getInstance().getResources().getStringArray(R.array.LanguagesAvailableValues);
        List<String> availableLanguages = new ArrayList<>(Arrays.asList(languages));
        boolean isSupported = availableLanguages.contains(language);

        if (!isSupported) {
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Attempting to set unsupported language: " + language));
        }
        return isSupported;
    }

    /**
     * Uses the device locale's language, such as "de", when it is supported and "en" otherwise. An
     * unsupported device language also triggers the Crashlytics report inside isLanguageSupported.
     */
    public static String getDefaultLanguage() {
        String defaultLanguage = Locale.getDefault().getLanguage();
        if (isLanguageSupported(defaultLanguage)) {
            return defaultLanguage;
        } else {
            return "en";
        }
    }

    /**
     * True only for a non-null list with no elements, unlike isNullOrEmpty, which also accepts
     * null.
     */
    public static boolean isNotNullButEmpty(List list) {
        return list != null && list.size() == 0;
    }

    public static boolean isNullOrEmpty(List list) {
        return list == null || list.size() == 0;
    }

    /**
     * A null URI is ignored. Otherwise the link first passes through the rewrite step, then opens
     * with ACTION_VIEW. When no app can handle it, a dialog offers to copy the link instead.
     */
    public static void openBrowser(final Activity activity, String uri) {
        if (uri == null) {
            return;
        }
        uri = checkCitrixLinkAndReplace(uri, activity);

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        try {
            activity.startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            final String uriString = uri;
            ExceptionsUtil.showCopyToClipboardAlertDialogAfterOpeningBrowserFailed(activity, uriString);
        }
    }

    /**
     * Opens a mail composer for the mailto URI, with the body prefilled with three blank lines
     * followed by the device name and Android version.
     */
    public static void sendEmail(Activity activity, String mailToUri) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(mailToUri));
        String deviceInfo = "\n\n\n" + Utils.getDeviceName() + "\n" + Utils.getAndroidVersion();
        intent.putExtra(Intent.EXTRA_TEXT, deviceInfo);
        activity.startActivity(intent);
    }

    /**
     * Reports the Wi-Fi connection state. Any exception, including a missing Wi-Fi NetworkInfo,
     * yields false.
     */
    public static boolean isWifiConnected() {
        try {
            ConnectivityManager connManager = (ConnectivityManager) WelsaBexApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return mWifi.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns a FileProvider content URI under the authority "<package>.provider". A null file, or
     * a file outside the provider's configured paths, is logged and gives null.
     */
    public static Uri uriFromFile(File file) {
        if (file == null) {
            CLog.i("UTILS", "uriFromFile: file is null");
            return null;
        }

        try {
            return FileProvider.getUriForFile(
                    WelsaBexApp.getInstance().getApplicationContext(),
                    WelsaBexApp.getInstance().getApplicationContext().getPackageName() + ".provider",
                    file);
        } catch (Exception e) {
            CLog.i("UTILS", "uriFromFile: FileProvider.getUriForFile failed with: " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Same as the overload above, but with the caller's context; the authority still comes from
     * the application's package name.
     */
    public static Uri uriFromFile(Context context, File file) {
        if (context == null || file == null) {
            CLog.i("UTILS", "uriFromFile: file or context is null");
            return null;
        }

        try {
            return FileProvider.getUriForFile(
                    context,
                    WelsaBexApp.getInstance().getApplicationContext().getPackageName() + ".provider",
                    file);
        } catch (Exception e) {
            CLog.i("UTILS", "uriFromFile: FileProvider.getUriForFile failed with: " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Recursively deletes the cache and files directories, the directories themselves included.
     * Exceptions are swallowed, so callers get no failure signal.
     */
    public static void deleteCache(Context context) {
        try {
            deleteDir(context.getCacheDir());
            deleteDir(context.getFilesDir());
        } catch (Exception e) {}
    }

    /**
     * Deletes depth-first. It stops at the first child that cannot be deleted and returns false,
     * leaving the remaining entries. Null or nonexistent paths give false.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if(dir!= null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * Draws an opaque white circle, then draws the bitmap with SRC_IN, which keeps its pixels only
     * where the circle is, giving a circular crop with transparent corners. The radius is half the
     * width and the centre uses integer division: width 101 gives centre 50 and radius 50.
     */
    public static Bitmap roundBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        paint.setARGB(255, 255, 255, 255);
        canvas.drawCircle(bitmap.getWidth()/2, bitmap.getHeight()/2, bitmap.getWidth()/2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, new Matrix(), paint);
        return output;
    }

    /**
     * Existence test through getPackageInfo: a NameNotFoundException means not installed.
     */
    public static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String checkCitrixLinkAndReplace(String url, Context ctx) {
        if (WelsaBexAPI.getInstance().getSessionContext().getCitrixEnabled() && Utils.isPackageInstalled("com.citrix.browser.droid", ctx.getPackageManager())) {
            return url.replace("http", "ctxmobilebrowser");
        }
        return url;
    }

    /**
     * Only a current user whose language is "de" in any case maps to German. Anything else,
     * including no user or no language, gives Locale.UK.
     */
    public static Locale getLocaleFromUserLanguage() {
        final User user = WelsaBexAPI.getInstance().getCurrentUser(false);
        if (user != null && user.getLanguage() != null) {
            return user.getLanguage().equalsIgnoreCase("de") ? Locale.GERMAN : Locale.UK;
        }
        return Locale.UK;
    }

    /**
     * From API 23 it scans this app's own tasks; older devices scan running tasks. Only each
     * task's base activity is compared, by case-insensitive class name. Classes without a
     * canonical name, such as anonymous ones, never match.
     */
    public static boolean isActivityRunning(Class activityClass, Context activityContext){
        Boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) activityContext.getSystemService(Context.ACTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (ActivityManager.AppTask task : activityManager.getAppTasks()) {
                if ((activityClass.getCanonicalName() != null) && (activityClass.getCanonicalName().equalsIgnoreCase(task.getTaskInfo().baseActivity.getClassName()))) {
                    isRunning = true;
                    break;
                }
            }
        } else {
            for(ActivityManager.RunningTaskInfo task : activityManager.getRunningTasks(Integer.MAX_VALUE)) {
                if ((activityClass.getCanonicalName() != null) && (activityClass.getCanonicalName().equalsIgnoreCase(task.baseActivity.getClassName()))) {
                    isRunning = true;
                    break;
                }
            }
        }
        return isRunning;
    }

    /**
     * Returns a value in the inclusive range x to y: for x = 3 and y = 5, nextInt(3) gives 0 to 2,
     * plus 3 gives 3 to 5. If y is less than x, the bound is not positive and nextInt throws.
     */
    public static int getRandomBetweenNumbers(int x, int y){
        Random r = new Random();
        return r.nextInt(y - x + 1) + x;
    }
}
