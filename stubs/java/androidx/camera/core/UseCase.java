/*
 * Stand-in for CameraX (androidx.camera): these machines have no camera device, and no served
 * CameraX holds androidx.camera.core.VideoCapture. Base of the use cases that ProcessCameraProvider
 * binds.
 */
package androidx.camera.core;

public abstract class UseCase {

    private boolean bound;

    /** For ProcessCameraProvider, which binds and unbinds use cases. */
    public void setBound(boolean bound) {
        this.bound = bound;
    }

    public boolean isBound() {
        return bound;
    }
}
