/*
 * Shows one file shared in a channel. It decodes the file's JSON description from the fragment
 * arguments, then either opens a locally recorded copy or downloads the file into the public
 * Downloads directory once the write-storage permission is granted. A successful download records
 * its path against the file URL in the messages data source, so a later visit for the same URL
 * skips the download. Opening hands the local file to a zoomable Fresco view as an image; if
 * decoding fails, the view falls back to the file name and an "open with" button that offers other
 * apps. The hosting activity, kept from onAttach, supplies the context, strings and finish for
 * every callback.
 */
package com.welsabex.android.filebrowser;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.welsabex.android.WelsaBexApp;
import com.welsabex.android.R;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.api.SearchFilesResponse;
import com.welsabex.android.base.BaseFragment;
import com.welsabex.android.channels.PermissionHelper;
import com.welsabex.android.channels.messages.db.MessagesDataSource;
import com.welsabex.android.ui.ListButton;
import com.welsabex.android.utils.CLog;
import com.welsabex.android.utils.Utils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.image.QualityInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.samples.zoomable.ZoomableDraweeView;
import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

import javax.inject.Inject;

/**
 * Create instances through newInstance so the three argument keys read in setUp are present; the
 * host must be a SharedFilesDetailActivity.
 */
public class SharedFilesDetailFragment extends BaseFragment {

    private static final String TAG = SharedFilesDetailFragment.class.getSimpleName();
    @BindView(R.id.file_view_progress_bar)
    ProgressBar vProgressBar;
    @BindView(R.id.file_view_list_item_icon)
    SimpleDraweeView vFileIcon;
    @BindView(R.id.file_download_preview_drawee)
    ZoomableDraweeView vFileDownloadPreview;
    @BindView(R.id.file_download_linear_layout)
    LinearLayout vFileDownloadLinearLayout;
    @BindView(R.id.file_download_progress_text_view)
    TextView vFileDownloadProgressTextView;
    @BindView(R.id.file_open_with_text_view)
    ListButton vOpenWithListButton;

    @Inject
    Gson mGsonParser;

    /**
     * Set in onAttach by casting the context; setUp, the download callbacks and the dialogs all
     * rely on it being non-null.
     */
    private SharedFilesDetailActivity mSharedFilesDetailActivity;
    /**
     * Read in setUp; it is also stored with each downloaded file's cache record.
     */
    private int mChannelId;

    public SharedFilesDetailFragment() {
    }

    /**
     * The keys written here must match the ones setUp reads. fileGson must be a serialized
     * SharedFilesResult, and inCache true hides the download progress area from the start.
     */
    public static SharedFilesDetailFragment newInstance(int channelId, String fileGson,
                                                        boolean inCache) {
        SharedFilesDetailFragment fragment = new SharedFilesDetailFragment();
        Bundle args = new Bundle();
        args.putInt("CHANNEL_ID", channelId);
        args.putString("FILE_GSON", fileGson);
        args.putBoolean("IN_CACHE", inCache);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Throws ClassCastException if the host context is any other type.
        mSharedFilesDetailActivity = (SharedFilesDetailActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection must happen before onCreateView, because setUp parses the arguments with
        // mGsonParser.
        WelsaBexApp.getInstance().getAppComponent().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shared_files_detail, container, false);

        setUp(view);

        return view;
    }

    public void setUp(View view) {
        // Binding comes first so the view fields are usable; with no arguments the views stay
        // bound but nothing is loaded.
        ButterKnife.bind(this, view);
        if (getArguments() == null) {
            return;
        }

        mChannelId = getArguments().getInt("CHANNEL_ID");

        String fileGson = getArguments().getString("FILE_GSON");
        // getBoolean returns false when the key is absent, so by default the progress area stays
        // visible.
        boolean inCache = getArguments().getBoolean("IN_CACHE");
        if (inCache) {
            vFileDownloadLinearLayout.setVisibility(View.GONE);
        }

        // Gson returns null for a null or empty string, which the check below turns into finishing
        // the activity.
        SearchFilesResponse.SharedFilesResult sharedFilesResult = mGsonParser.fromJson(fileGson,
                SearchFilesResponse.SharedFilesResult.class);

        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getResources());
        GenericDraweeHierarchy hierarchy = builder
            .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
            .setProgressBarImage(new ProgressBarDrawable()).build();

        // The hierarchy is set before the validity check, so the preview fits images to the view
        // and shows a progress bar while a later load runs.
        vFileDownloadPreview.setHierarchy(hierarchy);

        // getInt returns 0 for a missing key, so only an explicit -1 channel id reaches this
        // branch, not an absent one.
        if (mChannelId == -1 || sharedFilesResult == null) {
            mSharedFilesDetailActivity.finish();
            return;
        }
        // A server thumbnail is preferred; otherwise the type's drawable resource is shown through
        // a resource URI.
        if (sharedFilesResult.getThumbUrl() != null) {
            vFileIcon.setImageURI(Uri.parse(sharedFilesResult.getThumbUrl()));
        } else {
            vFileIcon.setImageURI(Utils.resourceToUri(sharedFilesResult.getFileIconDrawableResId()));
        }

