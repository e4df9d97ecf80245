package preview;

import android.graphics.Bitmap;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * The page image that was captured (or imported) and accepted, shared by the screens of the
 * activity, with the rotation still to be applied to it for display and export.
 */
public class PreviewViewModel extends ViewModel {
  public final MutableLiveData<Bitmap> previewBitmap = new MutableLiveData<>();
  /** Degrees clockwise. */
  public final MutableLiveData<Integer> rotation = new MutableLiveData<>(0);
  /** True while previewBitmap holds a captured page. */
  public final MutableLiveData<Boolean> captured = new MutableLiveData<>(false);

  /** A new source image (null clears it); it counts as captured when present. */
  public void setSourceBitmap(Bitmap bitmap) {
    previewBitmap.setValue(bitmap);
    captured.setValue(bitmap != null);
  }
}
