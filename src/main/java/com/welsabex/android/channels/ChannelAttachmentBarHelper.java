/*
 * Launches the three attachment sources for a ChannelActivity, each only after a runtime
 * permission check through Dexter: a system chooser for picking content, the camera writing a
 * photo into a temporary file, and a dialog-based file browser. Each public entry point builds a
 * PermissionListener; a grant runs the action, while a denial or a rationale request is passed to
 * PermissionHelper and nothing else happens. The camera path saves the temporary file's absolute
 * path in mCurrentPhotoPath, so it can be read later through getCurrentPhotoPath. The browser
 * keeps the rows it shows in fileList, so a click index maps straight back to a File.
 */
package com.welsabex.android.channels;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListAdapter;

import com.welsabex.android.R;
import com.welsabex.android.utils.CLog;
import com.welsabex.android.utils.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class ChannelAttachmentBarHelper {
    private static final String TAG = "ChannelAttachmentBarHelper";
    /**
     * Rows of the browser dialog most recently built; when the path is not "/", index 0 is the
     * parent directory and the sorted entries follow from index 1.
     */
    private File[] fileList;
    private ChannelActivity mChannelActivity;
    /**
     * Stays null until createImageFile runs, and each later camera launch overwrites it with the
     * newest temporary file.
     */
    private String mCurrentPhotoPath;

    public ChannelAttachmentBarHelper(ChannelActivity channelActivity) {
        this.mChannelActivity = channelActivity;
    }


    public String getCurrentPhotoPath() {
        return mCurrentPhotoPath;
    }

    public void setCurrentPhotoPath(String mCurrentPhotoPath) {
        this.mCurrentPhotoPath = mCurrentPhotoPath;
    }


    /**
     * The result reaches the activity's onActivityResult under the given requestCode; category may
     * be null, and then no category is added.
     */
    public void openPickerIntent(final String type, final String action, final int requestCode, final String category) {


        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                final String root_sd = Environment.getExternalStorageDirectory().toString();
                final File file = new File(root_sd + File.separator + "MyDir" + File.separator);
                file.mkdirs();

                Intent i = new Intent();
                i.setType(type);
                i.setAction(action);
                if(category != null) {
                    i.addCategory(category);
                }

                // The chooser wrapper makes the user pick a source app, titled with the
                // select_source string.
                Intent wrapperIntent = Intent.createChooser(i, mChannelActivity.getString(R.string.select_source));
                // setFlags replaces any flags on the wrapper with exactly the read and write URI
                // grant flags.
                wrapperIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                mChannelActivity.startActivityForResult(wrapperIntent, requestCode);
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
                PermissionHelper.reactToPermissionDenied(mChannelActivity, response);
            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                PermissionHelper.reactToPermissionRationaleShouldBeShown(mChannelActivity, permission, token);
            }
        };

        Dexter.checkPermission(permissionlistener, "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /**
     * Permissions are chained: CAMERA is checked first, and WRITE_EXTERNAL_STORAGE is requested
     * only inside the CAMERA grant callback, so a denial of either stops the launch.
     */
    public void openCameraIntent() {

        PermissionListener permissionListener1 = new PermissionListener() {

            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                PermissionListener permissionListener2 = new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {


                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // Ensure that there's a camera activity to handle the intent
                        if (takePictureIntent.resolveActivity(mChannelActivity.getPackageManager()) != null) {
                            // Create the File where the photo should go
                            File photoFile = null;
                            // On IOException photoFile stays null, so the camera is not started
                            // and the user gets no feedback beyond the stack trace.
                            try {
                                photoFile = createImageFile();
                            } catch (IOException ex) {
                                // Error occurred while creating the File
                                ex.printStackTrace();
                            }
                            // Continue only if the File was successfully created
                            if (photoFile != null) {
                                // EXTRA_OUTPUT tells the camera app to write the full image to
                                // this URI, built from the temporary file by Utils.uriFromFile,
                                // instead of returning it in the result.
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Utils.uriFromFile(photoFile));
                                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // The activity has to match this request code when handling the
                                // captured photo.
                                mChannelActivity.startActivityForResult(takePictureIntent, 848);
                            }
                        }
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        PermissionHelper.reactToPermissionDenied(mChannelActivity, response);
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        PermissionHelper.reactToPermissionRationaleShouldBeShown(mChannelActivity, permission, token);
                    }
                };

                Dexter.checkPermission(permissionListener2, "android.permission.WRITE_EXTERNAL_STORAGE");
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
                PermissionHelper.reactToPermissionDenied(mChannelActivity, response);
            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                PermissionHelper.reactToPermissionRationaleShouldBeShown(mChannelActivity, permission, token);
            }
        };

        Dexter.checkPermission(permissionListener1, "android.permission.CAMERA");
    }


    /**
     * The name is "JPEG_" plus the current time as yyyyMMdd_HHmmss plus "_"; createTempFile
     * appends random characters and ".jpg", so two calls within the same second still yield
     * distinct files. As a side effect it records the path before returning.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // The app's private cache directory is used, so storing the photo itself needs no external
        // storage access.
        File storageDir = mChannelActivity.getCacheDir();
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path of the created file
        setCurrentPhotoPath(image.getAbsolutePath());
        return image;
    }


    /**
     * Never returns null: the result is an empty array when the path does not exist or when
     * listFiles yields null (for example on a plain file or an unreadable directory).
     */
    private File[] loadFileList(String path) {
        File f = new File(path);
        File[] r;
        if (f.exists()) {
            FilenameFilter fileFilter = new FilenameFilter() {

                @Override
                public boolean accept(File dir, String name) {
                    // Names starting with "." are hidden entries and are left out of the listing.
                    if (name.startsWith(".")) {
                        return false;
                    }
                    else {
                        return true;
                    }
                }
            };
            r = f.listFiles(fileFilter);

            if (r == null) {
                r = new File[0];
            }
        }
        else {
            r = new File[0];
        }

        return r;
    }

    /**
     * Every call builds and shows a new dialog. Choosing a directory calls this method again with
     * that directory's path, so navigating the tree means one dialog per step.
     */
    public void showFileListDialog(final String path, final Context context) {
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {

                CLog.i(TAG, "onPermissionGranted - Going to create Builder.");
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                File[] f = loadFileList(path);
                // Directories sort before files, and each group is ordered by lowercased name; for
                // example [b.txt, Docs, a.png, apps] becomes [apps, Docs, a.png, b.txt].
                Arrays.sort(f, new Comparator<File>() {

                    @Override
                    public int compare(File lhs, File rhs) {

                        if (lhs.isDirectory() && rhs.isDirectory()) {
                            return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
                        }
                        else if (lhs.isDirectory()) {
                            return -1;
                        }
                        else if (rhs.isDirectory()) {
                            return 1;
                        }
                        else {
                            return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
                        }
                    }
                });
                boolean hasParent;
                // Only the exact string "/" counts as root; any other path gets a parent row,
                // built by upOneDirectory.
                if (path.equals("/")) {
                    hasParent = false;
                    fileList = new File[f.length];
                    System.arraycopy(f, 0, fileList, 0, f.length);
                }
                else {
                    hasParent = true;
                    fileList = new File[f.length + 1];
                    // For example, "/sdcard/Download" gives a parent row for "/sdcard/".
                    fileList[0] = new File(upOneDirectory(path));
                    System.arraycopy(f, 0, fileList, 1, f.length);
                }

                builder.setTitle(context.getString(R.string.choose_your_file, path));

                // The adapter is given the same array as the click handler, so row positions and
                // fileList indices line up; hasParent is passed along with it.
                ListAdapter adapter = new UploadFileListAdapter(mChannelActivity, fileList, hasParent);

                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        try {
                            // The parent row is a directory, so clicking it also goes through the
                            // recursive branch and opens the level above.
                            File file = fileList[item];
                            // Action on click on item.
                            if (file.isDirectory()) {
                                showFileListDialog(file.getAbsolutePath(), context);
                            }
                            else {
                                mChannelActivity.uploadFile(file);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                });

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = builder.create();
                CLog.i(TAG, "Builder created.");
                // The show listener only logs, which marks that the dialog actually appeared after
                // creation.
                alert.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        CLog.i(TAG, "Builder now shown.");
                    }
                });

                alert.show();
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
                PermissionHelper.reactToPermissionDenied(mChannelActivity, response);
            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                PermissionHelper.reactToPermissionRationaleShouldBeShown(mChannelActivity, permission, token);
            }
        };

        Dexter.checkPermission(permissionlistener, "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /**
     * Splits on "/" and joins every segment except the last, each followed by "/". For
     * "/sdcard/Download" the parts are ["", "sdcard", "Download"], giving "/sdcard/"; "/sdcard"
     * gives "/". split drops trailing empty parts, so "/a/b/" also gives "/a/".
     */
    public String upOneDirectory(String currentDir) {
        String[] dirs = currentDir.split("/");

        StringBuffer dir = new StringBuffer("");
        for (int i = 0; i < dirs.length - 1; i++) {
            dir.append(dirs[i]);
            dir.append("/");
        }

        return dir.toString();
    }
}
