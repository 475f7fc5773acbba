/*
 * Offers a fallback when a link cannot be opened: a themed dialog that shows the link and, on its
 * positive button, copies it to the clipboard through Utils.
 */
package com.welsabex.android.utils;

import android.app.AlertDialog;
import android.content.Context;

import com.welsabex.android.R;

/**
 * Fallbacks shown to the user when the device cannot do what a tap asked for.
 */
public class ExceptionsUtil {

    /**
     * Static helpers only; the throw also stops reflection from creating an instance.
     */
    private ExceptionsUtil() {
        throw new AssertionError();
    }

    /**
     * Called when no app could open the link: tells the user so and offers to copy the link to
     * the clipboard, so it can still be pasted elsewhere. The context must be able to show a
     * dialog, i.e. an activity.
     */
    public static void showCopyToClipboardAlertDialogAfterOpeningBrowserFailed(Context context, String url) {
        // The link is formatted into the message string, and the null negative listener means
        // Cancel only dismisses the dialog.
        new AlertDialog.Builder(context, R.style.DialogTheme)
                .setMessage(context.getString(R.string.no_app_to_open_link, url))
                .setPositiveButton(R.string.copy, (dialog, which) -> Utils.copyToClipboard(context, url))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
