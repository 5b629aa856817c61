/*
 * Starts CameraActivity to take or pick an image or video and hands the result to a listener. A
 * launch method records the target ImageView and listener, optionally asks the user to choose
 * camera or gallery, then registers two local broadcast receivers and starts the activity. The
 * capture receiver reads the file name from the INTENT_CAPTURE broadcast. For video it shows a
 * late frame as a preview and passes the file name on; for an image it evicts cached bitmaps,
 * decodes and scales the file and passes the bitmap on. The close broadcast unregisters both
 * receivers, and setVideo and setUseGallery must be called before launching.
 */
package com.bralebex.cea.utils;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralebex.cea.CameraActivity;
import com.bralebex.cea.R;
import com.bralebex.cea.dialogs.MessageDialog;

import java.io.IOException;

public class CameraHandler
{
    /**
     * These are the actions the capture screen broadcasts and the extra key for the captured file
     * name, which names a file in the app's private files directory.
     */
    public final static String INTENT_CAPTURE = "CameraImageHandler.INTENT_CAPTURE";
    public final static String INTENT_CLOSE = "CameraImageHandler.INTENT_CLOSE";
    public final static String CAMERA_FILE_NAME = "CameraImageHandler.CAMERA_FILE_NAME";

    /**
     * Together with IMAGE_HEIGHT, this is the size passed to Utils.getScaledBitmap before the
     * bitmap reaches the image listener.
     */
    private static int IMAGE_WIDTH = 720; //1280 * 9 / 16
    private static int IMAGE_HEIGHT = 1280;

    private FragmentActivity activity;

    private String cameraButtonText;
    private String galleryButtonText;
    private String cancelText;
    private boolean useGallery;
    /**
     * Decides both what CameraActivity captures and which branch the capture receiver takes.
     */
    private boolean isVideo;

    private ImageView imageView;

    private CameraVideoHandlerListener cameraVideoHandlerListener;
    private CameraImageHandlerListener cameraImageHandlerListener;

    public CameraHandler(FragmentActivity activity)
    {
        this.activity = activity;
    }

    public void setCameraButtonText(String cameraButtonText)
    {
        this.cameraButtonText = cameraButtonText;
    }

    public void setGalleryButtonText(String galleryButtonText)
    {
        this.galleryButtonText = galleryButtonText;
    }

    public void setCancelText(String cancelText)
    {
        this.cancelText = cancelText;
    }

    public void setUseGallery(boolean useGallery)
    {
        this.useGallery = useGallery;
    }

    /**
     * The receiver branches on this flag, not on which launch method ran, so setVideo(true) must
     * come before launchForVideo, and an image launch needs the flag false.
     */
    public void setVideo(boolean video)
    {
        isVideo = video;
    }

    /**
     * The view and listener are kept in fields until a capture broadcast arrives, and a later
     * launch replaces them. In the dialog, the first choice opens the camera and the second opens
     * the gallery.
     */
    public void launchForImage(ImageView imageView, CameraImageHandlerListener listener)
    {
        this.imageView = imageView;
        cameraImageHandlerListener = listener;

        if(useGallery){
            new MessageDialog()
                    .setTitle(activity.getString(R.string.select_image_source))
                    .setPositive1(activity.getString(R.string.use_camera), () -> launchCaptureActivity(false))
                    .setPositive2(activity.getString(R.string.use_gallery), () -> launchCaptureActivity(true))
                    .show(activity.getSupportFragmentManager(), "");
        }else{
            launchCaptureActivity(false);
        }
    }

    /**
     * Follows the same flow as launchForImage, but with the video title and the video listener.
     */
    public void launchForVideo(ImageView imageView, CameraVideoHandlerListener listener)
    {
        this.imageView = imageView;
        cameraVideoHandlerListener = listener;

        if(useGallery){
            new MessageDialog()
                    .setTitle(activity.getString(R.string.select_video_source))
                    .setPositive1(activity.getString(R.string.use_camera), () -> launchCaptureActivity(false))
                    .setPositive2(activity.getString(R.string.use_gallery), () -> launchCaptureActivity(true))
                    .show(activity.getSupportFragmentManager(), "");
        }else{
            launchCaptureActivity(false);
        }
    }

