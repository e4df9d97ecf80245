/*
 * Keeps the current page image and its rotation as LiveData that the screens observe through one
 * shared ViewModel. loadCapture() decodes a saved capture file and reads its EXIF rotation, then
 * publishes both. The setters change single values with setValue, so they must be called on the
 * main thread.
 */
package app.camera;

import android.graphics.Bitmap;
import android.os.Looper;

import androidx.exifinterface.media.ExifInterface;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.media.ImageUtils;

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
    /** The saved capture last loaded into the holder: each capture is decoded once. */
    private String capturePath;

    /**
     * Makes a saved capture (the camera screen's CameraState.lastPath) the page image, unless it is
     * the one already loaded: decoded on the calling thread, sampled down only while it still
     * covers an A4 page at 300 dpi, with the rotation that the camera wrote into its EXIF data (not
     * into its pixels). Off the main thread the values are posted. Returns whether it was set.
     */
    public boolean loadCapture(String path) {
        // The path check and the update are locked together, so two threads handing in the same
        // path decode it only once.
        synchronized (this) {
            if (path == null || path.equals(capturePath)) return false;
            capturePath = path;
        }
        // Width is compared with 2480 and height with 3508 as stored, before any EXIF rotation; a
        // 4000x3000 photo stays at sample size 1 because 4000 / 2 = 2000 is below 2480.
        Bitmap capture = ImageUtils.decodeSampledBitmap(2480, 3508, path);
        if (capture == null) return false;
        int degrees;
        // A missing or unreadable EXIF block counts as no rotation.
        try {
            degrees = new ExifInterface(path).getRotationDegrees();
        } catch (Exception e) {
            degrees = 0;
        }
        // setValue may only run on the main thread, so elsewhere postValue delivers the three
        // values on a later main-thread turn; on the main thread the rotation is set before the
        // bitmap.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setRotation(degrees);
            setSourceBitmap(capture);
        } else {
            rotation.postValue(degrees);
            previewBitmap.postValue(capture);
            captured.postValue(true);
        }
        return true;
    }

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

    public void setCaptured(boolean value) {
        captured.setValue(value);
    }
}
