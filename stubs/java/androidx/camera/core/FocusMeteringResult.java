/*
 * Stand-in for CameraX (androidx.camera): these machines have no camera device, and no served
 * CameraX holds androidx.camera.core.VideoCapture. The stand-in camera focuses at once.
 */
package androidx.camera.core;

public final class FocusMeteringResult {

    FocusMeteringResult() {
    }
}
