package app.ui.listeners;

import androidx.lifecycle.MutableLiveData;

import viewmodel.BaseViewModel;

/**
 * Camera fragment state model. Holds the most recent image path and a boolean flag.
 */
public class CameraState extends BaseViewModel {

  public final MutableLiveData lastPath = new MutableLiveData<>();
  public final MutableLiveData flag = new MutableLiveData<>();

  public CameraState() {
    super("Camera Fragment");
    // flag starts as false, so observers get a value right away. lastPath stays unset until a
    // capture is saved.
    this.flag.setValue(false);
  }
}
