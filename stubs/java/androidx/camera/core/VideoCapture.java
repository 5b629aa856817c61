/*
 * Stand-in for CameraX (androidx.camera): these machines have no camera device, and no served
 * CameraX holds androidx.camera.core.VideoCapture. A video from the stand-in camera is a plain text
 * file, opened by startRecording and closed by stopRecording with the recorded time.
 */
package androidx.camera.core;

import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

/**
 * Allows one recording at a time, and a non-null out marks it running. startRecording opens and
 * writes the file on the calling thread and keeps the executor and callback. stopRecording then
 * appends the elapsed uptime in milliseconds, closes the file and reports on that executor. Any
 * failure still closes the stream and resets out to null, so a later startRecording can run.
 */
public final class VideoCapture extends UseCase {

    private static final int ERROR_FILE_IO = 4;
    private static final int ERROR_NOT_READY = 5;

    public interface OnVideoSavedCallback {
        void onVideoSaved(OutputFileResults outputFileResults);

        void onError(int videoCaptureError, String message, Throwable cause);
    }

    public static final class OutputFileOptions {
        private final File file;

        private OutputFileOptions(File file) {
            this.file = file;
        }

        public static final class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    public static final class OutputFileResults {
        private OutputFileResults() {
        }
    }

    private OutputStream out;
    private long startMillis;
    private Executor executor;
    private OnVideoSavedCallback callback;

    private VideoCapture() {
    }

    public void startRecording(OutputFileOptions options, Executor executor, OnVideoSavedCallback callback) {
        if (!isBound() || out != null) {
            // These errors come without a cause, as CameraX reports them.
            String message = out != null ? "A recording is in progress" : "Not bound to a camera";
            executor.execute(() -> callback.onError(ERROR_NOT_READY, message, null));
            return;
        }
        try {
            out = new FileOutputStream(options.file);
            out.write("stand-in video\n".getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            close();
            executor.execute(() -> callback.onError(ERROR_FILE_IO, "Cannot write the video", e));
            return;
        }
        startMillis = SystemClock.uptimeMillis();
        this.executor = executor;
        this.callback = callback;
    }

    /** Ends the recording, if one is running, and calls back on its executor. */
    public void stopRecording() {
        if (out == null) {
            return;
        }
        Executor executor = this.executor;
        OnVideoSavedCallback callback = this.callback;
        try {
            long millis = SystemClock.uptimeMillis() - startMillis;
            out.write(("duration ms: " + millis + "\n").getBytes(StandardCharsets.UTF_8));
            close();
            executor.execute(() -> callback.onVideoSaved(new OutputFileResults()));
        } catch (IOException e) {
            close();
            executor.execute(() -> callback.onError(ERROR_FILE_IO, "Cannot write the video", e));
        }
    }

    private void close() {
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException ignored) {
        }
        out = null;
    }

    public static final class Builder {

        public VideoCapture build() {
            return new VideoCapture();
        }
    }
}
