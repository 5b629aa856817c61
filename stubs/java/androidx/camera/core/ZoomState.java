/*
 * Stand-in for CameraX (androidx.camera): these machines have no camera device, and no served
 * CameraX holds androidx.camera.core.VideoCapture. A zoom ratio of the stand-in camera.
 */
package androidx.camera.core;

public final class ZoomState {

    static final float MIN_ZOOM_RATIO = 1f;
    static final float MAX_ZOOM_RATIO = 8f;

    private final float zoomRatio;

    ZoomState(float zoomRatio) {
        this.zoomRatio = zoomRatio;
    }

    public float getZoomRatio() {
        return zoomRatio;
    }
}
