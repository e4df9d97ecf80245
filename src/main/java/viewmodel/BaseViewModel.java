/*
 * Holds a fixed screen name and a LiveData with the image URI that a screen passes to the next
 * one.
 */
package viewmodel;

import android.net.Uri;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/** Base of the screens' view models: a name, and the uri of the image the screen hands on. */
public class BaseViewModel extends ViewModel {
  public final String name;
  public final MutableLiveData<Uri> imageUri = new MutableLiveData<>();

  public BaseViewModel(String name) {
    this.name = name;
  }

  public void setImageUri(Uri uri) {
    // setValue must run on the main thread. Observers get the new URI even when it equals the old
    // one.
    imageUri.setValue(uri);
  }
}
