/*
 * Stand-in for CameraX (androidx.camera): these machines have no camera device, and no served
 * CameraX holds androidx.camera.core.VideoCapture. The stand-in camera has nothing to focus, so the
 * points are not kept.
 */
package androidx.camera.core;

public final class FocusMeteringAction {

    public static final int FLAG_AF = 1;
    public static final int FLAG_AE = 2;

    private FocusMeteringAction() {
    }

    public static final class Builder {

        public Builder(MeteringPoint point, int meteringMode) {
        }

        public Builder addPoint(MeteringPoint point, int meteringMode) {
            return this;
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction();
        }
    }
}