        // A recorded path is used whether or not the file still exists on disk; only a missing
        // record leads to a download.
        File cachedFile = getCachedFileForUrl(sharedFilesResult.getUrl());
        CLog.i(TAG, "cachedFile=" + cachedFile);
        if (cachedFile == null) {
            downloadAndOpenFile(sharedFilesResult);
        } else {
            openFile(cachedFile, sharedFilesResult.getMimeType());
        }
    }

    /**
     * Nothing starts until Dexter reports the permission state: a grant runs the download, while a
     * denial or a rationale request goes to the static helpers below.
     */
    private void downloadAndOpenFile(final SearchFilesResponse.SharedFilesResult sharedFilesResult) {
        PermissionListener permissionListener = new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                // The target is picked and created before the request, so Ion writes into a name
                // that did not collide with an existing download.
                final File file = createExternalStoragePublicPicture(sharedFilesResult.getName());

                // Sends the stored authorization value as a header, drives vProgressBar from the
                // transfer and streams the body into the chosen file.
                Ion.with(mSharedFilesDetailActivity)
                        .load(sharedFilesResult.getUrl())
                        .addHeader("Authorization", Utils.getAuthorizationValue())
                        .progressBar(vProgressBar)
                        .progressHandler(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                DecimalFormat df = new DecimalFormat("##.#");
                                // For example, 1000 of 3000 bytes gives 33.333..., which "##.#"
                                // formats as "33.3"; 512 of 2048 gives "25" because the decimal
                                // digit is optional.
                                String percentDownloadedString = df.format(((double) downloaded / total) * 100);
                                vFileDownloadProgressTextView.setText(mSharedFilesDetailActivity.getString(R.string.downloaded_of_size,
                                        percentDownloadedString + "%", Utils.getFileSizeString(total)));
                            }
                        })
                        .write(file)
                        .setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File result) {
                        CLog.i(TAG, "Completed with e = " + e + " and result = " + result);

                        // The scan runs on both success and failure, so the file in Downloads is
                        // offered to the media store either way.
                        MediaScannerConnection.scanFile(mSharedFilesDetailActivity, new String[]{file.toString()}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String path, Uri uri) {
                                        CLog.i("ExternalStorage", "Scanned " + path + ":");
                                        CLog.i("ExternalStorage", "-> uri=" + uri);
                                    }
                                });

                        // On success the URL-to-path record (with the current time and channel)
                        // lets the next setUp for the same URL open the file directly; on failure
                        // only a toast is shown and the created file stays in place.
                        if (e == null) {
                            getMessagesDataSource().
                                    insertCachedFilePathForUrlAsync(sharedFilesResult.getUrl(), result, System.currentTimeMillis(), mChannelId);
                            openFile(result, sharedFilesResult.getMimeType());
                        } else {
                            Toast.makeText(mSharedFilesDetailActivity, R.string.error_downloading_file, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
                reactToPermissionDenied(mSharedFilesDetailActivity, response);
            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                reactToPermissionRationaleShouldBeShown(mSharedFilesDetailActivity,
                        permission, token);
            }
        };

        Dexter.checkPermission(permissionListener, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Tries to show the local file as an image; a decoded image hides the download area, and a
     * decode failure turns that area into a file name plus an "open with" button.
     */
    private void openFile(final File cachedFile, final String mimeType) {
        BaseControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                // Without image info the download area is left unchanged.
                if (imageInfo == null) {
                    return;
                }
                QualityInfo qualityInfo = imageInfo.getQualityInfo();
                CLog.d(TAG, "Final image received! " +
                        String.format("Size %d x %d Quality level %d, good enough: %s, full quality: %s",
                        imageInfo.getWidth(),
                        imageInfo.getHeight(),
                        qualityInfo.getQuality(),
                        qualityInfo.isOfGoodEnoughQuality(),
                        qualityInfo.isOfFullQuality()));
                vFileDownloadLinearLayout.setVisibility(View.GONE);
            }

            @Override
            public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                CLog.d(TAG, "Intermediate image received");
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                throwable.printStackTrace();
                CLog.e(TAG, "Error loading " + id);
                // Reshows the area even when inCache hid it, hides the progress bar and reuses the
                // progress text to show the file name.
                vFileDownloadLinearLayout.setVisibility(View.VISIBLE);
                vProgressBar.setVisibility(View.GONE);
                vFileDownloadProgressTextView.setText(cachedFile.getName());
                vOpenWithListButton.setVisibility(View.VISIBLE);
                // On click, builds an ACTION_VIEW intent for the file's URI and MIME type and
                // grants the receiver read access, so apps outside this one can open the file.
                InstrumentationCallbacks.setOnClickListenerCalled(vOpenWithListButton, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri uri = Utils.uriFromFile(cachedFile);
                        intent.setDataAndType(uri, mimeType);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //Grant temporary permission for the receiver of this Intent to read the file
                        CLog.e(TAG, "WOOHOO - Uri: " + uri + " and mimeType: " + mimeType);

                        String titleChooser = getResources().getString(R.string.open_with);
                        Intent chooser = Intent.createChooser(intent, titleChooser);

                        // The plain intent is resolved, not the chooser, so when no installed app
                        // handles the type a toast appears instead of an empty chooser.
                        if (intent.resolveActivity(mSharedFilesDetailActivity.getPackageManager()) != null) {
                            startActivity(chooser);
                        } else {
                            Toast.makeText(mSharedFilesDetailActivity, R.string.no_app_to_view_file, Toast.LENGTH_SHORT).show();
                        }

                    }
                });
            }
        };

        // Resize options make Fresco downsample larger images toward 2000 by 2000 when decoding,
        // and auto-rotate applies the image's stored orientation.
        ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(Utils.uriFromFile(cachedFile))
                .setResizeOptions(new ResizeOptions(2000, 2000))
                .setAutoRotateEnabled(true)
                .build();

        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
        controllerBuilder.setImageRequest(imageRequest);
        // Passing the current controller lets Fresco reuse it rather than build a fresh one each
        // time openFile runs.
        controllerBuilder.setOldController(vFileDownloadPreview.getController());
        controllerBuilder.setControllerListener(controllerListener);
        controllerBuilder.setAutoPlayAnimations(true);

        AbstractDraweeController controller = controllerBuilder.build();
        vFileDownloadPreview.setController(controller);
    }

    /**
     * The suffix goes after any extension: "report.pdf" with 2 gives "report.pdf(2)".
     */
    private String addSuffixToName(String fileName, int i) {
        return fileName + "(" + i + ")";
    }

    /**
     * Returns null only when there is no record for the URL; the file's existence is logged but
     * not checked.
     */
    private File getCachedFileForUrl(String url) {
        String filePathForUrl = getMessagesDataSource().getFilePathForUrl(url);
        if (filePathForUrl == null) {
            return null;
        }
        File cachedFile = new File(filePathForUrl);

        CLog.i(TAG, "GETCACHEDFILE = " + cachedFile + " DOES EXIST? " + cachedFile.exists());
        return cachedFile;
    }

    /**
     * Create a new file in the public/downloads directory.
     */
    private File createExternalStoragePublicPicture(String name) {
        // Get the directory for the public downloads directory.
        File pictureStorageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
        // getName drops any directory part, so "a/b/report.pdf" becomes "report.pdf" inside
        // Downloads.
        String fileName = new File(name).getName();
        File file = new File(pictureStorageDir, fileName);

        try {
            pictureStorageDir.mkdirs();
            CLog.i(TAG, "File with 'name'=" + name + " exists? " + file.exists());
            // Starting at 1, the loop tries "report.pdf(1)", "report.pdf(2)" and so on until a
            // name is free.
            int i = 1;
            // Pick the first free name of the form name(i)
            while (file.exists()) {
                file = new File(pictureStorageDir, addSuffixToName(fileName, i));
                i++;
            }

            // Whether or not createNewFile succeeds or throws, the chosen path is returned, so the
            // caller cannot tell whether the file was created here.
            boolean newFile = file.createNewFile();
            if (newFile) {
                return file;
            }
        } catch (IOException e) {
            CLog.w("ExternalStorage", "Error writing " + file, e);
        }
        return file;
    }

    /**
     * Deletes the file at the given path.
     */
    void deleteExternalStoragePublicPicture(String name) {
        // Expects a full path rather than a bare name.
        File file = new File(name);
        file.delete();
    }

    /**
     * Fetched from the API singleton on every call rather than held in a field.
     */
    public MessagesDataSource getMessagesDataSource() {
        return WelsaBexAPI.getInstance().getMessagesDataSource();
    }

    /**
     * Shows the helper's rationale dialog: Cancel cancels the pending request and OK continues it,
     * so Dexter can go on to prompt the system dialog.
     */
    public static void reactToPermissionRationaleShouldBeShown(final Context context,
                                                               final PermissionRequest permissionRequest,
                                                               final PermissionToken permissionToken) {
        AlertDialog.Builder builder = PermissionHelper.showPermissionRationale(context,
                permissionRequest, false);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                permissionToken.cancelPermissionRequest();
            }
        }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                permissionToken.continuePermissionRequest();
            }
        });
        // The builder's dismiss listener needs API 17. Any dismissal, including the one each
        // button performs, also calls cancelPermissionRequest; this is what covers back presses
        // and outside taps.
        if (Utils.isApiXOrLater(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                @Override
                public void onDismiss(DialogInterface dialog) {
                    permissionToken.cancelPermissionRequest();
                }
            });
        }
        builder.show();
    }

    /**
     * Only a permanent denial shows a dialog; an ordinary denial does nothing further, and the
     * download simply does not start.
     */
    public static void reactToPermissionDenied(final Activity activity,
                                               PermissionDeniedResponse denyResponse) {
        if (denyResponse.isPermanentlyDenied()) {
            PermissionHelper.showPermissionRationale(activity,
                    denyResponse.getRequestedPermission(), true)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Opens this app's system details page, where the user can grant the
                    // permission by hand; 111 is the request code returned to the activity.
                    Intent intent = new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                    intent.setData(uri);
                    activity.startActivityForResult(intent, 111);
                }
            }).show();
        }
    }
}
