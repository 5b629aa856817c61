/*
 * Stand-in for CameraX (androidx.camera): these machines have no camera device, and no served
 * CameraX holds androidx.camera.core.VideoCapture. Makes metering points from preview coordinates.
 */
package androidx.camera.core;

public class MeteringPointFactory {

    public MeteringPoint createPoint(float x, float y, float size) {
        return new MeteringPoint();
    }
}
