/*
 * Stand-in for CameraX (androidx.camera): these machines have no camera device, and no served
 * CameraX holds androidx.camera.core.VideoCapture. Torch, zoom and focus of the stand-in camera:
 * each request takes effect at once and its future is already complete.
 */
package androidx.camera.core;

import android.os.Looper;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public final class CameraControl {

    private final CameraInfo cameraInfo;

    CameraControl(CameraInfo cameraInfo) {
        this.cameraInfo = cameraInfo;
    }

    public ListenableFuture<Void> enableTorch(boolean torch) {
        return Futures.immediateVoidFuture();
    }

    /** The ratio is clamped to the camera's range, 1 to 8. */
    public ListenableFuture<Void> setZoomRatio(float ratio) {
        float clamped = Math.max(ZoomState.MIN_ZOOM_RATIO, Math.min(ZoomState.MAX_ZOOM_RATIO, ratio));
        ZoomState state = new ZoomState(clamped);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            cameraInfo.zoomState.setValue(state);
        } else {
            cameraInfo.zoomState.postValue(state);
        }
        return Futures.immediateVoidFuture();
    }

    public ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction action) {
        return Futures.immediateFuture(new FocusMeteringResult());
    }
}
