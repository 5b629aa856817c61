/*
 * Stand-in for CameraX (androidx.camera): these machines have no camera device, and no served
 * CameraX holds androidx.camera.core.VideoCapture. The stand-in camera sends no frames, so there is
 * nothing to hand the surface provider.
 */
package androidx.camera.core;

public final class Preview extends UseCase {

    /** Where a preview would be drawn. */
    public interface SurfaceProvider {
    }

    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
    }

    public static final class Builder {

        public Preview build() {
            return new Preview();
        }
    }
}
