/*
 * Stand-in for CameraX (androidx.camera): these machines have no camera device, and no served
 * CameraX holds androidx.camera.core.VideoCapture. The stand-in back camera.
 */
package androidx.camera.core;

public final class Camera {

    private final CameraInfo cameraInfo = new CameraInfo();
    private final CameraControl cameraControl = new CameraControl(cameraInfo);

    public CameraControl getCameraControl() {
        return cameraControl;
    }

    public CameraInfo getCameraInfo() {
        return cameraInfo;
    }
}
