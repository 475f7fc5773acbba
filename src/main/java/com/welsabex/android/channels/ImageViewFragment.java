/*
 * Shows one channel image in a zoomable view and saves or shares that image on request. The view
 * first shows a thumbnail and then the full image, both loaded through the Fresco pipeline.
 * onCreateView builds the large-image request and keeps it in mLargeSizeImageRequest. savePhoto
 * later fetches that request's encoded bytes, writes them to public storage and returns the file
 * path, and sharePhoto passes that path to a send chooser. The host activity, stored in onAttach,
 * gets the save and share menu options once the final image is set, and it is used for toasts from
 * background callbacks.
 */
package com.welsabex.android.channels;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.welsabex.android.R;
import com.welsabex.android.api.SyncOrAsync;
import com.welsabex.android.base.BaseFragment;
import com.welsabex.android.utils.CLog;
import com.welsabex.android.utils.Utils;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.internal.Closeables;
import com.facebook.common.logging.FLog;
import com.facebook.common.memory.PooledByteBuffer;
import com.facebook.common.memory.PooledByteBufferInputStream;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.imageformat.DefaultImageFormats;
import com.facebook.imageformat.ImageFormat;
import com.facebook.imageformat.ImageFormatChecker;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.image.QualityInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.samples.zoomable.ZoomableDraweeView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class ImageViewFragment extends BaseFragment {

    private static final String TAG = "ImageViewFragment";

    /**
     * Argument keys: newInstance stores the two URLs under these keys and onCreateView reads them
     * back.
     */
    private static final String THUMBNAIL_URL = "thumbnailUrl";
    private static final String LARGE_SIZE_URL = "largeSizeUrl";

    /**
     * Assigned by ImageViewFragment_ViewBinding during ButterKnife.bind in onCreateView; it is
     * null before that and again after unbind.
     */
    ZoomableDraweeView vZoomableDrawee;

    /** Fragment is always attached to a Channel Activity */
    private ChannelActivity mChannelActivity;
    /**
     * Built in onCreateView and reused by savePhoto, so savePhoto returns null without fetching
     * anything if the view was never created.
     */
    private ImageRequest mLargeSizeImageRequest;

    /**
     * Both URLs go into the arguments bundle rather than into fields, so Android restores them
     * when it recreates the fragment.
     */
    public static ImageViewFragment newInstance(String thumbnailUrl, String contentUrl) {
        ImageViewFragment imageViewFragment = new ImageViewFragment();

        Bundle arguments = new Bundle();
        arguments.putString(THUMBNAIL_URL, thumbnailUrl);
        arguments.putString(LARGE_SIZE_URL, contentUrl);
        imageViewFragment.setArguments(arguments);

        return imageViewFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is not a ChannelActivity; the menu, toast and
        // fetch code below all depend on this reference.
        mChannelActivity = (ChannelActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_image_view, container, false);
        // Must run before vZoomableDrawee is used below, because the binding is what assigns that
        // field.
        ButterKnife.bind(this, view);

        final String thumbnailUrl = getArguments().getString(THUMBNAIL_URL);
        final String contentUrl = getArguments().getString(LARGE_SIZE_URL);

        // Auto-rotate applies the image's orientation metadata to both requests, so the thumbnail
        // and the full image are shown the same way up.
        ImageRequest thumbnailImageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(thumbnailUrl))
                .setAutoRotateEnabled(true)
                .build();
        // The 2000 by 2000 resize bound limits the size of the large image as decoded for display.
        mLargeSizeImageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(contentUrl))
                .setResizeOptions(new ResizeOptions(2000, 2000))
                .setAutoRotateEnabled(true)
                .build();

        BaseControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(
                    String id,
                    ImageInfo imageInfo,
                    Animatable anim) {
                // With a null info there is nothing to log, and the save and share options stay
                // hidden.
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

                // Save and share become available only after the final image is set, so they are
                // not offered while only the thumbnail has loaded or after a failure.
                mChannelActivity.showOption(R.id.save_image);
                mChannelActivity.showOption(R.id.share_image);
            }

            @Override
            public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                CLog.d(TAG, "Intermediate image received");
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                FLog.e(getClass(), throwable, "Error loading %s", id);
            }
        };

        // The low-res request shows the thumbnail until the large request finishes. Passing the
        // view's old controller lets Fresco reuse it when the view is rebuilt, and auto-play
        // starts animated images such as GIFs.
        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
                .setLowResImageRequest(thumbnailImageRequest)
                .setImageRequest(mLargeSizeImageRequest)
                .setOldController(vZoomableDrawee.getController())
                .setControllerListener(controllerListener)
                .setAutoPlayAnimations(true);

        AbstractDraweeController controller = controllerBuilder.build();

        GenericDraweeHierarchyBuilder hierarchyBuilder = new GenericDraweeHierarchyBuilder(getResources());
        // FIT_CENTER keeps the whole image visible, and the progress bar drawable is shown while
        // the large image loads.
        GenericDraweeHierarchy hierarchy = hierarchyBuilder
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                .setProgressBarImage(new ProgressBarDrawable())
                .build();

        vZoomableDrawee.setHierarchy(hierarchy);
        vZoomableDrawee.setController(controller);

        return view;
    }

    /**
     * Fetches the large image's encoded bytes rather than a decoded bitmap. In SYNC mode the
     * calling thread blocks on filePath until the subscriber reports, then gets the written path
     * or null. In any other mode the method returns null at once and the file is written in the
     * background. toBeShared picks a Shareable subfolder and turns off the toasts and the media
     * scan.
     */
    public String savePhoto(final SyncOrAsync syncOrAsync, final boolean toBeShared) throws IOException, InterruptedException {

        final AtomicReference<String> filePath = new AtomicReference<>();
        // Set once the subscriber is done, so a null result does not block the waiting caller
        final AtomicBoolean finished = new AtomicBoolean(false);

        if (mLargeSizeImageRequest != null) {

            ImagePipeline imagePipeline = Fresco.getImagePipeline();
            // The activity is passed as the caller context for this fetch.
            DataSource<CloseableReference<PooledByteBuffer>> dataSource =
                    imagePipeline.fetchEncodedImage(mLargeSizeImageRequest, mChannelActivity);
            // CallerThreadExecutor runs the callbacks on whichever thread delivers the result, so
            // the file work below runs off the waiting thread, and UI work has to go through
            // runOnUiThread.
            dataSource.subscribe(
                    new BaseDataSubscriber<CloseableReference<PooledByteBuffer>>() {

                        @Override
                        protected void onNewResultImpl(
                                DataSource<CloseableReference<PooledByteBuffer>> dataSource) {
                            // Only the final result is handled; an intermediate result returns
                            // here without signalling, so a SYNC caller keeps waiting.
                            if (!dataSource.isFinished()) {
                                return;
                            }

                            // The subscriber owns the reference that getResult returns, which is
                            // why it is closed in the finally block.
                            CloseableReference<PooledByteBuffer> imageReference = dataSource.getResult();

                            if (imageReference != null) {

                                PooledByteBuffer imageBuffer = imageReference.get();
                                PooledByteBufferInputStream imageInput = new PooledByteBufferInputStream(imageBuffer);

                                try {
                                    final String publicDirectory = Environment.getExternalStoragePublicDirectory(
                                            Environment.DIRECTORY_PICTURES).getAbsolutePath();
                                    String storageFolder = publicDirectory+ File.separator + "Grape";

                                    // Shared copies go into their own subfolder below the public
                                    // Pictures folder.
                                    if (toBeShared) {
                                        storageFolder += File.separator + "Shareable";
                                    }
                                    // Make sure all folders in path actually exist
                                    File outputDir = new File(storageFolder);
                                    outputDir.mkdirs();

                                    // Name based on time
                                    String imageFileName;
                                    // The detected format picks the extension. For example, a JPEG
                                    // saved at 14:05:09 gets a name of the form
                                    // CG_yyyyMMdd_140509.jpeg, with that day's date in place of
                                    // yyyyMMdd.
                                    ImageFormat imageFormat = ImageFormatChecker.getImageFormat(imageInput);
                                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                                    CLog.i(TAG, String.valueOf(imageFormat));

                                    if (imageFormat.equals(DefaultImageFormats.GIF)) {
                                        imageFileName = "CG_" + timeStamp + ".gif";
                                    } else if (imageFormat.equals(DefaultImageFormats.JPEG)) {
                                        imageFileName = "CG_" + timeStamp + ".jpeg";
                                    } else if (imageFormat.equals(DefaultImageFormats.PNG)) {
                                        imageFileName = "CG_" + timeStamp + ".png";
                                    } else if (imageFormat.equals(DefaultImageFormats.BMP)) {
                                        imageFileName = "CG_" + timeStamp + ".bmp";
                                    } else {
                                        // Formats other than GIF, JPEG, PNG and BMP, WebP for
                                        // example, get no file name and are not written.
                                        imageFileName = null;
                                    }

                                    if (imageFileName == null) {

                                        // When sharing, no toast is shown here; filePath stays
                                        // null and sharePhoto reports the failure instead.
                                        if (!toBeShared) {
                                            mChannelActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(mChannelActivity, R.string.file_cannot_be_downloaded_or_shared, Toast.LENGTH_SHORT).show();
                                                    // Recorded as a non-fatal exception together with
                                                    // the source URI, so unsupported images can be seen
                                                    // in crash reports.
                                                    FirebaseCrashlytics.getInstance().recordException(new RuntimeException("File can't be downloaded or shared: " + mLargeSizeImageRequest.getSourceUri()));
                                                }
                                            });
                                        }

                                    } else {
                                        // filePath now holds the written path; SYNC mode returns
                                        // it to the caller, and the media scan below uses it.
                                        filePath.set(Utils.copyToDirectory(imageInput, outputDir, imageFileName));

                                        if (!toBeShared) {
                                            // The host activity, not getActivity(): back may have
                                            // closed this view before the image was written.
                                            mChannelActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(mChannelActivity, mChannelActivity.getString(R.string.image_saved_in, outputDir.getAbsolutePath()), Toast.LENGTH_SHORT).show();
                                                }
                                            });

                                            // Scanning the new file makes it show up in gallery
                                            // apps; shared copies are not scanned.
                                            MediaScannerConnection.scanFile (mChannelActivity.getApplicationContext(),
                                                    new String[] { filePath.get() },
                                                    null,
                                                    new MediaScannerConnection.OnScanCompletedListener () {

                                                        @Override
                                                        public void onScanCompleted (final String path, final Uri uri) {

                                                            CLog.i ("ExternalStorage", "Scanned " + path + ":");
                                                            CLog.i ("ExternalStorage", "-> uri=" + uri);
                                                        }
                                                    });
                                        }
                                    }

                                } catch (IOException e) {
                                    // Errors are only printed, and filePath stays unset if the
                                    // copy failed. The SYNC signal below still runs because it
                                    // sits outside this try.
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    // The stream and the pooled buffer reference are released on
                                    // every path, including an unsupported format and an
                                    // exception.
                                    Closeables.closeQuietly(imageInput);
                                    CloseableReference.closeSafely(imageReference);
                                }
                            }

                            // Signals under the same monitor the caller waits on. finished is set
                            // before notify, so a result that arrives before the caller starts
                            // waiting is not lost. A null result reference also reaches this
                            // point.
                            if (syncOrAsync == SyncOrAsync.SYNC) {
                                synchronized (filePath) {
                                    filePath.set(filePath.get());
                                    finished.set(true);
                                    filePath.notify();
                                }
                            }
                        }

                        @Override
                        protected void onFailureImpl(DataSource<CloseableReference<PooledByteBuffer>> dataSource) {

                            if (syncOrAsync == SyncOrAsync.SYNC) {
                                synchronized (filePath) {
                                    // A failed fetch hands null to the SYNC caller.
                                    filePath.set(null);
                                    finished.set(true);
                                    filePath.notify();
                                }
                            }
                        }
                    },

                    CallerThreadExecutor.getInstance());

            if (syncOrAsync == SyncOrAsync.SYNC) {
                synchronized (filePath) {
                    // The loop rechecks finished, so a spurious wakeup, or a signal sent before
                    // wait() began, does not leave the caller stuck.
                    while (!finished.get()) {
                        filePath.wait();
                    }
                    return filePath.get();
                }
            }
        }
        // Reached in async mode, or when no large request has been built yet.
        return null;
    }

    /**
     * Blocks on a SYNC save into the Shareable folder, then offers the file through a send
     * chooser. The MIME type follows the extension that savePhoto chose; for example, a path
     * ending in .png gets image/png.
     */
    public void sharePhoto() {

        try {
            String path = savePhoto(SyncOrAsync.SYNC, true);
            Intent sendIntent = new Intent(Intent.ACTION_SEND);

            if (path != null) {

                if (path.endsWith(".jpeg")) {
                    sendIntent.setType("image/jpeg");
                } else if (path.endsWith(".gif")) {
                    sendIntent.setType("image/gif");
                } else if (path.endsWith(".png")) {
                    sendIntent.setType("image/png");
                } else if (path.endsWith(".bmp")) {
                    sendIntent.setType("image/bmp");
                }

                boolean exists = (new File(path)).exists();
                CLog.i(TAG, "SHARE PHOTO: " + path + " EXISTS?" + exists);
                sendIntent.putExtra(Intent.EXTRA_STREAM, Utils.uriFromFile(getContext(), new File(path)));
                // The read-permission flag lets the receiving app open the URI built from the
                // file.
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_image)));

            } else {
                // A null path covers an unsupported format, a failed fetch and a view that was
                // never created, because savePhoto returns null in each case.
                Toast.makeText(mChannelActivity, R.string.image_cant_be_shared, Toast.LENGTH_SHORT).show();
            }
        } catch (IOException | InterruptedException e) {
            // An interrupted wait or an I/O error is only printed; the user sees no toast.
            e.printStackTrace();
        }
    }

    /**
     * Returns true unconditionally to the BaseFragment hook.
     */
    @Override
    public boolean overridesBackPressed() {
        return true;
    }
}
