/*
 * Takes one photo or short video with the back camera, or copies one picked from the gallery, into
 * the private file named by MEDIA_FILE_NAME, then sends a local INTENT_CAPTURE broadcast carrying
 * that name and closes. Intent extras read at creation choose gallery or camera mode, and photo or
 * video. In camera mode, onResume calls startCamera, which checks or requests camera and
 * microphone access; bindImageAnalysis then binds a preview plus either ImageCapture or
 * VideoCapture and shows the matching controls. Recording runs while the video button is held,
 * with a once-per-second Handler tick that advances the progress bar and stops at the time limit.
 * onDestroy broadcasts INTENT_CLOSE whether or not a capture was sent.
 */
package com.bralebex.cea;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Size;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.core.VideoCapture;
import androidx.camera.core.impl.utils.executor.CameraXExecutors;
import androidx.camera.core.impl.utils.futures.FutureCallback;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.bralebex.cea.dialogs.MessageDialog;
import com.bralebex.cea.utils.CameraHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;

public class CameraActivity extends AppCompatActivity {

    /**
     * Every capture path deletes and rewrites this file in app-private storage, and the same
     * string is sent as the CAMERA_FILE_NAME extra so receivers can open it.
     */
    public static final String MEDIA_FILE_NAME = "cameraActivityMediaFileName";
    /**
     * Read in onCreate and defaults to false, so an intent without it takes a photo.
     */
    public static final String EXTRA_IS_VIDEO = "EXTRA_IS_VIDEO";
    /**
     * Defaults to false, which means the live camera is used instead of the system content picker.
     */
    public static final String EXTRA_USE_GALLERY = "EXTRA_USE_GALLERY";
    /**
     * Matched in onActivityResult to recognise the result of the gallery chooser started in
     * onCreate.
     */
    private static final int REQUEST_CODE_GALLERY = 1235;
    /**
     * Recording limit in seconds, and also the divisor for the progress percentage in
     * makeVideoRecordingProgress.
     */
    private static int VIDEO_DURATION_SECONDS = 5;
    /**
     * Both camera and microphone must be granted, even in photo mode. If either is denied or
     * missing from the result, the only way out is a dialog that closes the screen; the resume
     * that follows the request asks no more.
     */
    private ActivityResultLauncher<String[]> cameraActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                Boolean cameraGranted = result.get(android.Manifest.permission.CAMERA);
                Boolean recordAudioGranted = result.get(android.Manifest.permission.RECORD_AUDIO);

