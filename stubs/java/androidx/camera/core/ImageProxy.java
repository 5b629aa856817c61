/*
 * Stand-in for CameraX (androidx.camera): these machines have no camera device, and no served
 * CameraX holds androidx.camera.core.VideoCapture. A frame for an ImageAnalysis analyzer.
 */
package androidx.camera.core;

public interface ImageProxy extends AutoCloseable {

    @Override
    void close();
}
