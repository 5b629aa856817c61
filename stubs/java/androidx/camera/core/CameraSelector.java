/*
 * Stand-in for CameraX (androidx.camera): these machines have no camera device, and no served
 * CameraX holds androidx.camera.core.VideoCapture. The stand-in device has only a back camera,
 * which every selector picks.
 */
package androidx.camera.core;

public final class CameraSelector {

    public static final int LENS_FACING_BACK = 1;

    private CameraSelector() {
    }

    public static final class Builder {

        public Builder requireLensFacing(int lensFacing) {
            return this;
        }

        public CameraSelector build() {
            return new CameraSelector();
        }
    }
}