    /**
     * The parameter shadows the field: it carries the user's choice from the dialog, which can
     * differ from the useGallery setting.
     */
    private void launchCaptureActivity(boolean useGallery)
    {
        // The receivers are registered before the activity starts, so a broadcast it sends cannot
        // arrive before they are listening.
        LocalBroadcastManager.getInstance(activity).registerReceiver(captureBroadcastReceiver,
                new IntentFilter(INTENT_CAPTURE));
        LocalBroadcastManager.getInstance(activity).registerReceiver(closeBroadcastReceiver,
                new IntentFilter(INTENT_CLOSE));

        ActivityManager.MemoryInfo memoryInfo = Utils.getAvailableMemory(activity);
        Log.w(getClass().toString(), "availMem: " + memoryInfo.availMem + " lowMemory: " +
                memoryInfo.lowMemory);

        // Under low memory the activity is not started and a toast shows the memory info; the
        // receivers registered above are unregistered, as no close will come.
        if(memoryInfo.lowMemory){
            Toast.makeText(activity, memoryInfo.toString(), Toast.LENGTH_SHORT).show();
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(captureBroadcastReceiver);
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(closeBroadcastReceiver);
        }else{
            // Hints the runtime to collect garbage before the capture activity is started.
            System.gc();
            Intent intent = new Intent(activity, CameraActivity.class);
            intent.putExtra(CameraActivity.EXTRA_USE_GALLERY, useGallery);
            intent.putExtra(CameraActivity.EXTRA_IS_VIDEO, isVideo);
            activity.startActivity(intent);
        }
    }

    private BroadcastReceiver captureBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // This is the name of a file inside the app's files directory, resolved below with
            // getFileStreamPath.
            String chosenFileName = intent.getStringExtra(CAMERA_FILE_NAME);

            if(isVideo){
                if(imageView != null){
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try{
                        // Show the frame at the end of the video as preview
                        retriever.setDataSource(context.getFileStreamPath(chosenFileName)
                                .getAbsolutePath());
                        // The duration is reported in milliseconds, while getFrameAtTime expects
                        // microseconds, hence the multiplication: 4200 ms becomes 4,200,000 µs.
                        // OPTION_CLOSEST_SYNC takes the nearest sync frame, which can lie before
                        // that time, and a zero duration leaves the view unchanged.
                        long duration = Long.parseLong(retriever.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_DURATION));

                        if(duration > 0){
                            Bitmap frame = retriever.getFrameAtTime(duration * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                            imageView.setImageBitmap(frame);
                        }
                    }catch(Throwable t){
                        // A preview failure, such as a video without a readable duration, is only
                        // printed; the listener is still called below.
                        t.printStackTrace();
                    }finally{
                        // The release sits in finally so that the retriever is released after a
                        // failure as well.
                        try{
                            retriever.release();
                        }catch(IOException e){
                            e.printStackTrace();
                        }
                    }
                }

                // The listener is called whether or not the preview succeeded, and also when
                // imageView is null.
                cameraVideoHandlerListener.onCapture(chosenFileName);
            }else{
                // Evicts any cached bitmap for this file name at the view's size and at 720 by
                // 1280, so the file's new content is loaded instead of an earlier cached copy.
                Utils.removeBitmapFromMemoryCache(chosenFileName, imageView.getWidth(),
                        imageView.getHeight());
                Utils.removeBitmapFromMemoryCache(chosenFileName, IMAGE_WIDTH, IMAGE_HEIGHT);

                Bitmap bitmap = BitmapFactory.decodeFile(context.getFileStreamPath(chosenFileName).
                        getAbsolutePath());
                // The listener receives this scaled bitmap, while the view is filled separately by
                // loadImage at its own size.
                bitmap = Utils.getScaledBitmap(bitmap, IMAGE_WIDTH, IMAGE_HEIGHT);
                Log.w(getClass().toString(), "bitmap.getWidth(): " + bitmap.getWidth() +
                        " bitmap.getHeight(): " + bitmap.getHeight());

                Utils.loadImage(activity, chosenFileName, imageView,imageView.getWidth(),
                        imageView.getHeight());

                cameraImageHandlerListener.onCapture(bitmap);
            }
        }
    };

    /**
     * Ends a capture session; until it arrives, the capture receiver stays registered and handles
     * every capture broadcast.
     */
    private BroadcastReceiver closeBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(captureBroadcastReceiver);
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(closeBroadcastReceiver);
        }
    };

    /**
     * Receives the file name of the captured or chosen video.
     */
    public interface CameraVideoHandlerListener
    {
        void onCapture(String videoFileName);
    }

    /**
     * Receives the decoded image after Utils.getScaledBitmap has scaled it with 720 by 1280.
     */
    public interface CameraImageHandlerListener
    {
        void onCapture(Bitmap bitmap);
    }
}
