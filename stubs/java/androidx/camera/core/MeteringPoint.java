/*
 * Stand-in for CameraX (androidx.camera): these machines have no camera device, and no served
 * CameraX holds androidx.camera.core.VideoCapture. A point to focus or meter on; the stand-in
 * camera needs no coordinates.
 */
package androidx.camera.core;

public final class MeteringPoint {

    MeteringPoint() {
    }
}
