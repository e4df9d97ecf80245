package app.camera;

import android.graphics.Bitmap;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Activity-scoped holder of the captured page image that the OCR screen works on: the bitmap,
 * its display rotation in degrees, a rotation that recognition found and that is still to be
 * applied (pendingRotation), and whether a captured image is in use (active).
 */
public final class CameraController extends ViewModel {
    public final MutableLiveData<Bitmap> image = new MutableLiveData<>();
    public final MutableLiveData<Integer> rotation = new MutableLiveData<>(0);
    public final MutableLiveData<Integer> pendingRotation = new MutableLiveData<>(0);
    public final MutableLiveData<Boolean> active = new MutableLiveData<>(false);

    public void setImage(Bitmap bitmap) {
        image.setValue(bitmap);
    }

    public void setRotation(int degrees) {
        rotation.setValue(degrees);
    }

    public void setActive(boolean value) {
        active.setValue(value);
    }
}
