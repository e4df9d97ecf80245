/*
 * Holds the camera screen's views. inflate creates the layout, and the private constructor looks
 * up each view by id once, so screen code reads final fields instead of calling findViewById. A
 * view id missing from the layout leaves its field null rather than failing here. getRoot returns
 * the FrameLayout root.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;

import de.brirovex.makeacopy.R;

/** View binding of layout/fragment_camera.xml (the camera screen). */
public final class FragmentCameraBinding implements ViewBinding {
  public final FrameLayout root;
  public final PreviewView previewView;
  public final View leftTouchArea;
  public final View rightTouchArea;
  public final TextView statusText;
  public final View zoomRow;
  public final SeekBar zoomSeekBar;
  public final TextView zoomLabel;
  public final ImageButton flashButton;
  public final Button captureButton;
  public final Button optionsButton;

  private FragmentCameraBinding(FrameLayout root) {
    this.root = root;
    previewView = root.findViewById(R.id.camera_preview);
    leftTouchArea = root.findViewById(R.id.camera_left_touch_area);
    rightTouchArea = root.findViewById(R.id.camera_right_touch_area);
    statusText = root.findViewById(R.id.camera_status_text);
    zoomRow = root.findViewById(R.id.camera_zoom_row);
    zoomSeekBar = root.findViewById(R.id.camera_zoom_seek_bar);
    zoomLabel = root.findViewById(R.id.camera_zoom_label);
    flashButton = root.findViewById(R.id.camera_flash_button);
    captureButton = root.findViewById(R.id.camera_capture_button);
    optionsButton = root.findViewById(R.id.camera_options_button);
  }

  public static FragmentCameraBinding inflate(
      @NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated unattached and added by hand afterwards. This way parent still
    // supplies the layout parameters while attaching stays optional. If attachToParent is true,
    // parent must not be null, or addView throws.
    View view = inflater.inflate(R.layout.fragment_camera, parent, false);
    if (attachToParent) parent.addView(view);
    // The cast requires the layout's root element to be a FrameLayout; any other root throws
    // ClassCastException here.
    return new FragmentCameraBinding((FrameLayout) view);
  }

  @NonNull
  @Override
  public View getRoot() {
    return root;
  }
}
