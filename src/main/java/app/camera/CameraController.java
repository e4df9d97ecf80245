package app.camera;

import android.graphics.Bitmap;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Activity-scoped holder of the captured page image that the OCR and export screens work on: the
 * bitmap, its display rotation in degrees, a rotation that recognition found and that is still to
 * be applied (pendingRotation), and whether a captured image is in use (captured).
 */
public final class CameraController extends ViewModel {
    public final MutableLiveData<Bitmap> previewBitmap = new MutableLiveData<>();
    public final MutableLiveData<Integer> rotation = new MutableLiveData<>(0);
    public final MutableLiveData<Integer> pendingRotation = new MutableLiveData<>(0);
    public final MutableLiveData<Boolean> captured = new MutableLiveData<>(false);

    public void setImage(Bitmap bitmap) {
        previewBitmap.setValue(bitmap);
    }

    /** A new source image (null clears it); it counts as captured when present. */
    public void setSourceBitmap(Bitmap bitmap) {
        previewBitmap.setValue(bitmap);
        captured.setValue(bitmap != null);
    }

    public void setRotation(int degrees) {
        rotation.setValue(degrees);
    }

    public void setActive(boolean value) {
        captured.setValue(value);
    }
}
