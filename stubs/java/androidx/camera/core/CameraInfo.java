/*
 * Stand-in for CameraX (androidx.camera): these machines have no camera device, and no served
 * CameraX holds androidx.camera.core.VideoCapture. The stand-in back camera has a flash unit and a
 * zoom ratio of 1 to 8.
 */
package androidx.camera.core;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public final class CameraInfo {

    final MutableLiveData<ZoomState> zoomState = new MutableLiveData<>(new ZoomState(1f));

    CameraInfo() {
    }

    public boolean hasFlashUnit() {
        return true;
    }

    public LiveData<ZoomState> getZoomState() {
        return zoomState;
    }
}