                if (cameraGranted != null && recordAudioGranted != null &&
                        cameraGranted && recordAudioGranted) {
                    Log.e(getClass().toString(), "onActivityResult: PERMISSION GRANTED");
                    startCamera();
                } else {
                    permissionsDenied = true;
                    new MessageDialog()
                            .setNegativeTitle(getString(R.string.video_and_audio_permissions_are_required))
                            .setPositive1(getString(R.string.ok), () -> {
                                finish();
                            })
                            .show(getSupportFragmentManager(), "");
                }
            }
    );

    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private PreviewView previewView;
    private ProgressBar progressBar;
    private Switch flashSwitch;
    private Button imageButton;
    /**
     * Checked in onVideoSaved; when true, the saved file is neither broadcast nor followed by
     * closing the screen. startRecording resets it to false.
     */
    private boolean isVideoRecordingCanceled;
    private Button videoButton;
    private ProgressBar videoProgressBar;
    private Camera camera;
    private ScaleGestureDetector scaleGestureDetector;
    private ImageCapture imageCapture;
    private VideoCapture videoCapture;
    /**
     * Posts the one-second progress ticks; startRecording clears its pending callbacks before
     * replacing it, so only one tick chain runs at a time.
     */
    private Handler videoHandler;
    /**
     * Whole seconds recorded so far; it is reset to 0 at each start and raised by one per tick.
     */
    private int videoDuration;
    private boolean isVideo;
    private boolean useGallery;
    /**
     * Set by the permission callback so that onResume stops calling startCamera, which would
     * otherwise launch the request again.
     */
    private boolean permissionsDenied;
    private OrientationEventListener orientationEventListener;
    /**
     * Recording length follows how long the button is held, up to the timer's limit. Any other
     * action, such as a move or a cancel, is ignored.
     */
    private View.OnTouchListener videoButtonOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                Log.w(getClass().toString(), "MotionEvent.ACTION_DOWN");
                startRecording();
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                Log.w(getClass().toString(), "MotionEvent.ACTION_UP");
                stopRecording();
            }
            // Returning false leaves the event unconsumed, so the button still gets its normal
            // press handling.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        previewView = findViewById(R.id.previewView);
        flashSwitch = findViewById(R.id.flashSwitch);
        progressBar = findViewById(R.id.progressBar);
        imageButton = findViewById(R.id.imageButton);
        videoProgressBar = findViewById(R.id.videoProgressBar);
        videoButton = findViewById(R.id.videoButton);

        // Both extras are read before the branch below, because gallery mode needs isVideo to
        // choose the MIME type.
        isVideo = getIntent().getBooleanExtra(EXTRA_IS_VIDEO, false);

        useGallery = getIntent().getBooleanExtra(EXTRA_USE_GALLERY, false);

        if (useGallery) {

            Intent intent = new Intent();
            intent.setType(isVideo ? "video/*" : "image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, ""), REQUEST_CODE_GALLERY);

        } else {

            imageButton.setOnClickListener(view -> {
                takeImage();
            });
            // Controls start hidden; bindImageAnalysis shows the ones that fit the bound mode once
            // the camera is ready.
            imageButton.setVisibility(View.GONE);

            // The video control is hidden through its parent's parent layout, the same view that
            // bindImageAnalysis and startCamera later toggle.
            videoButton.setOnTouchListener(videoButtonOnTouchListener);
            ((ViewGroup) videoButton.getParent().getParent()).setVisibility(View.GONE);

            flashSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                // camera is assigned only when binding finishes, and the switch stays hidden until
                // then.
                camera.getCameraControl().enableTorch(isChecked);
            });
            flashSwitch.setVisibility(View.GONE);

            // A pinch multiplies the current zoom ratio by the gesture's scale factor; for
            // example, a ratio of 2.0 and a factor of 1.1 request 2.2.
            scaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    float currentZoomRatio = camera.getCameraInfo().getZoomState().getValue().getZoomRatio();
                    camera.getCameraControl().setZoomRatio(detector.getScaleFactor() * currentZoomRatio);
                    return true;
                }
            });

            // Lifting a finger focuses at that point, while every other action is fed to the pinch
            // detector. The last finger lift of a pinch therefore also triggers a focus.
            previewView.setOnTouchListener((view, motionEvent) -> {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                    float x;
                    if (motionEvent != null) {
                        x = motionEvent.getX();
                    } else {
                        x = previewView.getX() + (previewView.getWidth() / 2f);
                    }

                    float y;
                    if (motionEvent != null) {
                        y = motionEvent.getY();
                    } else {
                        y = previewView.getY() + (previewView.getHeight() / 2f);
                    }

                    Log.w(getClass().toString(), "setOnTouchListener x: " + x + " y: " + y);

                    focus(x, y);

                } else {
                    scaleGestureDetector.onTouchEvent(motionEvent);
                }
                // The listener always consumes the event, so it keeps receiving the rest of each
                // gesture.
                return true;
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume until the permissions are denied. Gallery mode never starts the
        // camera.
        if (!useGallery && !permissionsDenied) {
            startCamera();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the orientation listener from receiving sensor updates after the screen is gone.
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }

        // Sent on every destroy, so it also follows a capture broadcast, since each capture path
        // calls finish first.
        Intent intent = new Intent(CameraHandler.INTENT_CLOSE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a gallery pick with RESULT_OK is copied. A cancel closes the screen, and so does a
        // failed copy, after a toast.
        if (resultCode == RESULT_OK) {

            if (requestCode == REQUEST_CODE_GALLERY) {

                // A RESULT_OK without a URI falls through and leaves the screen open with nothing
                // shown.
                Uri uri = data.getData();

                if (uri != null) {
                    try {

                        // Removes any earlier capture before the copy writes a new file under the
                        // same name.
                        File file = getFileStreamPath(MEDIA_FILE_NAME);
                        file.delete();

                        try (FileOutputStream fileOutputStream = openFileOutput(MEDIA_FILE_NAME, MODE_PRIVATE);
                             InputStream inputStream = getContentResolver().openInputStream(uri)) {
                            // Copies in 4095-byte chunks until read returns -1 at the end of the
                            // stream; for example, a 10000-byte image is written as 4095, 4095 and
                            // 1810 bytes.
                            byte[] buffer = new byte[4095];
                            int read;

                            while ((read = inputStream.read(buffer, 0, 4095)) > 0) {
                                fileOutputStream.write(buffer, 0, read);
                            }
                        }

                        // Uses the same broadcast as the camera paths, so receivers handle a
                        // picked file and a captured file alike.
                        Intent intent = new Intent(CameraHandler.INTENT_CAPTURE);
                        intent.putExtra(CameraHandler.CAMERA_FILE_NAME, MEDIA_FILE_NAME);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                        finish();

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
            }

        } else if (resultCode == RESULT_CANCELED) {
            finish();
        }
    }

    private void startCamera() {
        // Both permissions are required. If either is missing, both are requested and the controls
        // are hidden.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            try {
                // The provider arrives asynchronously. The listener runs on the main executor, so
                // bindImageAnalysis can change views directly.
                cameraProviderFuture = ProcessCameraProvider.getInstance(this);
                cameraProviderFuture.addListener(() -> {
                    try {
                        ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                        bindImageAnalysis(cameraProvider);
                    } catch (ExecutionException | InterruptedException e) {
                        e.printStackTrace();
                    }
                }, ContextCompat.getMainExecutor(this));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            cameraActivityResultLauncher.launch(
                    new String[]{
                            android.Manifest.permission.CAMERA,
                            android.Manifest.permission.RECORD_AUDIO
                    });

            // The toast appears together with the system permission prompt.
            Toast.makeText(this, R.string.video_and_audio_permissions_are_required, Toast.LENGTH_LONG).show();

            // Hides any controls shown by an earlier bind, so nothing stays usable without access.
            flashSwitch.setVisibility(View.GONE);
            imageButton.setVisibility(View.GONE);
            ((ViewGroup) videoButton.getParent().getParent()).setVisibility(View.GONE);
        }
    }

    private void bindImageAnalysis(ProcessCameraProvider cameraProvider) {

        // Each bind replaces the listener of the previous one, which is disabled first.
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
        orientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {

            }
        };
        orientationEventListener.enable();

        Preview preview = new Preview.Builder()
                .build();

        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();

        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // onResume calls startCamera each time, so earlier use cases are unbound before this bind
        // adds its own.
        cameraProvider.unbindAll();

        // Video mode binds VideoCapture and the preview. Photo mode binds ImageCapture,
        // ImageAnalysis and the preview.
        if (isVideo) {
            videoCapture = new VideoCapture.Builder().build();
            camera = cameraProvider.bindToLifecycle(this, cameraSelector, videoCapture, preview);
            ((ViewGroup) videoButton.getParent().getParent()).setVisibility(View.VISIBLE);
        } else {
            // Requests 1280x720 frames and keeps only the newest, dropping frames that arrive
            // while one is still open.
            ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                    .setTargetResolution(new Size(1280, 720))
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build();

            imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(this), new ImageAnalysis.Analyzer() {
                @Override
                public void analyze(@NonNull ImageProxy imageProxy) {
                    // Each frame is only closed. Closing it releases the image so the next one can
                    // be delivered.
                    imageProxy.close();
                }
            });

            imageCapture = new ImageCapture.Builder()
                    .build();

            camera = cameraProvider.bindToLifecycle(this, cameraSelector, imageCapture, imageAnalysis, preview);
            imageButton.setVisibility(View.VISIBLE);
        }

        // The torch switch appears only on cameras with a flash unit, which also guards its
        // enableTorch call.
        if (camera.getCameraInfo().hasFlashUnit()) {
            flashSwitch.setVisibility(View.VISIBLE);
        }

        previewView.getPreviewStreamState().observe(this, streamState -> {
            if (streamState.equals(PreviewView.StreamState.STREAMING)) {
                float x = previewView.getX();
                float width = previewView.getWidth();

                float y = previewView.getY();
                float height = previewView.getHeight();
            }
        });

        // The loading spinner is hidden once the camera is bound and the controls are set.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Builds two metering points centred on the touch coordinates in view space, with sizes 1/6
     * for autofocus and 1/4 for auto-exposure. It needs camera to be bound already.
     */
    private void focus(float x, float y) {
        MeteringPointFactory meteringPointFactory = previewView.getMeteringPointFactory();
        MeteringPoint point1 = meteringPointFactory.createPoint(x, y, 1f / 6);
        MeteringPoint point2 = meteringPointFactory.createPoint(x, y, 1f / 4);

        FocusMeteringAction action = new FocusMeteringAction.Builder(point1, FocusMeteringAction.FLAG_AF)
                .addPoint(point2, FocusMeteringAction.FLAG_AE)
                .build();

        ListenableFuture listenableFuture = camera.getCameraControl().startFocusAndMetering(action);

        FutureCallback futureCallback = new FutureCallback<FocusMeteringResult>() {
            @Override
            public void onSuccess(FocusMeteringResult result) {
                Log.w(getClass().toString(), "XXXX onSuccess");
            }

            // A focus that fails, or that a newer tap cancels, is only logged.
            @Override
            public void onFailure(Throwable t) {
                Log.w(getClass().toString(), "focus onFailure", t);
            }
        };

        // The direct executor runs the callback on whichever thread completes the future; this is
        // enough because the callback only logs.
        Futures.addCallback(listenableFuture, futureCallback, CameraXExecutors.directExecutor());
    }

    /**
     * Hides the shutter and locks the torch switch while a capture is in progress. On success the
     * file name is broadcast and the screen closes. On error a toast is shown and the controls
     * come back, so another photo can be taken.
     */
    private void takeImage() {

        imageButton.setVisibility(View.INVISIBLE);
        flashSwitch.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        // The old capture is deleted first, so the file holds only this photo.
        File file = getFileStreamPath(MEDIA_FILE_NAME);
        file.delete();

        ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(file).build();
        // Callbacks run on the main executor, because both of them touch views or finish the
        // activity.
        imageCapture.takePicture(outputFileOptions, ContextCompat.getMainExecutor(this), new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                Intent intent = new Intent(CameraHandler.INTENT_CAPTURE);
                intent.putExtra(CameraHandler.CAMERA_FILE_NAME, MEDIA_FILE_NAME);
                LocalBroadcastManager.getInstance(CameraActivity.this).sendBroadcast(intent);
                finish();
            }

            @Override
            public void onError(@NonNull ImageCaptureException exception) {
                Toast.makeText(CameraActivity.this, exception.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                imageButton.setVisibility(View.VISIBLE);
                flashSwitch.setEnabled(true);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void startRecording() {

        // Clears pending ticks from an earlier recording, so two chains never advance the same
        // progress bar.
        if (videoHandler != null) {
            videoHandler.removeCallbacksAndMessages(null);
        }

        videoProgressBar.setProgress(0);
        videoProgressBar.performHapticFeedback(HapticFeedbackConstants.GESTURE_START);

        videoDuration = 0;
        Log.w(getClass().toString(), "startRecording");

        // The handler uses the main looper, because startRecording is called from the touch
        // listener. For example, with a 5-second limit the ticks set 20, 40, 60, 80 and 100
        // percent, and the fifth one stops recording.
        videoHandler = new Handler();
        videoHandler.postDelayed(() -> {
            makeVideoRecordingProgress();
        }, 1000);

        // Deletes the previous capture so the recording starts with a new file.
        File file = getFileStreamPath(MEDIA_FILE_NAME);
        file.delete();

        isVideoRecordingCanceled = false;

        VideoCapture.OutputFileOptions outputFileOptions = new VideoCapture.OutputFileOptions.Builder(file).build();

        // Saved and error callbacks run on the main thread, where they update views and finish the
        // activity.
        videoCapture.startRecording(outputFileOptions, ContextCompat.getMainExecutor(CameraActivity.this), new VideoCapture.OnVideoSavedCallback() {
            @Override
            public void onVideoSaved(@NonNull VideoCapture.OutputFileResults outputFileResults) {

                // Stops the tick chain whether recording ended because the button was released or
                // the timer ran out.
                videoHandler.removeCallbacksAndMessages(null);

                videoProgressBar.setProgress(0);
                videoProgressBar.performHapticFeedback(HapticFeedbackConstants.GESTURE_END);

                // A cancelled recording still saves a file, but the screen stays open and nothing
                // is broadcast.
                if (isVideoRecordingCanceled) {
                    return;
                }

                progressBar.setVisibility(View.VISIBLE);

                Intent intent = new Intent(CameraHandler.INTENT_CAPTURE);
                intent.putExtra(CameraHandler.CAMERA_FILE_NAME, MEDIA_FILE_NAME);
                LocalBroadcastManager.getInstance(CameraActivity.this).sendBroadcast(intent);
                finish();
            }

            @Override
            public void onError(int videoCaptureError, @NonNull String message, @Nullable Throwable cause) {

                // On error the tick chain and progress are reset and the screen stays open, so the
                // user can hold the button again.
                videoHandler.removeCallbacksAndMessages(null);

                videoProgressBar.setProgress(0);

                // Some errors come without a cause.
                Log.w(getClass().toString(), message + (cause != null ? " " + cause.getLocalizedMessage() : ""));
                Toast.makeText(CameraActivity.this, message + (cause != null ? " " + cause.getLocalizedMessage() : ""), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void stopRecording() {
        videoCapture.stopRecording();
    }

    private void cancelRecording() {

        isVideoRecordingCanceled = true;

        stopRecording();
    }

    private void makeVideoRecordingProgress() {

        videoDuration++;

        Log.w(getClass().toString(), "videoDuration: " + videoDuration);

        // Elapsed seconds are shown as a percentage of the limit; for example, 3 of 5 seconds
        // gives 0.6, which is shown as 60.
        double fraction = ((double) videoDuration / (double) VIDEO_DURATION_SECONDS);
        int percentage = (int) (fraction * 100d);

        videoProgressBar.setProgress(percentage);

        // At the limit the recording is stopped, and onVideoSaved then handles the file. Below the
        // limit, the next tick is scheduled one second later.
        if (videoDuration >= VIDEO_DURATION_SECONDS) {
            stopRecording();
        } else {
            videoHandler.postDelayed(() -> {
                makeVideoRecordingProgress();
            }, 1000);
        }
    }
}
