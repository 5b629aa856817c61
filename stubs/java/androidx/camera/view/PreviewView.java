/*
 * Stand-in for CameraX (androidx.camera): these machines have no camera device, and no served
 * CameraX holds androidx.camera.core.VideoCapture. A plain dark view where the preview would be;
 * the stand-in camera sends no frames, so the stream stays idle.
 */
package androidx.camera.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class PreviewView extends FrameLayout {

    public enum StreamState {
        IDLE,
        STREAMING
    }

    private final Preview.SurfaceProvider surfaceProvider = new Preview.SurfaceProvider() {
    };
    private final MeteringPointFactory meteringPointFactory = new MeteringPointFactory();
    private final MutableLiveData<StreamState> streamState = new MutableLiveData<>(StreamState.IDLE);

    public PreviewView(Context context) {
        this(context, null);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    public MeteringPointFactory getMeteringPointFactory() {
        return meteringPointFactory;
    }

    public LiveData<StreamState> getPreviewStreamState() {
        return streamState;
    }
}
