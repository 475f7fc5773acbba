/*
 * Builds and shows dialogs for Dexter permission callbacks about the camera, accounts and storage
 * permissions. showPermissionRationale puts together a title and a message from string resources
 * and returns a builder without showing it. reactToPermissionDenied adds Cancel and Open settings
 * buttons to that builder for a permanently denied permission.
 * reactToPermissionRationaleShouldBeShown adds Cancel and OK buttons, which cancel or continue the
 * pending request through its token.
 */
package com.welsabex.android.channels;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.welsabex.android.R;
import com.welsabex.android.utils.Utils;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionRequest;

import static android.os.Build.VERSION_CODES.JELLY_BEAN_MR1;

public class PermissionHelper {
    /**
     * Does nothing unless the denial is permanent; a plain denial shows no dialog here.
     */
    public static void reactToPermissionDenied(final Activity activity, PermissionDeniedResponse deniedResponse) {

        if (deniedResponse.isPermanentlyDenied()) {

            // isPermanentlyDenied is always true on this path, so the dialog uses the permanently
            // denied wording.
            showPermissionRationale(activity, deniedResponse.getRequestedPermission(), deniedResponse.isPermanentlyDenied())
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Opens this app's details page in system settings, named by a
                            // package: URI, so the user can grant the permission there. The
                            // activity's result callback receives 111 as the request code.
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                            intent.setData(uri);
                            activity.startActivityForResult(intent, 111);
                        }
                    })
                    .show();
        }
    }

    // Builds the dialog explaining why a denied permission is needed
    public static AlertDialog.Builder showPermissionRationale(Context context, PermissionRequest permissionRequest,
                                                              boolean isPermanentlyDenied) {

        // Both strings first get the permission's base wording and then have the denied or
        // permanently denied suffix appended.
        String title = null;
        String explanation = null;

        switch (permissionRequest.getName()) {

            case Manifest.permission.CAMERA:
                title = context.getString(R.string.camera_permission);
                explanation = context.getString(R.string.camera_permission_explanation);
                break;

            case Manifest.permission.GET_ACCOUNTS:
                title = context.getString(R.string.contacts_permission);
                explanation = context.getString(R.string.contacts_permission_explanation);
                break;

            case Manifest.permission.READ_EXTERNAL_STORAGE:
            // Read and write storage share one title and one explanation.
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:

                title = context.getString(R.string.storage_permission);
                explanation = context.getString(R.string.storage_permission_explanation);
                break;
        }

        // Example: a permanently denied CAMERA request gives the camera title, then a space, then
        // the permanently denied text.
        if (isPermanentlyDenied) {
            title += " " + context.getString(R.string.permanently_denied);
            explanation += " " + context.getString(R.string.permanently_denied_explanation);

        } else {
            title += " " + context.getString(R.string.denied);
            // The denied explanation is a format string, filled in with the localized OK label,
            // which is also the label of the rationale dialog's OK button.
            explanation += " " + String.format(context.getString(R.string.denied_explanation),
                    context.getString(android.R.string.ok));
        }

        // Only the title and message are set here; callers add the buttons and call show().
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(explanation);
    }

    public static void reactToPermissionRationaleShouldBeShown(final Context context,
                                                               PermissionRequest permissionRequest,
                                                        final PermissionToken token) {

        // Always uses the plain denied wording, never the permanent one.
        AlertDialog.Builder rationaleDialog = showPermissionRationale(context, permissionRequest, false);
        rationaleDialog
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Cancelling the token tells Dexter to stop the pending request.
                                token.cancelPermissionRequest();

                            }
                        })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Continuing the token lets Dexter go on with the permission request.
                        token.continuePermissionRequest();
                    }
                });

        // AlertDialog.Builder.setOnDismissListener exists only from API 17, hence the version
        // guard; on those versions any dismissal of the dialog also cancels the token.
        if (Utils.isApiXOrLater(JELLY_BEAN_MR1)) {
            rationaleDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    token.cancelPermissionRequest();
                }
            });
        }

        rationaleDialog.show();
    }
}
